/* Stand-in for the server API's YAML configuration. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.configuration.InvalidConfigurationException;

public class YamlConfiguration extends FileConfiguration {

	/** The file's content; empty for a missing file, and for one that cannot be read, which is logged. */
	public static YamlConfiguration loadConfiguration(File file) {
		YamlConfiguration config = new YamlConfiguration();
		try {
			config.load(file.getPath());
		} catch (FileNotFoundException ex) {
			// a missing file gives an empty configuration
		} catch (IOException | InvalidConfigurationException ex) {
			Logger.getLogger("Minecraft").log(Level.SEVERE, "Cannot load " + file, ex);
		}
		return config;
	}
}
