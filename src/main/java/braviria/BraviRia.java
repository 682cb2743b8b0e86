/*
 * Bukkit plugin that rewrites chat, join and quit messages from per-group templates, and runs a
 * chat-driven wizard for adding or editing those templates. init loads config.yml, with defaults
 * filled in by checkconfig, and formats.yml, whose top-level keys are group names; onEnable and
 * the reload command both call it. The join, quit and chat handlers pick the template of the
 * player's matching ccf.<group> permission and expand its placeholders. One shared session
 * (operation, opstep, opuser and related fields) is opened by /ccf addgroup or /ccf edit. The
 * owner's chat messages are cancelled and advance it, and it closes on exit, on completion or when
 * the owner quits.
 */
package braviria;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.mcstats.Metrics;

/**
 * The plugin registers itself as its own listener. The handlers that touch the shared session
 * fields are synchronized on this instance, which matters because AsyncPlayerChatEvent is
 * delivered off the main thread.
 */
public class BraviRia extends JavaPlugin implements Listener {

	/**
	 * Server-wide logger used for every message; most lines with the BraviRiaDebug prefix print
	 * only when global.debug is set.
	 */
	public static final Logger	_log		 = Logger.getLogger( "Minecraft" );
	/**
	 * Holds config.yml; after init, checkconfig has set every global.* and defaults.* key that the
	 * handlers read without null checks.
	 */
	private FileConfiguration	config;
	/**
	 * Holds formats.yml; each top-level key is a group name whose section may hold format,
	 * JoinMessage and QuitMessage templates.
	 */
	private FileConfiguration	base;
	/**
	 * Wizard mode: "add", "edit", or null when no session is open; only one session exists for the
	 * whole server at a time.
	 */
	private String				operation	 = null;
	/**
	 * Current wizard step; it starts at 0 and is reset to 0 whenever a session ends.
	 */
	private Integer				opstep		 = 0;
	/**
	 * Page of the group list shown in edit mode, counted from 1, with ten groups per page.
	 */
	private Integer				oppage		 = 1;
	/**
	 * Player who owns the session; it is compared by reference against event players to route chat
	 * into the wizard.
	 */
	private CommandSender		opuser;
	/**
	 * Name typed at add step 0, kept until the yes at step 2 creates the group.
	 */
	private String				groupname;
	/**
	 * Template typed in the wizard; in edit mode the literal %delete% makes editgroup remove the
	 * field instead. The chat, join and quit handlers use locals of the same name instead of this
	 * field.
	 */
	private String				format;
	/**
	 * Zero-based index into the group key list, chosen at edit step 0.
	 */
	private int					group;
	/**
	 * Edit field selector: 1 is format, 2 is JoinMessage, 3 is QuitMessage.
	 */
	private int					edit_type;
	// Global vars
	private Boolean						enabled;
	/**
	 * These boxed flags stay null until init runs; any if on them before that would throw on
	 * unboxing.
	 */
	private Boolean						debug;
	private Boolean						metrics;

	/**
	 * When true, a warning is logged on enable and sent to each joining player.
	 */
	public Boolean						experemental = false;


	/**
	 * Message texts; init passes this object the chosen language codes and the data folder before
	 * the handlers read its strings.
	 */
	Languages							lang		 = new Languages();

	 @Override
	public void onEnable() {
		// init must run first because it sets debug, enabled and metrics, which the checks below
		// unbox.
		init();
		_log.info("[BraviRia] " + lang.Starting_plugin);
		if (debug) {
			_log.warning("[BraviRiaDebug] " + lang.Debug_enabled);
		}
		if (enabled == true) {
			_log.info("[BraviRia] " + lang.Chat_format_started);
		}
		if (experemental == true) {
			_log.warning("[BraviRiaExperemental] WARNING! YOU USING AN EXPEREMENTAL VERSION OF BraviRia");
		}
		if (metrics == true) {
			// A failed Metrics start is only logged, and the plugin keeps running.
			try {
				Metrics stats = new Metrics(this);
				stats.start();
				_log.info("[BraviRia] Metrics enabled");
			} catch (IOException e) {
				_log.info("[BraviRia] Metrics enabling error");

			}
		}

		// Registered after init, so no handler fires before base and config exist.
		Bukkit.getPluginManager().registerEvents(this, this);

	}

	@Override
	public void onDisable() {
		if (enabled == true) {
			_log.info("[BraviRia] " + lang.Chat_format_ended);
		}
		_log.info("[BraviRia] " + lang.Stop_plugin);
	}

	/**
	 * Always returns true, so Bukkit never prints the command's usage text; every outcome is
	 * reported through messages to the sender.
	 */
	@Override
	public synchronized boolean onCommand(CommandSender sender, Command command,
			String label, String[] args) {
		// Op is removed while handling and restored at the end
		Boolean op = false;
		// Operators other than the console lose op for the duration of the call, so the
		// hasPermission checks below see only nodes granted outright, not operator defaults; op is
		// restored at the end. The console is recognised by the name CONSOLE.
		if (sender.isOp()&&(!sender.getName().equals("CONSOLE"))) {
			op = true;
			if (debug) {
				_log.info("[BraviRiaDebug] " + lang.Player_op_disabling);
			}
			sender.setOp(false);
		}
		// A sender holding none of the four ccfcmds nodes gets only the refusal. If they still
		// hold an old ccf.reload or ccf.addgroup node, they also get a migration hint.
		if (sender.hasPermission("ccfcmds.reload")==false&&sender.hasPermission("ccfcmds.addgroup")==false&&sender.hasPermission("ccfcmds.edit")==false&&sender.hasPermission("ccfcmds.*")==false){
				sender.sendMessage(ChatColor.RED + lang.No_permission);
			if (sender.hasPermission("ccf.reload")==true||sender.hasPermission("ccf.addgroup")==true){
				sender.sendMessage(ChatColor.GREEN + "[CCF] Old permissions is no longer supported, please use ccfcmds.* or one of this:");
				sender.sendMessage(ChatColor.GREEN + "[CCF] " + lang.Use.replace("%1", "ccfcmds.reload").replace("%2", "/ccf reload"));
				sender.sendMessage(ChatColor.GREEN + "[CCF] " + lang.Use.replace("%1", "ccfcmds.addgroup").replace("%2", "/ccf addgroup"));
				sender.sendMessage(ChatColor.GREEN + "[CCF] " + lang.Use.replace("%1", "ccfcmds.edit").replace("%2", "/ccf edit"));
		}
		} else {
			if (command.getName().equalsIgnoreCase("braviria")
					|| command.getName().equalsIgnoreCase("ccf")) {
				if (args.length > 0) {
					// Each subcommand also checks its own node or ccfcmds.*. A sender with only
					// ccfcmds.edit who types reload therefore falls through to the unknown-command
					// reply.
					if (args[0].equalsIgnoreCase("reload")&&(sender.hasPermission("ccfcmds.reload")||sender.hasPermission("ccfcmds.*"))) {
						if (debug && enabled == true) {
							_log.info("[BraviRiaDebug] " + lang.Chat_format_ended);
						}
						// Reloads both files and all flags; a session in progress is left as it
						// is.
						init();
						sender.sendMessage(ChatColor.GREEN + lang.Reloaded);
						if (debug && enabled == true) {
							_log.info("[BraviRiaDebug] " + lang.Chat_format_started);
						}
						_log.info("[BraviRia] " + lang.Reloaded_by.replace("%1", sender.getName()));
					}else if(args[0].equalsIgnoreCase("addgroup")&&(
						sender.hasPermission("ccfcmds.addgroup")||sender.hasPermission("ccfcmds.*"))) {
						if (debug) {
							_log.info("[BraviRiaDebug] " + lang.Creating_group.replace("%1", sender.getName()));
						}
						// Refused while any session is open, whoever owns it.
						if (operation!=null) {
							sender.sendMessage(ChatColor.GREEN + "[CCF] " + lang.Group_creator_already_creating_1);
							sender.sendMessage(ChatColor.RED + lang.Group_creator_already_creating_2);
						}else {
							sender.sendMessage(ChatColor.GREEN + "[CCF] " + lang.Group_creating_step_1_1);
							sender.sendMessage(ChatColor.WHITE + lang.Group_creating_step_1_2.replace("%1", "\"exit\""));
							sender.sendMessage(ChatColor.WHITE + lang.Group_creating_step_1_3);
							// Opening the session routes this sender's following chat messages
							// into the add branch of onChat, starting at step 0.
							operation = "add";
							opuser = sender;
						}
					}else if(args[0].equalsIgnoreCase("edit")&&(
							sender.hasPermission("ccfcmds.edit")||sender.hasPermission("ccfcmds.*"))){
						if (debug) {
							_log.info("[BraviRiaDebug] " + lang.Editting_group.replace("%1", sender.getName()));
						}
						if (operation!=null) {
							sender.sendMessage(ChatColor.GREEN + "[CCF] " + lang.Group_creator_already_creating_1);
							sender.sendMessage(ChatColor.RED + lang.Group_creator_already_creating_2);
						} else {
							sender.sendMessage(ChatColor.GREEN + "[CCF] " + lang.Edit_starting);
							sender.sendMessage(ChatColor.WHITE + lang.Group_creating_step_1_2.replace("%1", "\"exit\""));
							sender.sendMessage(ChatColor.WHITE + lang.Page_tutorial_1.replace("%1", "next").replace("%2", "prev"));
							sender.sendMessage(ChatColor.WHITE + lang.Page_tutorial_2);
							// The group list is rebuilt from the key set's bracketed string form:
							// for keys a and b, "[a, b]" becomes "a, b" and then {"a", "b"}.
							// onChat and editgroup rebuild it the same way, so the numbers shown
							// here index the same order.
							String[] groups = base.getKeys(false).toString().substring(1,base.getKeys(false).toString().length() - 1).split(", ");
							// Ceiling division by ten; the first page shows at most ten entries,
							// numbered from 1.
							int pages = (groups.length + 9) / 10;
							sender.sendMessage(ChatColor.WHITE + lang.Current_page.replace("%1", "1").replace("%2", Integer.toString(pages)));
							for(int i = 0; i<10&&i<groups.length;i++){
								sender.sendMessage(ChatColor.GOLD + Integer.toString(i+1) + ". " + ChatColor.WHITE + groups[i]);
							}
							// oppage and opstep keep their reset values of 1 and 0, so the next
							// chat message is read as step 0 input.
							operation = "edit";
							opuser = sender;
						}
					}else {
						sender.sendMessage(ChatColor.GREEN + "[CCF] " +lang.Unknown_command);
					}
				}else {
					// Without arguments, the reply lists only the subcommands the sender may use.
					sender.sendMessage(ChatColor.GREEN + "[CCF] " +lang.Commands_1);
					if(sender.hasPermission("ccfcmds.addgroup")||sender.hasPermission("ccfcmds.*")){
					sender.sendMessage(ChatColor.WHITE + "/ccf addgroup - " + lang.Description_addgroup);
					}
					if(sender.hasPermission("ccfcmds.reload")||sender.hasPermission("ccfcmds.*")){
					sender.sendMessage(ChatColor.WHITE + "/ccf reload - " + lang.Description_reload);
					}
					if(sender.hasPermission("ccfcmds.edit")||sender.hasPermission("ccfcmds.*")){
					sender.sendMessage(ChatColor.WHITE + "/ccf edit - " + lang.Description_edit);
					}
				}
			}
		}
		// Restores the op removed at the start, whichever branch ran.
		if (op) {
			op = false;
			sender.setOp(true);
			if (debug) {
				_log.info("[BraviRiaDebug] " + lang.Restore_op);
			}
		}
		return true;
	}

	/**
	 * Closes the session if its owner leaves, then sets the quit message from the leaving player's
	 * group template.
	 */
	@EventHandler
	public synchronized void onQuit(PlayerQuitEvent event) {
		// Creating or editing group
		if (opuser==event.getPlayer()&&operation!=null) {
			// Without this reset the session would stay owned by a player who is gone, and every
			// later addgroup and edit would be refused.
			operation = null;
			opstep = 0;
			oppage = 1;
			opuser = null;
			if (debug) {
				_log.info("[BraviRiaDebug] " + lang.Kicked_from_creator.replace("%1", event.getPlayer().getName()));
			}
		}
		// Main
		Boolean op = false;
		// Same temporary op removal as in onCommand, so group permissions match only when granted
		// outright.
		if (event.getPlayer().isOp()&&(!event.getPlayer().getName().equals("CONSOLE"))) {
			op = true;
			if (debug) {
				_log.info("[BraviRiaDebug] " + lang.Player_op_disabling);
			}
			event.getPlayer().setOp(false);
		}
		String[] groups = base.getKeys(false).toString().substring(1,base.getKeys(false).toString().length() - 1).split(", ");
		// Starts from defaults.leave_format. Each group whose ccf.<group> node the player holds
		// and that has a QuitMessage overrides it in turn, so the last match in key order wins:
		// with groups a and b both matched and both set, b's message is used.
		String format = config.getString("defaults.leave_format");
		if (debug) {
			_log.info("[BraviRiaDebug] " + lang.Requested.replace("%1", event.getPlayer().getName()).replace("%2", lang.Leave));
		}
		for (int i = 0; i < groups.length; i++) {
			if (event.getPlayer().hasPermission("ccf." + groups[i]) == true) {
				if (debug) {
					_log.info("[BraviRiaDebug] " + lang.Determed_group.replace("%1", groups[i]));
				}
				if (base.contains(groups[i] + ".QuitMessage")) {
					format = base.getString(groups[i] + ".QuitMessage");
					if (debug) {
						_log.info("[BraviRiaDebug] " + lang.Determining_format);
					}
				}
			}
		}

		if (debug) {
			_log.info("[BraviRiaDebug] " + lang.Formated);
		}
		// %p becomes the name and & becomes the section sign for colour codes, then the date and
		// time parts come from gettime. For example, "&e%p left at %th:%tm" for player x at 14:05
		// gives "§ex left at 14:05".
		String formattedtext = format
				.replace("%p", event.getPlayer().getName())
				.replace("&", String.valueOf('§'))
				.replace("%dy", gettime("yyyy"))
				.replace("%dd", gettime("dd"))
				.replace("%dm", gettime("MM"))
				.replace("%th", gettime("HH"))
				.replace("%tm", gettime("mm"))
				.replace("%ts", gettime("ss"));
		event.setQuitMessage(formattedtext);
		if (op) {
			op = false;
			event.getPlayer().setOp(true);
			if (debug) {
				_log.info("[BraviRiaDebug] " + lang.Restore_op);
			}
		}
	}

	/**
	 * Mirrors onQuit, using defaults.join_format and the JoinMessage field, without any session
	 * handling.
	 */
	@EventHandler
	public synchronized void onJoin(PlayerJoinEvent event) {
		// Main
		Boolean op = false;
		if (event.getPlayer().isOp()&&(!event.getPlayer().getName().equals("CONSOLE"))) {
			op = true;
			if (debug) {
				_log.info("[BraviRiaDebug] " + lang.Player_op_disabling);
			}
			event.getPlayer().setOp(false);
		}
		String[] groups = base.getKeys(false).toString().substring(1,base.getKeys(false).toString().length() - 1).split(", ");
		// Same last-match-wins selection as onQuit, over the JoinMessage field.
		String format = config.getString("defaults.join_format");
		if (debug) {
			_log.info("[BraviRiaDebug] " + lang.Requested.replace("%1", event.getPlayer().getName()).replace("%2", lang.Join));
		}
		// This warning goes only to the joining player, in addition to the one logged at enable.
		if (experemental == true) {
			event.getPlayer().sendMessage(ChatColor.RED  + "WARNING! Worked experemetal version of BraviRia!");
			
		}
		for (int i = 0; i < groups.length; i++) {
			if (event.getPlayer().hasPermission("ccf." + groups[i]) == true) {
				if (debug) {
					_log.info("[BraviRiaDebug] " + lang.Determed_group.replace("%1", groups[i]));
				}
				if (base.contains(groups[i] + ".JoinMessage")) {
					format = base.getString(groups[i] + ".JoinMessage");
					if (debug) {
						_log.info("[BraviRiaDebug] " + lang.Determining_format);
					}
				}
			}
		}

		if (debug) {
			_log.info("[BraviRiaDebug] " + lang.Formated);
		}
		String formattedtext = format
				.replace("%p", event.getPlayer().getName())
				.replace("&", String.valueOf('§'))
				.replace("%dy", gettime("yyyy"))
				.replace("%dd", gettime("dd"))
				.replace("%dm", gettime("MM"))
				.replace("%th", gettime("HH"))
				.replace("%tm", gettime("mm"))
				.replace("%ts", gettime("ss"));
		event.setJoinMessage(formattedtext);
		if (op) {
			op = false;
			event.getPlayer().setOp(true);
			if (debug) {
				_log.info("[BraviRiaDebug] " + lang.Restore_op);
			}
		}
	}

	/**
	 * Each message takes one of three routes. It gets normal formatting when the plugin is enabled
	 * and the sender does not own the session; for the owner, the edit or add wizard cancels it
	 * and consumes it as input. When enabled is false, only the owner's messages are handled, and
	 * the rest pass through unchanged.
	 */
	@EventHandler
	public synchronized void onChat(AsyncPlayerChatEvent event)
			throws IOException {
				
		// If ccf enabled and the player is not in the group creator/editor
		if (enabled && opuser != event.getPlayer()) {
			// Adding non op
			Boolean op = false;
			// Temporary op removal, so ccf.<group> and ccf.cmr are matched only when granted
			// outright.
			if (event.getPlayer().isOp()) {
				op = true;
				event.getPlayer().setOp(false);
				if (debug) {
					_log.info("[BraviRiaDebug] " + lang.Player_op_disabling);
				}
			}
			if (debug) {
				_log.info("[BraviRiaDebug] " + lang.Requested.replace("%1", event.getPlayer().getName()).replace("%2", lang.Writed_message));
			}

			String[] groups = base.getKeys(false).toString()
					.substring(1, base.getKeys(false).toString().length() - 1)
					.split(", ");
			// Same last-match-wins group selection as onQuit, over the format field, starting from
			// defaults.message_format.
			String format = config.getString("defaults.message_format");
			for (int i = 0; i < groups.length; i++) {
				if (event.getPlayer().hasPermission("ccf." + groups[i]) == true) {
					if (debug) {
						_log.info("[BraviRiaDebug] "
								+ lang.Determed_group.replace("%1", groups[i]));
					}
					if (base.contains(groups[i] + ".format")) {
						format = base.getString(groups[i] + ".format");
						if (debug) {
							_log.info("[BraviRiaDebug] " + lang.Determining_format);
						}
					}
				}
			}
			if (debug) {
				_log.info("[BraviRiaDebug] " + lang.Replacing_variables);
			}
			String formattedtext;
			// ccf.cmr lets the player's own & codes become colours too; the message is rewritten
			// before the format is set.
			if (event.getPlayer().hasPermission("ccf.cmr") == true) {
				event.setMessage(event.getMessage().replace("&", String.valueOf('§')));
				// %m becomes %2$s because Bukkit applies the chat format with String.format,
				// passing the display name and the message as the first and second arguments.
				// Example: "&4%p&f: %m" for player x becomes "§4x§f: %2$s".
				formattedtext = format
						.replace("%p", event.getPlayer().getName())
						.replace("%m", "%2$s")
						.replace("&", String.valueOf('§'))
						.replace("%dy", gettime("yyyy"))
						.replace("%dd", gettime("dd"))
						.replace("%dm", gettime("MM"))
						.replace("%th", gettime("HH"))
						.replace("%tm", gettime("mm"))
						.replace("%ts", gettime("ss"))						
						;
			} else {
				// Same expansion as above, except that here & is replaced before %p, and the
				// message text keeps any & literally.
				formattedtext = format
						.replace("&", String.valueOf('§'))
						.replace("%p", event.getPlayer().getName())
						.replace("%m", "%2$s")
						.replace("%dy", gettime("yyyy"))
						.replace("%dd", gettime("dd"))
						.replace("%dm", gettime("MM"))
						.replace("%th", gettime("HH"))
						.replace("%tm", gettime("mm"))
						.replace("%ts", gettime("ss"));
			}
			event.setFormat(formattedtext);
			if (op) {
				op = false;
				event.getPlayer().setOp(true);
				if (debug) {
					_log.info("[BraviRiaDebug] " + lang.Restore_op);
				}
			}
			if (debug) {
				_log.info("[BraviRiaDebug] " + lang.Formated);
			}
		} else if ("edit".equals(operation)&&(opuser==event.getPlayer())) {
			// Cancelled so that wizard input never reaches other players.
			event.setCancelled(true);
			// exit is matched exactly and case-sensitively, and it ends the session at any step.
			if (event.getMessage().equals("exit")) {
				operation = null;
				opstep = 0;
				oppage = 1;
				opuser.sendMessage(ChatColor.GREEN + lang.Creation_canceled);
				opuser = null;
				if (debug) {
					_log.info("[BraviRiaDebug] " + lang.Exit_from_creator.replace("%1", event.getPlayer().getName()));
				}
				return;
			}
			/*
			 * Edit steps:
			 * Step 0 - change page or select a group by number
			 * Step 1 - select field: 1 - format, 2 - join message, 3 - quit message
			 * Step 2 - show format help
			 * Step 3 - enter new format, then confirm with yes/no
			 * Step 4 - save
			 * group - index of the edited group
			 * edit_type - selected field
			 * format - new format
			 */
			// Step 3 - confirmation
			if (opstep==3) {
				// Step 3 answers are checked first. A yes moves to 4 and falls straight through to
				// the save below in the same message. A no returns to 2, so the help is shown
				// again and the step goes back to 3. Any other text stays at step 3 and is taken
				// as a new format.
				if (event.getMessage().toLowerCase().equals("no")) {
					opstep = 2;
				} else if (event.getMessage().toLowerCase().equals("yes")) {
					opstep++;
				}
			}
			// Step 1 - field selection
			if (opstep == 1) {
				try {
					// Non-numbers become 0, which the range check rejects like any value outside 1
					// to 3; the step then stays at 1 and the menu is shown again.
					edit_type = Integer.parseInt(event.getMessage());
				} catch (NumberFormatException e) {
					edit_type = 0;
				}
				if (edit_type < 4 && edit_type > 0) {
					// Moving to 2 makes the display section below show the colour help and advance
					// to 3 in the same message.
					opstep++;
				}else {
					opuser.sendMessage(ChatColor.RED + lang.Incorrect_Value);
				}
			}
			// step 0 - Page decoder
			if (opstep == 0) {
				// next and prev only move the page; the range is clamped when the page is shown
				// below.
				if (event.getMessage().toLowerCase().equals("next")) {
					oppage = oppage+1;
				}else if (event.getMessage().toLowerCase().equals("prev")) {
					oppage = oppage-1;
				}else {
					String[] checks = base.getKeys(false).toString().substring(1, base.getKeys(false).toString().length() - 1).split(", ");
					try {
						// Typed numbers count from 1, so 3 selects index 2. Anything that cannot
						// be parsed becomes -1 and is rejected.
						group = Integer.parseInt(event.getMessage()) - 1;
					} catch (NumberFormatException e) {
						group = -1;
					}
					if (checks.length > group&&group>=0){
						opstep++;
					}else{
						opuser.sendMessage(ChatColor.RED + lang.Incorrect_Value);
					}
				}
			}
			// step 0 - Show page
			if (opstep==0) {
				String[] groups = base.getKeys(false).toString()
						.substring(1, base.getKeys(false).toString().length() - 1)
						.split(", ");
				// Ten groups per page. For example, 25 groups give (25 + 9) / 10 = 3 pages.
				int pages = (groups.length + 9) / 10;
				// Out-of-range pages are reported and clamped: with 25 groups, asking for page 4
				// prints the error and shows page 3, entries 21 to 25.
				if (oppage>pages) {
					opuser.sendMessage(ChatColor.RED + lang.Page_no_exits.replace("%1", Integer.toString(oppage)));
					oppage = pages;
				}else if (oppage<1) {
					opuser.sendMessage(ChatColor.RED + lang.Page_no_exits.replace("%1", Integer.toString(oppage)));
					oppage = 1;
				}
				opuser.sendMessage(ChatColor.YELLOW + lang.Current_page.replace("%1", Integer.toString(oppage)).replace("%2",Integer.toString(pages)));
				// Shows indices from (oppage - 1) * 10 through nine more, numbered overall from 1,
				// so the numbers can be typed back at step 0.
				for(int i = (oppage - 1) * 10; i<(oppage - 1) * 10+10&&i<groups.length;i++){
					opuser.sendMessage(ChatColor.GOLD + Integer.toString(i+1) + ". " + ChatColor.WHITE + groups[i]);
				}
			// Step 1
			}else if (opstep == 1) {
				opuser.sendMessage(ChatColor.GREEN + lang.Select_operation);
				opuser.sendMessage(ChatColor.GOLD + "1. " + ChatColor.WHITE + lang.ChatFormat);
				opuser.sendMessage(ChatColor.GOLD + "2. " + ChatColor.WHITE + lang.Join_message);
				opuser.sendMessage(ChatColor.GOLD + "3. " + ChatColor.WHITE + lang.Quit_message);
			// Step 2 
			}else if (opstep == 2) {
				opuser.sendMessage(ChatColor.GREEN + lang.Group_creating_step_2_1);
				opuser.sendMessage(ChatColor.WHITE + "&0 - "
						+ ChatColor.BLACK + lang.Black);
				opuser.sendMessage(ChatColor.WHITE + "&1 - "
						+ ChatColor.DARK_BLUE + lang.Dark_Blue);
				opuser.sendMessage(ChatColor.WHITE + "&2 - "
						+ ChatColor.DARK_GREEN + lang.Dark_Green);
				opuser.sendMessage(ChatColor.WHITE + "&3 - "
						+ ChatColor.DARK_AQUA + lang.Dark_Aqua);
				opuser.sendMessage(ChatColor.WHITE + "&4 - "
						+ ChatColor.DARK_RED + lang.Dark_Red);
				opuser.sendMessage(ChatColor.WHITE + "&5 - "
						+ ChatColor.DARK_PURPLE + lang.Dark_Purple);
				opuser.sendMessage(ChatColor.WHITE + "&6 - "
						+ ChatColor.GOLD + lang.Gold);
				opuser.sendMessage(ChatColor.WHITE + "&7 - "
						+ ChatColor.GRAY + lang.Gray);
				opuser.sendMessage(ChatColor.WHITE + "&8 - "
						+ ChatColor.DARK_GRAY + lang.Dark_Gray);
				opuser.sendMessage(ChatColor.WHITE + "&9 - "
						+ ChatColor.BLUE + lang.Blue);
				opuser.sendMessage(ChatColor.WHITE + "&a - "
						+ ChatColor.GREEN + lang.Green);
				opuser.sendMessage(ChatColor.WHITE + "&b - "
						+ ChatColor.AQUA + lang.Aqua);
				opuser.sendMessage(ChatColor.WHITE + "&c - "
						+ ChatColor.RED + lang.Red);
				opuser.sendMessage(ChatColor.WHITE + "&d - "
						+ ChatColor.LIGHT_PURPLE + lang.Light_Purple);
				opuser.sendMessage(ChatColor.WHITE + "&e - "
						+ ChatColor.YELLOW + lang.Yellow);
				opuser.sendMessage(ChatColor.WHITE + "&f - "
						+ ChatColor.WHITE + lang.White);
				opuser.sendMessage(ChatColor.GREEN + lang.Editing_step_2_2);
				opuser.sendMessage(ChatColor.GREEN
						+ lang.Group_creating_step_2_3);
				opuser.sendMessage(ChatColor.GREEN
						+ lang.Group_creating_step_2_4);
				opuser.sendMessage(ChatColor.GREEN
						+ lang.Group_creating_step_2_5);
				opuser.sendMessage(ChatColor.GREEN
						+ lang.Group_creating_step_2_6.replace("%1",
								"&4%p&f: %m"));
				opuser.sendMessage(ChatColor.RED + lang.For_delete.replace("%1", "%delete%"));
				// Advancing here means the next message is read at step 3 as the new format.
				opstep++;
			// Step 3
			} else if (opstep == 3) {
				// Kept in the field so that a later yes can save it; the preview replaces %p with
				// a sample name but leaves %m as typed.
				format = event.getMessage();
				// %delete% asks for confirmation of removal instead of showing a preview; a yes
				// then passes it to editgroup, which clears the field.
				if (format.equals("%delete%")) {
					opuser.sendMessage(ChatColor.RED + lang.Deleting.replace("%1", "yes").replace("%2", "no"));
				} else {
					opuser.sendMessage(lang.Group_creating_step_2_6.replace("%1", ""));
					opuser.sendMessage(format
							.replace("%p", lang.Nickname)
							.replace("&", String.valueOf('§'))
							.replace("%dy", gettime("yyyy"))
							.replace("%dd", gettime("dd"))
							.replace("%dm", gettime("MM"))
							.replace("%th", gettime("HH"))
							.replace("%tm", gettime("mm"))
							.replace("%ts", gettime("ss"))
							);
					opuser.sendMessage(lang.Group_creating_step_3_1.replace("%1","yes").replace("%2", "no"));
				}
			// Stage 4
			} else if (opstep == 4) {
				// Uses the group, edit_type and format kept from earlier messages, then closes the
				// session.
				editgroup(group, edit_type, format);
				if (debug) {
					_log.info("[BraviRiaDebug] " + lang.End_group_editing.replace("%1", opuser.getName()));
				}
				opuser.sendMessage(lang.Group_edited);
				operation = null;
				opstep = 0;
				oppage = 1;
				opuser = null;
			}
		// group writing
		} else if ("add".equals(operation)&&(opuser==event.getPlayer())) {
			// Cancelled so that names and formats typed here are not broadcast as chat.
			event.setCancelled(true);
			// exit ends the add session at any step.
			if (event.getMessage().equals("exit")) {
				operation = null;
				opstep = 0;
				opuser.sendMessage(ChatColor.GREEN + lang.Creation_canceled);
				opuser = null;
				if (debug) {
					_log.info("[BraviRiaDebug] " + lang.Exit_from_creator.replace("%1", event.getPlayer().getName()));
				}
			}else {
				// The add steps are: 0 takes the group name, 1 takes the format and shows a
				// preview, and 2 waits for yes or no: no asks for the name again. At step 2, any
				// other message does nothing.
				if (opstep==2&&event.getMessage().toLowerCase().equals("no")) {
					opstep = 0;
					opuser.sendMessage(ChatColor.WHITE + lang.Group_creating_step_1_3);
				} else if (opstep==0) {
					
					// The name is taken verbatim; an existing top-level section of that name ends
					// the whole session rather than asking again.
					groupname = event.getMessage();
					if (base.isConfigurationSection(groupname)) {
						operation = null;
						opstep = 0;
						opuser.sendMessage(ChatColor.RED + lang.Group_exists);
						opuser = null;
						if (debug) {
							_log.info("[BraviRiaDebug] " + lang.Kicked_from_creator.replace("%1",event.getPlayer().getName()));
						}
					}else{
					// Colour and placeholder help; after it, the next message is read at step 1 as
					// the format.
					opuser.sendMessage(ChatColor.GREEN + lang.Group_creating_step_2_1
							);
					opuser.sendMessage(ChatColor.WHITE + "&0 - "
							+ ChatColor.BLACK + lang.Black);
					opuser.sendMessage(ChatColor.WHITE + "&1 - "
							+ ChatColor.DARK_BLUE + lang.Dark_Blue);
					opuser.sendMessage(ChatColor.WHITE + "&2 - "
							+ ChatColor.DARK_GREEN + lang.Dark_Green);
					opuser.sendMessage(ChatColor.WHITE + "&3 - "
							+ ChatColor.DARK_AQUA + lang.Dark_Aqua);
					opuser.sendMessage(ChatColor.WHITE + "&4 - "
							+ ChatColor.DARK_RED + lang.Dark_Red);
					opuser.sendMessage(ChatColor.WHITE + "&5 - "
							+ ChatColor.DARK_PURPLE + lang.Dark_Purple);
					opuser.sendMessage(ChatColor.WHITE + "&6 - "
							+ ChatColor.GOLD + lang.Gold);
					opuser.sendMessage(ChatColor.WHITE + "&7 - "
							+ ChatColor.GRAY + lang.Gray);
					opuser.sendMessage(ChatColor.WHITE + "&8 - "
							+ ChatColor.DARK_GRAY + lang.Dark_Gray);
					opuser.sendMessage(ChatColor.WHITE + "&9 - "
							+ ChatColor.BLUE + lang.Blue);
					opuser.sendMessage(ChatColor.WHITE + "&a - "
							+ ChatColor.GREEN + lang.Green);
					opuser.sendMessage(ChatColor.WHITE + "&b - "
							+ ChatColor.AQUA + lang.Aqua);
					opuser.sendMessage(ChatColor.WHITE + "&c - "
							+ ChatColor.RED + lang.Red);
					opuser.sendMessage(ChatColor.WHITE + "&d - "
							+ ChatColor.LIGHT_PURPLE + lang.Light_Purple);
					opuser.sendMessage(ChatColor.WHITE + "&e - "
							+ ChatColor.YELLOW + lang.Yellow);
					opuser.sendMessage(ChatColor.WHITE + "&f - "
							+ ChatColor.WHITE + lang.White);
					opuser.sendMessage(ChatColor.GREEN + lang.Group_creating_step_2_2);
					opuser.sendMessage(ChatColor.GREEN + lang.Group_creating_step_2_3);
					opuser.sendMessage(ChatColor.GREEN + lang.Group_creating_step_2_4);
					opuser.sendMessage(ChatColor.GREEN + lang.Group_creating_step_2_5);
					opuser.sendMessage(ChatColor.GREEN
							+ lang.Group_creating_step_2_6.replace("%1",
									"&4%p&f: %m"));
					opstep++;
				}
				}else if (opstep==1) {
					opuser.sendMessage(lang.Group_creating_step_2_6.replace("%1", ""));
				// The preview fills %p and %m with sample words from lang; nothing is saved until
				// a yes at step 2.
				format = event.getMessage();
				opuser.sendMessage(format
						.replace("%p", lang.Nickname)
						.replace("%m", lang.Message)
						.replace("&", String.valueOf('§'))
						.replace("%dy", gettime("yyyy"))
						.replace("%dd", gettime("dd"))
						.replace("%dm", gettime("MM"))
						.replace("%th", gettime("HH"))
						.replace("%tm", gettime("mm"))
						.replace("%ts", gettime("ss"))
						);
				opuser.sendMessage(lang.Group_creating_step_3_1
						.replace("%1","yes").replace("%2", "no"));
				
				opstep++;
				}else if (opstep==2&&event.getMessage().toLowerCase().equals("yes")) {
					// Writes the group's format and saves formats.yml; the player is then told
					// which ccf.<group> node to grant.
					addnewgroup(groupname, format);
					if (debug) {
						_log.info("[BraviRiaDebug] " + lang.Created_group.replace("%1", event.getPlayer().getName()));
						_log.info("[BraviRiaDebug] " + lang.Group_name.replace("%1", groupname));
						_log.info("[BraviRiaDebug] " + lang.Group_format.replace("%1", format));
					}	
					opuser.sendMessage(ChatColor.GREEN + lang.Group_added_succesfully_1);
					opuser.sendMessage(ChatColor.GOLD + lang.Group_added_succesfully_2);
					opuser.sendMessage(ChatColor.GOLD + "ccf." + groupname);
					// oppage is not touched because add mode never changes it.
					operation = null;
					opstep = 0;
					opuser = null;
				}
			}
		}
	}

	/**
	 * Sets one field of the group at the given index in a key list rebuilt now, so the index names
	 * the group chosen earlier only while the key order is unchanged; the file is saved at once.
	 * %delete% becomes null, and setting null removes the key in Bukkit's configuration API.
	 */
	private void editgroup(Integer group, Integer edit_type, String format)
			throws IOException {
		String type = null;
		String[] groups = base.getKeys(false).toString()
				.substring(1, base.getKeys(false).toString().length() - 1)
				.split(", ");
		// The step 1 range check keeps edit_type between 1 and 3, so type is set by one of these
		// branches.
		if (edit_type == 1) {
			type = ".format";
		} else if (edit_type == 2) {
			type = ".JoinMessage";
		} else if (edit_type == 3) {
			type = ".QuitMessage";
		}
		if (format.equals("%delete%")) {
			format = null;
		}
		base.set(groups[group] + type, format);
		base.save(getDataFolder() + "/formats.yml");
	}

	/**
	 * Creates the group section with only a format entry, then saves formats.yml; JoinMessage and
	 * QuitMessage can be added later through the edit wizard.
	 */
	private void addnewgroup(String groupname, String format)
			throws IOException {
		FileConfiguration.createPath(base.getConfigurationSection(""), groupname + ".format");
		base.set(groupname + ".format", format);
		base.save(getDataFolder() + "/formats.yml");
	}
	
	/**
	 * Loads config.yml, fills in missing keys, reads the global flags, sets up languages and then
	 * loads formats.yml. Both onEnable and /ccf reload call it, and each call replaces these
	 * fields wholesale.
	 */
	private void init() {
		config = getConfig();
		try {
			// A missing file is created by saving the current in-memory config; other load errors
			// are logged, and loading continues with whatever the config holds.
			config.load(getDataFolder().toString() + "/config.yml");
		} catch (FileNotFoundException ex) {
			_log.info("[BraviRiaDebug] Config not found. Creating...");
			try {
				config.save(getDataFolder() + "/config.yml");
			} catch (IOException ex1) {
				Logger.getLogger(BraviRia.class.getName()).log(
						Level.SEVERE, "Error while loading config.yml", ex1);
			}
		} catch (IOException ex) {
			Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE,
					"Error while loading config.yml", ex);
		} catch (InvalidConfigurationException ex) {
			Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE,
						"Error while loading config.yml", ex);
		}
		// Defaults must be filled in before the getBoolean reads below, so that a missing key
		// reads as its default rather than false.
		checkconfig();
		enabled = config.getBoolean("global.enabled");
		debug = config.getBoolean("global.debug");
		metrics = config.getBoolean("global.metrics");
		// Languages is set up before the debug log at the end uses its strings.
		lang.init(config.getString("global.lang"), config.getString("global.console_lang"),getDataFolder());
		// loadConfiguration returns a usable object even when the file is absent; the explicit
		// load that follows is what throws on a missing file and triggers its creation.
		base = YamlConfiguration.loadConfiguration(new File(getDataFolder(),
				"formats.yml"));
		try {
			base.load(getDataFolder().toString() + "/formats.yml");
		} catch (FileNotFoundException ex) {
			try {
				_log.info("[BraviRiaDebug] Base not found. Creating...");
				// Saving the empty base creates formats.yml, which is then loaded again.
				base.save(getDataFolder() + "/formats.yml");
			} catch (IOException ex1) {
				Logger.getLogger(BraviRia.class.getName()).log(
						Level.SEVERE, "Error while loading base.yml", ex1);
			}
			try {
				base.load(getDataFolder().toString() + "/formats.yml");
			} catch (FileNotFoundException ex1) {
				Logger.getLogger(BraviRia.class.getName()).log(
						Level.SEVERE, "Error while loading base.yml", ex1);
			} catch (IOException ex1) {
				Logger.getLogger(BraviRia.class.getName()).log(
						Level.SEVERE, "Error while loading base.yml", ex1);
			} catch (InvalidConfigurationException ex1) {
				Logger.getLogger(BraviRia.class.getName()).log(
						Level.SEVERE, "Error while loading base.yml", ex1);
			}
		} catch (IOException ex) {
			Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE,
					"Error while loading base.yml", ex);
		} catch (InvalidConfigurationException ex) {
			Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE,
						"Error while loading base.yml", ex);
		}
		if (debug) {
			_log.info("[BraviRiaDebug] " + lang.Initialization_complete);
		}
	}
	/**
	 * Adds each missing key with its default, leaving existing values untouched, and saves
	 * config.yml on every call, so after the first start the file on disk lists every setting.
	 */
	private void checkconfig() {
		if (config.contains("global.enabled") == false) {
			config.set("global.enabled", true);
		}
		if (config.contains("global.debug") == false) {
			config.set("global.debug", false);
		}
		if (config.contains("global.metrics") == false) {
			config.set("global.metrics", true);
		}
		if (config.contains("global.lang") == false) {
			config.set("global.lang", "en");
		}
		if (config.contains("global.console_lang") == false) {
			config.set("global.console_lang", "en");
		}
		if (config.contains("defaults.message_format") == false) {
			// %p and %m are the player-name and message placeholders expanded in onChat.
			config.set("defaults.message_format", "%p: %m");
		}
		if (config.contains("defaults.join_format") == false) {
			config.set("defaults.join_format", "&e%p joined the game");
		}
		if (config.contains("defaults.leave_format") == false) {
			config.set("defaults.leave_format", "&e%p left the game");
		}
		try {
			config.save(getDataFolder() + "/config.yml");
		} catch (IOException ex) {
			Logger.getLogger(BraviRia.class.getName()).log(Level.SEVERE, null, ex);
		}
	}
	/**
	 * Formats the current time with a SimpleDateFormat pattern: "HH" at 14:05 gives "14". Each
	 * placeholder calls it separately with a new formatter.
	 */
	private String gettime(String param) {
		return new SimpleDateFormat(param).format(System.currentTimeMillis());
	}
}
