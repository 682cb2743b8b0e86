/* Stand-in for the server API's exception for a configuration file that is not valid YAML. */
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

	public InvalidConfigurationException(String message) {
		super(message);
	}
}
