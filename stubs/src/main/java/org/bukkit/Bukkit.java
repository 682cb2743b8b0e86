/* Stand-in for the server API's Bukkit class: holds the console server's plug-in manager. */
package org.bukkit;

import org.bukkit.plugin.PluginManager;

public final class Bukkit {

	private static PluginManager pluginManager;

	public static PluginManager getPluginManager() {
		return pluginManager;
	}

	public static void setPluginManager(PluginManager manager) {
		pluginManager = manager;
	}
}
