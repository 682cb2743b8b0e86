/*
 * Holds each text the plug-in logs or sends as a public String field, and the field's name is also
 * its key in a language file. A new instance carries English. init may be called again at any
 * time: it walks the public fields by reflection, picks the console file for names in LOG and the
 * player file for the rest, and copies either the file's value or the English one. A log text must
 * be both a field and an entry of LOG, or it is read from the player file instead.
 */
package braviria;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The plug-in's texts, in English until init reads a language file. %1 and %2 are replaced by the
 * callers.
 */
public class Languages {

	// The texts written to the log. All others are sent to players and command senders.
	private static final List<String> LOG = Arrays.asList("Starting_plugin", "Debug_enabled",
			"Chat_format_started", "Chat_format_ended", "Stop_plugin", "Player_op_disabling",
			"Restore_op", "Reloaded_by", "Creating_group", "Editting_group", "Kicked_from_creator",
			"Exit_from_creator", "Requested", "Join", "Leave", "Writed_message", "Determed_group",
			"Determining_format", "Formated", "Replacing_variables", "End_group_editing",
			"Created_group", "Group_name", "Group_format", "Initialization_complete");

	// Log
	public String Starting_plugin = "Starting";
	public String Debug_enabled = "Debug mode is on";
	public String Chat_format_started = "Chat formatting started";
	public String Chat_format_ended = "Chat formatting stopped";
	public String Stop_plugin = "Stopped";
	public String Player_op_disabling = "Op is lifted from the player while checking groups";
	public String Restore_op = "Op is given back to the player";
	/**
	 * The console run logs this as "Reloaded by CONSOLE", so %1 is the name of the sender who
	 * reloaded.
	 */
	public String Reloaded_by = "Reloaded by %1";
	public String Creating_group = "%1 opened the group creator";
	public String Editting_group = "%1 opened the group editor";
	public String Kicked_from_creator = "%1 was taken out of the group creator";
	public String Exit_from_creator = "%1 left the group creator";
	public String Requested = "%1 asked for the format of %2";
	/**
	 * Join, Leave and Writed_message are in LOG, so they follow console_lang like the other log
	 * texts.
	 */
	public String Join = "a join message";
	public String Leave = "a quit message";
	public String Writed_message = "a chat message";
	public String Determed_group = "The player is in group %1";
	public String Determining_format = "The format is taken from that group";
	public String Formated = "Formatted";
	public String Replacing_variables = "Replacing the variables";
	public String End_group_editing = "%1 saved a group";
	public String Created_group = "%1 created a group";
	public String Group_name = "Name: %1";
	public String Group_format = "Format: %1";
	public String Initialization_complete = "Configuration loaded";
	// Players and command senders
	public String No_permission = "You don't have permission to do that";
	/**
	 * %1 is the permission node and %2 the command, as in "Use ccfcmds.addgroup for /ccf
	 * addgroup".
	 */
	public String Use = "Use %1 for %2";
	public String Reloaded = "Reloaded config.yml and formats.yml";
	public String Unknown_command = "Unknown command. Type /ccf for the list";
	public String Commands_1 = "Commands:";
	public String Description_addgroup = "create a group";
	public String Description_reload = "reload config.yml and formats.yml";
	public String Description_edit = "edit a group";
	/**
	 * Both lines go to a second user who opens the creator or the editor while another session is
	 * open.
	 */
	public String Group_creator_already_creating_1 = "Someone is using the group creator";
	public String Group_creator_already_creating_2 = "Try again when they are done";
	public String Group_creating_step_1_1 = "Group creator";
	public String Group_creating_step_1_2 = "Type %1 at any time to cancel";
	public String Group_creating_step_1_3 = "Type the name of the new group";
	public String Edit_starting = "Group editor";
	public String Page_tutorial_1 = "Type %1 or %2 to turn the page";
	public String Page_tutorial_2 = "Type the number of the group to edit";
	/**
	 * With 12 groups the editor shows "Page 1 of 2", and turning back from page 1 gives "There is
	 * no page 0".
	 */
	public String Current_page = "Page %1 of %2";
	public String Page_no_exits = "There is no page %1";
	public String Incorrect_Value = "Incorrect value";
	public String Creation_canceled = "Cancelled";
	/**
	 * In the editor, 2 picks the join message and 3 the quit message, while 4 gives
	 * Incorrect_Value.
	 */
	public String Select_operation = "Type the number of what to edit:";
	public String ChatFormat = "Chat format";
	public String Join_message = "Join message";
	public String Quit_message = "Quit message";
	public String Group_creating_step_2_1 = "Type the format. Colours:";
	public String Group_creating_step_2_2 = "%p is the player's name, %m the message";
	public String Editing_step_2_2 = "%p is the player's name, %m the message (chat format only)";
	public String Group_creating_step_2_3 = "%dy, %dm, %dd are the year, month and day";
	public String Group_creating_step_2_4 = "%th, %tm, %ts are the hours, minutes and seconds";
	public String Group_creating_step_2_5 = "& and a code from the list set the colour";
	public String Group_creating_step_2_6 = "Example: %1";
	public String For_delete = "Type %1 to delete this field";
	public String Deleting = "This field will be deleted. Type %1 to confirm or %2 to go back";
	/**
	 * Answering no goes back to the name step, and yes saves the group.
	 */
	public String Group_creating_step_3_1 = "Type %1 to save or %2 to change it";
	/**
	 * Nickname and Message fill %p and %m in the preview, so the format &a%p: %m shows as
	 * §aPlayer: Hello!
	 */
	public String Nickname = "Player";
	public String Message = "Hello!";
	public String Group_edited = "Group saved";
	public String Group_exists = "This group already exists";
	public String Group_added_succesfully_1 = "Group added";
	/**
	 * The new group's node, ccf.<name>, follows this line, for example ccf.staff.
	 */
	public String Group_added_succesfully_2 = "Give players this node to put them in it:";
	/**
	 * The colour names run in the order of the chat colour codes 0 to 9, then a to f.
	 */
	public String Black = "Black";
	public String Dark_Blue = "Dark blue";
	public String Dark_Green = "Dark green";
	public String Dark_Aqua = "Dark aqua";
	public String Dark_Red = "Dark red";
	public String Dark_Purple = "Dark purple";
	public String Gold = "Gold";
	public String Gray = "Gray";
	public String Dark_Gray = "Dark gray";
	public String Blue = "Blue";
	public String Green = "Green";
	public String Aqua = "Aqua";
	public String Red = "Red";
	public String Light_Purple = "Light purple";
	public String Yellow = "Yellow";
	public String White = "White";

	/**
	 * Starts again from English, then reads lang/<code>.yml from the data folder, keyed by field
	 * name: the log texts from console_lang, the others from lang. A missing file or key keeps the
	 * English text.
	 */
	public void init(String lang, String console_lang, File dataFolder) {
		// The English values come from a fresh instance rather than from this one. A text set by
		// an earlier init therefore returns to English when the new file lacks its key.
		Languages english = new Languages();
		// Either file is null for the code en or null, and every field of that kind then takes
		// English.
		FileConfiguration texts = load(lang, dataFolder);
		FileConfiguration console = load(console_lang, dataFolder);
		// getFields lists only public fields, so the private static LOG is skipped and each public
		// String field is treated as a text.
		for (Field field : Languages.class.getFields()) {
			FileConfiguration file = LOG.contains(field.getName()) ? console : texts;
			try {
				// contains decides on the presence of the key alone. When the key is present, the
				// field gets whatever getString returns for it.
				field.set(this, file != null && file.contains(field.getName())
						? file.getString(field.getName()) : field.get(english));
			} catch (IllegalAccessException ex) {
				// Wrapped so that init needs no checked throws clause.
				throw new IllegalStateException(ex);
			}
		}
	}

	/**
	 * Returns null for English, so no file is read; any other code maps to lang/<code>.yml.
	 */
	private FileConfiguration load(String code, File dataFolder) {
		if (code == null || code.equals("en")) {
			return null;
		}
		// For a missing file, loadConfiguration gives an empty configuration, so every key then
		// falls back to English.
		return YamlConfiguration.loadConfiguration(new File(dataFolder, "lang/" + code + ".yml"));
	}
}
