/* Stand-in for the server API's file configuration: a configuration tree read from and written to YAML. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class FileConfiguration extends ConfigurationSection {

	public FileConfiguration() {
		super(new LinkedHashMap<>(), "");
	}

	/** The path of key inside section, from the root. */
	public static String createPath(ConfigurationSection section, String key) {
		return section.getCurrentPath().isEmpty() ? key : section.getCurrentPath() + "." + key;
	}

	/** Replaces the content with the file's; a missing file throws FileNotFoundException. */
	public void load(String file) throws IOException, InvalidConfigurationException {
		Object data;
		try (InputStream in = new FileInputStream(file)) {
			data = new Yaml().load(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (YAMLException ex) {
			throw new InvalidConfigurationException(file + ": " + ex.getMessage());
		}
		if (data != null && !(data instanceof Map)) {
			throw new InvalidConfigurationException(file + ": not a map of keys");
		}
		map.clear();
		if (data != null) {
			map.putAll(withTextKeys((Map<?, ?>) data));
		}
	}

	/** Writes the content as YAML, making missing folders; an empty configuration writes an empty file. */
	public void save(String file) throws IOException {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		File target = new File(file);
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		Files.writeString(target.toPath(), map.isEmpty() ? "" : new Yaml(options).dump(map));
	}

	private static Map<String, Object> withTextKeys(Map<?, ?> data) {
		Map<String, Object> result = new LinkedHashMap<>();
		data.forEach((key, value) -> result.put(String.valueOf(key),
				value instanceof Map ? withTextKeys((Map<?, ?>) value) : value));
		return result;
	}
}
