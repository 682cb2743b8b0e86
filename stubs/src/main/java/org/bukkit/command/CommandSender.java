/* Stand-in for the server API's command sender: the console or a player. */
package org.bukkit.command;

public interface CommandSender {

	boolean isOp();

	void setOp(boolean value);

	String getName();

	boolean hasPermission(String node);

	void sendMessage(String message);
}
