/*
 * Stand-in for the Minecraft server: a console host that loads one plug-in through its plugin.yml,
 * makes plugins/<name>/ under its folder the data folder, and turns typed lines into players,
 * events and commands until "stop" or the end of input. It prints the log, the join, quit and chat
 * lines the server would show, and each message to a sender as "[to NAME] text".
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class ConsoleServer {

	private final File folder;
	private final ClassLoader loader;
	private final PrintStream out;
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Command> commands = new HashMap<>();
	private final Map<String, Player> online = new HashMap<>();
	private final Map<String, Set<String>> permissions = new HashMap<>();
	private final Set<String> ops = new HashSet<>();
	/**
	 * The console is a Player here, unlike Bukkit, where the console sender is not a player, so a
	 * plug-in's instanceof Player check passes for it.
	 */
	private final Sender console = new Sender("CONSOLE");
	private JavaPlugin plugin;

	/** loader gives the plug-in's plugin.yml and classes. */
	public ConsoleServer(File folder, ClassLoader loader, PrintStream out) {
		this.folder = folder;
		this.loader = loader;
		this.out = out;
	}

	/** Arguments: the plug-in's jar. The working folder is the server's folder. */
	public static void main(String[] args) throws Exception {
		ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()},
				ConsoleServer.class.getClassLoader());
		new ConsoleServer(new File("."), loader, System.out)
				.run(new BufferedReader(new InputStreamReader(System.in)));
	}

	@SuppressWarnings("unchecked")
	public void run(BufferedReader in) throws Exception {
		printLog();
		Map<String, Object> description;
		try (InputStream yml = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(yml);
		}
		((Map<String, Map<String, Object>>) description.get("commands")).forEach((name, options) -> {
			Command command = new Command(name);
			commands.put(name.toLowerCase(), command);
			if (options != null && options.get("aliases") != null) {
				for (Object alias : (List<Object>) options.get("aliases")) {
					commands.put(alias.toString().toLowerCase(), command);
				}
			}
		});
		plugin = (JavaPlugin) Class.forName(description.get("main").toString(), true, loader)
				.getDeclaredConstructor().newInstance();
		plugin.setDataFolder(new File(folder, "plugins/" + description.get("name")));
		Bukkit.setPluginManager(pluginManager);
		plugin.onEnable();
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			try {
				handle(line.trim());
			} catch (RuntimeException ex) {
				Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not run \"" + line + "\"", ex);
			}
		}
		plugin.onDisable();
	}

	private void handle(String line) {
		String[] words = line.split(" ", 3);
		switch (words[0]) {
			case "join":
				Player player = new Sender(words[1]);
				online.put(words[1], player);
				PlayerJoinEvent join = new PlayerJoinEvent(player);
				pluginManager.callEvent(join);
				print(join.getJoinMessage());
				break;
			case "quit":
				Player leaving = online.remove(words[1]);
				if (leaving == null) {
					out.println(words[1] + " is not online");
				} else {
					PlayerQuitEvent quit = new PlayerQuitEvent(leaving);
					pluginManager.callEvent(quit);
					print(quit.getQuitMessage());
				}
				break;
			case "perm":
				permissions.computeIfAbsent(words[1], name -> new HashSet<>()).add(words[2]);
				break;
			case "op":
				ops.add(words[1]);
				break;
			case "chat":
				Player speaker = online.get(words[1]);
				String text = words.length > 2 ? words[2] : "";
				if (speaker == null) {
					out.println(words[1] + " is not online");
				} else if (text.startsWith("/")) {
					command(speaker, text.substring(1));
				} else {
					AsyncPlayerChatEvent chat = new AsyncPlayerChatEvent(speaker, text);
					pluginManager.callEvent(chat);
					if (!chat.isCancelled()) {
						// Bukkit fills the format with the player's display name; this stub always
						// uses the typed name.
						out.println(String.format(chat.getFormat(), words[1], chat.getMessage()));
					}
				}
				break;
			default:
				command(console, line);
		}
	}

	private void command(CommandSender sender, String line) {
		String[] words = line.trim().split(" +");
		Command command = commands.get(words[0].toLowerCase());
		if (command == null) {
			sender.sendMessage("Unknown command: " + words[0]);
		} else {
			// Bukkit tests the command's plugin.yml permission before calling onCommand; this stub
			// does not read that permission and calls onCommand directly.
			plugin.onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
		}
	}

	private void print(String message) {
		if (message != null) {
			out.println(message);
		}
	}

	/** The log goes to the server's output, as a server's console shows it. */
	private void printLog() {
		Logger root = Logger.getLogger("");
		for (Handler handler : root.getHandlers()) {
			root.removeHandler(handler);
		}
		root.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				out.println("[" + record.getLevel() + "] " + record.getMessage()
						+ (record.getThrown() == null ? "" : ": " + record.getThrown()));
			}

			@Override
			public void flush() {
				out.flush();
			}

			@Override
			public void close() {
			}
		});
	}

	/** The console, or a player; a player's nodes and op stay with its name across joins. */
	private class Sender implements Player {

		private final String name;

		Sender(String name) {
			this.name = name;
		}

		@Override
		public boolean isOp() {
			return this == console || ops.contains(name);
		}

		@Override
		public void setOp(boolean value) {
			if (value) {
				ops.add(name);
			} else {
				ops.remove(name);
			}
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean hasPermission(String node) {
			// Being op grants every node here, unlike Bukkit, which gives ops only the nodes whose
			// default allows ops.
			return isOp() || permissions.getOrDefault(name, Set.of()).contains(node);
		}

		@Override
		public void sendMessage(String message) {
			out.println("[to " + name + "] " + message);
		}
	}
}
