/*
 * Stand-in for the server API's configuration section: a node of a configuration tree, reached
 * from its root by a dotted path such as "admin.format".
 */
package org.bukkit.configuration;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConfigurationSection {

	protected final Map<String, Object> map;
	private final String path;

	protected ConfigurationSection(Map<String, Object> map, String path) {
		this.map = map;
		this.path = path;
	}

	public String getCurrentPath() {
		return path;
	}

	/** The keys in the order of the file, then of insertion; with deep, the nested paths too. */
	public Set<String> getKeys(boolean deep) {
		Set<String> keys = new LinkedHashSet<>();
		for (String key : map.keySet()) {
			keys.add(key);
			if (deep && isConfigurationSection(key)) {
				for (String inner : getConfigurationSection(key).getKeys(true)) {
					keys.add(key + "." + inner);
				}
			}
		}
		return keys;
	}

	public boolean contains(String path) {
		return get(path) != null;
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null || value instanceof Map ? null : value.toString();
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	public boolean isConfigurationSection(String path) {
		return get(path) instanceof Map;
	}

	@SuppressWarnings("unchecked")
	public ConfigurationSection getConfigurationSection(String path) {
		if (path.isEmpty()) {
			return this;
		}
		if (!isConfigurationSection(path)) {
			return null;
		}
		return new ConfigurationSection((Map<String, Object>) get(path),
				this.path.isEmpty() ? path : this.path + "." + path);
	}

	/** Makes the sections on the way; a null value removes the path. */
	@SuppressWarnings("unchecked")
	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		Map<String, Object> node = map;
		for (int i = 0; i < keys.length - 1; i++) {
			if (!(node.get(keys[i]) instanceof Map)) {
				if (value == null) {
					return;
				}
				node.put(keys[i], new LinkedHashMap<String, Object>());
			}
			node = (Map<String, Object>) node.get(keys[i]);
		}
		if (value == null) {
			node.remove(keys[keys.length - 1]);
		} else {
			node.put(keys[keys.length - 1], value);
		}
	}

	private Object get(String path) {
		Object value = map;
		for (String key : path.split("\\.")) {
			if (!(value instanceof Map)) {
				return null;
			}
			value = ((Map<?, ?>) value).get(key);
		}
		return value;
	}
}
