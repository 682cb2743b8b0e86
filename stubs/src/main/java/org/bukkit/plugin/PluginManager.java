/*
 * Stand-in for the server API's plug-in manager: keeps the methods marked @EventHandler and passes
 * each event to those whose parameter type fits.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {

	private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();

	public void registerEvents(Listener listener, Plugin plugin) {
		for (Method method : listener.getClass().getMethods()) {
			if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
					&& Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
				handlers.add(new SimpleEntry<>(listener, method));
			}
		}
	}

	/** An exception from a handler is logged with the handler's name, and the next handler runs. */
	public void callEvent(Event event) {
		for (Map.Entry<Listener, Method> handler : handlers) {
			Method method = handler.getValue();
			if (method.getParameterTypes()[0].isInstance(event)) {
				try {
					method.invoke(handler.getKey(), event);
				} catch (InvocationTargetException | IllegalAccessException ex) {
					Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not pass "
							+ event.getClass().getSimpleName() + " to " + method.getName(),
							ex instanceof InvocationTargetException ? ex.getCause() : ex);
				}
			}
		}
	}
}
