/* Stand-in for the server API's plug-in base class, loaded and enabled by the console server. */
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

	private final FileConfiguration config = new YamlConfiguration();
	private File dataFolder;

	public void onEnable() {
	}

	public void onDisable() {
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
		return false;
	}

	/**
	 * This stub returns an empty configuration, whereas Bukkit's getConfig loads the data folder's
	 * config.yml on first call.
	 */
	public FileConfiguration getConfig() {
		return config;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public void setDataFolder(File dataFolder) {
		this.dataFolder = dataFolder;
	}
}
