/*
 * Runs the plug-in end to end and checks the printed text and the YAML files left under
 * plugins/BraviRia. Steps mixed into the input write files either before the start or between two
 * lines. A test can therefore change config.yml or formats.yml while the plug-in runs and then
 * reload. In the output, messages to one sender show as "[to NAME]", log lines as "[LEVEL]
 * [logger]", and broadcast chat, join and quit lines appear bare.
 */
package braviria;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.yaml.snakeyaml.Yaml;

import server.ConsoleServer;

/** Each test runs the plug-in on the console server in a fresh folder, fed the lines a user types. */
class BraviRiaTest {

	/**
	 * JUnit makes a new empty folder for each test, so no configuration from one test reaches the
	 * next.
	 */
	@TempDir
	Path dir;

	/**
	 * An action run between input lines, such as writing a file. An IOException it throws
	 * propagates through readLine to the server.
	 */
	interface Step {
		void run() throws IOException;
	}

	/** Feeds the lines to the server; a Step runs between them, or before the start. Gives what the server printed. */
	private String run(Object... lines) throws Exception {
		// Lines and Steps share one queue in call order. List.of throws NullPointerException on a
		// null element, so no argument may be null.
		Deque<Object> next = new ArrayDeque<>(List.of(lines));
		// Leading Steps run before the server exists, so the files they write are present when the
		// plug-in first reads its configuration.
		while (next.peek() instanceof Step) {
			((Step) next.poll()).run();
		}
		// Only readLine is overridden; any other read method sees the empty null reader.
		BufferedReader in = new BufferedReader(Reader.nullReader()) {
			@Override
			public String readLine() throws IOException {
				// Steps after a line run when the server next asks for input, which is after it
				// has handled that line.
				while (next.peek() instanceof Step) {
					((Step) next.poll()).run();
				}
				// An empty queue gives null, which is end of input. The tests end with Stopped
				// without a stop line, so the server then stops the plug-in.
				return (String) next.poll();
			}
		};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush and UTF-8 keep the § marks intact, and the same charset decodes them below.
		new ConsoleServer(dir.toFile(), getClass().getClassLoader(), new PrintStream(bytes, true, UTF_8)).run(in);
		return bytes.toString(UTF_8);
	}

	/**
	 * Deferred so it can run mid-session. Parent folders such as lang are made first.
	 */
	private Step write(String file, String text) {
		return () -> {
			Path path = dir.resolve("plugins/BraviRia/" + file);
			Files.createDirectories(path.getParent());
			Files.writeString(path, text);
		};
	}

	@SuppressWarnings("unchecked")
	private Map<String, Map<String, Object>> yaml(String file) throws IOException {
		Map<String, Map<String, Object>> data = new Yaml().load(Files.readString(dir.resolve("plugins/BraviRia/" + file)));
		// An empty file loads as null and becomes an empty map.
		return data == null ? Map.of() : data;
	}

	private static int count(String text, String part) {
		// The -1 limit keeps trailing empty pieces, so the number of pieces minus one is the
		// number of matches. For example, "abab" split on "ab" gives three empty strings, so the
		// count is 2; quote makes [ and § literal.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	// Job 1: start and stop

	@Test
	void startsWritesDefaultsAndStops() throws Exception {
		String out = run("join alice", "chat alice hi", "ccf", "stop");
		// With no groups, the default join format &e becomes §e and the default chat format %p: %m
		// applies.
		assertTrue(out.contains("§ealice joined the game\nalice: hi\n[to CONSOLE] §a[CCF] Commands:\n"), out);
		assertTrue(out.contains("[INFO] [BraviRia] Starting") && out.contains("[INFO] [BraviRia] Stopped"), out);
		assertTrue(out.contains("[INFO] [BraviRia] Metrics enabled"), out);
		// A first start writes every default into config.yml, and writes formats.yml empty.
		assertEquals(Map.of("enabled", true, "debug", false, "metrics", true, "lang", "en", "console_lang", "en"),
				yaml("config.yml").get("global"));
		assertEquals(Map.of("message_format", "%p: %m", "join_format", "&e%p joined the game",
				"leave_format", "&e%p left the game"), yaml("config.yml").get("defaults"));
		assertEquals("", Files.readString(dir.resolve("plugins/BraviRia/formats.yml")));
	}

	@Test
	void keepsConfigValuesAndLogsDebug() throws Exception {
		// Only debug and metrics are given. The check on enabled shows that missing keys are added
		// while given ones are kept.
		String out = run(write("config.yml", "global:\n  debug: true\n  metrics: false\n"));
		assertTrue(out.contains("[WARNING] [BraviRiaDebug] Debug mode is on"), out);
		assertFalse(out.contains("Metrics enabled"), out);
		assertEquals(true, yaml("config.yml").get("global").get("debug"));
		assertEquals(false, yaml("config.yml").get("global").get("metrics"));
		assertEquals(true, yaml("config.yml").get("global").get("enabled"));
	}

	// Job 2: chat format

	@Test
	void formatsChatByGroup() throws Exception {
		// The first chat uses the default format. formats.yml written mid-run applies only after
		// ccf reload, and the ccf.admin node puts alice in group admin.
		String out = run("join alice", "chat alice hi", write("formats.yml", "admin: {format: \"&4[A] %p&f: %m\"}"),
				"perm alice ccf.admin", "ccf reload", "chat alice hi");
		assertTrue(out.contains("\nalice: hi\n") && out.contains("\n§4[A] alice§f: hi\n"), out);
	}

	@Test
	void lastHeldGroupWithTheFieldDecides() throws Exception {
		// alice holds a, b and c. Group c has no format and d is not held, so b, the last held
		// group in file order that has a format, decides.
		String out = run(write("formats.yml", "a: {format: 'A %p: %m'}\nb: {format: 'B %p: %m'}\nc: {JoinMessage: x}\n"
				+ "d: {format: 'D %p: %m'}\n"), "join alice", "perm alice ccf.a", "perm alice ccf.b", "perm alice ccf.c",
				"chat alice hi");
		assertTrue(out.contains("\nB alice: hi\n"), out);
	}

	@Test
	void opWithoutTheNodeGetsTheDefaultAndStaysOp() throws Exception {
		// alice is op but lacks ccf.admin. The debug lines show op is lifted while groups are
		// checked, so op alone does not match admin.
		String out = run(write("config.yml", "global: {debug: true}"), write("formats.yml", "admin: {format: 'A %p: %m'}"),
				"join alice", "op alice", "chat alice hi");
		assertTrue(out.contains("\nalice: hi\n"), out);
		// The tail fixes the order of events: op is given back before the line is formatted and
		// sent.
		assertTrue(out.endsWith("[INFO] [BraviRiaDebug] Op is given back to the player\n"
				+ "[INFO] [BraviRiaDebug] Formatted\nalice: hi\n[INFO] [BraviRia] Chat formatting stopped\n"
				+ "[INFO] [BraviRia] Stopped\n"), out);
	}

	@Test
	void colourCodesInOwnTextOnlyWithCmr() throws Exception {
		// Only alice holds ccf.cmr, so her &a becomes §a while bob's stays as typed.
		String out = run("join alice", "join bob", "perm alice ccf.cmr", "chat alice &ahi", "chat bob &ahi");
		assertTrue(out.contains("\nalice: §ahi\n") && out.contains("\nbob: &ahi\n"), out);
	}

	@Test
	void dateCodes() throws Exception {
		String out = run(write("config.yml", "defaults: {message_format: '%dy-%dm-%dd %m'}"), "join alice", "chat alice hi");
		// The assertion needs LocalDate's yyyy-MM-dd form, so the month and day must be
		// zero-padded.
		assertTrue(out.contains("\n" + LocalDate.now() + " hi\n"), out);
	}

	@Test
	void disabledLeavesChatUnformatted() throws Exception {
		String out = run(write("config.yml", "global: {enabled: false}"), "join alice", "chat alice hi");
		// With enabled false, the chat event keeps its default <name> message form.
		assertTrue(out.contains("\n<alice> hi\n"), out);
	}

	// Jobs 3 and 4: join and quit messages

	@Test
	void joinMessage() throws Exception {
		// carol gets her node before joining, and bob, who has no group, gets the default join
		// message.
		String out = run(write("formats.yml", "vip: {JoinMessage: '&a+ %p'}"), "join bob", "perm carol ccf.vip", "join carol");
		assertTrue(out.contains("\n§ebob joined the game\n§a+ carol\n"), out);
	}

	@Test
	void quitMessage() throws Exception {
		String out = run(write("formats.yml", "vip: {QuitMessage: '&a- %p'}"), "join bob", "join carol",
				"perm carol ccf.vip", "quit bob", "quit carol");
		assertTrue(out.contains("\n§ebob left the game\n§a- carol\n"), out);
	}

	// Job 5: command list

	@Test
	void commandListShowsWhatTheSenderMayUse() throws Exception {
		// The console sees the whole list, and ccfcmds.* grants all three subcommands.
		String out = run("ccf", "join alice", "perm alice ccfcmds.*", "chat alice /ccf", "join bob",
				"perm bob ccfcmds.reload", "chat bob /ccf");
		for (String name : new String[] {"CONSOLE", "alice"}) {
			assertTrue(out.contains("[to " + name + "] §a[CCF] Commands:\n[to " + name + "] §f/ccf addgroup - create a group\n"
					+ "[to " + name + "] §f/ccf reload - reload config.yml and formats.yml\n"
					+ "[to " + name + "] §f/ccf edit - edit a group\n"), out);
		}
		// endsWith proves that bob, who has a single node, sees only the reload line.
		assertTrue(out.endsWith("[to bob] §a[CCF] Commands:\n[to bob] §f/ccf reload - reload config.yml and formats.yml\n"
				+ "[INFO] [BraviRia] Chat formatting stopped\n[INFO] [BraviRia] Stopped\n"), out);
	}

	// Job 6: reload

	@Test
	void reloadUsesTheNewValues() throws Exception {
		String out = run("join alice", write("config.yml", "defaults: {message_format: '[%p] %m'}"), "ccf reload",
				"chat alice hi");
		assertTrue(out.contains("[to CONSOLE] §aReloaded config.yml and formats.yml\n[INFO] [BraviRia] Reloaded by CONSOLE\n"
				+ "[alice] hi\n"), out);
	}

	// Job 7: group creator

	@Test
	void createsGroupAndNoStartsAgainAtTheName() throws Exception {
		// Answering no restarts at the name step after vip, then staff with yes is saved, so only
		// staff reaches formats.yml.
		String out = run("join carol", "perm carol ccfcmds.addgroup", "chat carol /ccf addgroup", "chat carol vip",
				"chat carol &a%p: %m", "chat carol no", "chat carol staff", "chat carol &b%p: %m", "chat carol yes");
		assertTrue(out.contains("[to carol] Example: \n[to carol] §aPlayer: Hello!\n"), out);
		assertEquals(2, count(out, "[to carol] §fType the name of the new group\n"), out);
		assertTrue(out.contains("[to carol] §6ccf.staff\n"), out);
		assertEquals(Map.of("staff", Map.of("format", "&b%p: %m")), yaml("formats.yml"));
	}

	@Test
	void existingNameOrExitEndsTheCreator() throws Exception {
		// The first session ends on the existing name admin and the second on exit, so hi and
		// hello are both ordinary chat.
		String out = run(write("formats.yml", "admin: {format: x}"), "join carol", "perm carol ccfcmds.*",
				"chat carol /ccf addgroup", "chat carol admin", "chat carol hi", "chat carol /ccf addgroup",
				"chat carol vip", "chat carol exit", "chat carol hello");
		assertTrue(out.contains("[to carol] §cThis group already exists\ncarol: hi\n"), out);
		assertTrue(out.contains("[to carol] §aCancelled\ncarol: hello\n"), out);
		assertEquals(Map.of("admin", Map.of("format", "x")), yaml("formats.yml"));
	}

	@Test
	void oneSessionAtATimeKeptOverReload() throws Exception {
		// dave is refused for both edit and addgroup, and after ccf reload carol's vip is still
		// taken as the group name.
		String out = run("join carol", "join dave", "perm carol ccfcmds.*", "perm dave ccfcmds.*", "chat carol /ccf addgroup",
				"chat dave /ccf edit", "chat dave /ccf addgroup", "ccf reload", "chat carol vip");
		assertEquals(2, count(out, "[to dave] §a[CCF] Someone is using the group creator\n[to dave] §cTry again when they are done\n"), out);
		assertTrue(out.contains("[to carol] §aType the format. Colours:\n"), out);
	}

	// Job 8: group editor

	@Test
	void editsAGroupAcrossPages() throws Exception {
		// There are twelve groups, a to l; page 2 starts at 11, so each page holds ten groups.
		StringBuilder groups = new StringBuilder();
		for (char c = 'a'; c <= 'l'; c++) {
			groups.append(c).append(": {format: x}\n");
		}
		// Trace: prev gives no page 0, next goes to page 2, and next again gives no page 3. Then
		// 13 is past the last group and 4 past the operations, which gives two Incorrect value
		// lines. Finally 12 picks l, 2 picks its join message, and yes saves it.
		String out = run(write("formats.yml", groups.toString()), "join eve", "perm eve ccfcmds.edit", "chat eve /ccf edit",
				"chat eve prev", "chat eve next", "chat eve next", "chat eve 13", "chat eve 12", "chat eve 4", "chat eve 2",
				"chat eve &a+ %p", "chat eve yes");
		assertTrue(out.contains("[to eve] §cThere is no page 0\n[to eve] §ePage 1 of 2\n[to eve] §61. §fa\n"), out);
		assertTrue(out.contains("[to eve] §cThere is no page 3\n[to eve] §ePage 2 of 2\n[to eve] §611. §fk\n[to eve] §612. §fl\n"), out);
		assertEquals(2, count(out, "[to eve] §cIncorrect value\n"), out);
		assertTrue(out.contains("[to eve] §a+ Player\n") && out.contains("[to eve] Group saved\n"), out);
		assertEquals(Map.of("format", "x", "JoinMessage", "&a+ %p"), yaml("formats.yml").get("l"));
		// The size check shows no group is lost when l is rewritten.
		assertEquals(12, yaml("formats.yml").size());
	}

	@Test
	void deleteRemovesTheFieldAndExitWritesNothing() throws Exception {
		// In the first run, group 1, operation 1 and exit write nothing. In the second, operation
		// 3 with %delete% and yes removes QuitMessage.
		String out = run(write("formats.yml", "admin: {format: x, QuitMessage: y}"), "join eve", "perm eve ccfcmds.edit",
				"chat eve /ccf edit", "chat eve 1", "chat eve 1", "chat eve exit", "chat eve hi",
				"chat eve /ccf edit", "chat eve 1", "chat eve 3", "chat eve %delete%", "chat eve yes");
		assertTrue(out.contains("[to eve] §aCancelled\neve: hi\n"), out);
		assertEquals(Map.of("admin", Map.of("format", "x")), yaml("formats.yml"));
	}

	// Job 9: who may use /ccf

	@Test
	void onlyCcfcmdsNodesGetIn() throws Exception {
		// ccf.reload is not a ccfcmds node, so bob is refused like alice.
		String out = run("join alice", "chat alice /ccf", "join bob", "perm bob ccf.reload", "chat bob /ccf reload",
				"ccf nonsense");
		assertTrue(out.contains("[to alice] §cYou don't have permission to do that\n§ebob joined the game\n"
				+ "[to bob] §cYou don't have permission to do that\n"), out);
		// bob, who ran /ccf reload, is also told which node opens addgroup, while alice, who ran
		// bare /ccf, gets no hint.
		assertTrue(out.contains("[to bob] §a[CCF] Use ccfcmds.addgroup for /ccf addgroup\n"), out);
		assertFalse(out.contains("[to alice] §a[CCF] Use"), out);
		assertTrue(out.contains("[to CONSOLE] §a[CCF] Unknown command"), out);
	}

	// Job 10: languages

	@Test
	void playerAndLogTextsFromTheirLanguages() throws Exception {
		// Each file holds a wrong value under the other kind's key. After the reload, lang zz has
		// no file and console_lang is no longer set.
		String out = run(write("config.yml", "global: {lang: xx, console_lang: yy}"),
				write("lang/xx.yml", "No_permission: nope\nStarting_plugin: wrong"),
				write("lang/yy.yml", "No_permission: wrong\nStarting_plugin: start yy"), "join alice", "chat alice /ccf",
				write("config.yml", "global: {lang: zz}"), "ccf reload", "chat alice /ccf");
		assertTrue(out.contains("[INFO] [BraviRia] start yy\n") && out.contains("[INFO] [BraviRia] Stopped\n"), out);
		assertTrue(out.contains("[to alice] §cnope\n[to CONSOLE]"), out);
		// The player text is back to English once its language has no file.
		assertTrue(out.contains("[to alice] §cYou don't have permission to do that\n"), out);
		// No wrong value appears anywhere, so each field reads only from its own kind's file.
		assertFalse(out.contains("wrong"), out);
	}

	// Job 11: a session ends with its owner

	@Test
	void ownerQuitEndsTheEditor() throws Exception {
		// carol quits with the editor open, and dave then gets the group list instead of the busy
		// message.
		String out = run(write("formats.yml", "admin: {format: x}"), "join carol", "join dave", "perm carol ccfcmds.edit",
				"perm dave ccfcmds.edit", "chat carol /ccf edit", "quit carol", "chat dave /ccf edit");
		assertFalse(out.contains("[to dave] §a[CCF] Someone is using"), out);
		assertTrue(out.contains("[to dave] §61. §fadmin\n"), out);
	}
}
