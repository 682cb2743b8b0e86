/* Stand-in for the plug-in statistics client: the statistics server is not rebuilt, and nothing is sent. */
package org.mcstats;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

public class Metrics {

	public Metrics(Plugin plugin) throws IOException {
	}

	public void start() {
	}
}
