/* Stand-in for the server API's base event, which the console server passes to the plug-in's handlers. */
package org.bukkit.event;

public abstract class Event {
}
