/* Stand-in for the server API's player: a command sender that is on the server. */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
}
