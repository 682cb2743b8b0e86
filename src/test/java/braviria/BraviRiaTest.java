package braviria;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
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

	@TempDir
	Path dir;

	interface Step {
		void run() throws IOException;
	}

	/** Feeds the lines to the server; a Step runs between them, or before the start. Gives what the server printed. */
	private String run(Object... lines) throws Exception {
		Deque<Object> next = new ArrayDeque<>(List.of(lines));
		while (next.peek() instanceof Step) {
			((Step) next.poll()).run();
		}
		BufferedReader in = new BufferedReader(Reader.nullReader()) {
			@Override
			public String readLine() throws IOException {
				while (next.peek() instanceof Step) {
					((Step) next.poll()).run();
				}
				return (String) next.poll();
			}
		};
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new ConsoleServer(dir.toFile(), getClass().getClassLoader(), new PrintStream(bytes, true, UTF_8)).run(in);
		return bytes.toString(UTF_8);
	}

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
		return data == null ? Map.of() : data;
	}

	private static int count(String text, String part) {
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	// Job 1: start and stop

	@Test
	void startsWritesDefaultsAndStops() throws Exception {
		String out = run("join alice", "chat alice hi", "ccf", "stop");
		assertTrue(out.contains("§ealice joined the game\nalice: hi\n[to CONSOLE] §a[CCF] Commands:\n"), out);
		assertTrue(out.contains("[INFO] [BraviRia] Starting") && out.contains("[INFO] [BraviRia] Stopped"), out);
		assertTrue(out.contains("[INFO] [BraviRia] Metrics enabled"), out);
		assertEquals(Map.of("enabled", true, "debug", false, "metrics", true, "lang", "en", "console_lang", "en"),
				yaml("config.yml").get("global"));
		assertEquals(Map.of("message_format", "%p: %m", "join_format", "&e%p joined the game",
				"leave_format", "&e%p left the game"), yaml("config.yml").get("defaults"));
		assertEquals("", Files.readString(dir.resolve("plugins/BraviRia/formats.yml")));
	}

	// Job 5: command list

	@Test
	void commandListShowsWhatTheSenderMayUse() throws Exception {
		String out = run("ccf", "join alice", "perm alice ccfcmds.*", "chat alice /ccf", "join bob",
				"perm bob ccfcmds.reload", "chat bob /ccf");
		for (String name : new String[] {"CONSOLE", "alice"}) {
			assertTrue(out.contains("[to " + name + "] §a[CCF] Commands:\n[to " + name + "] §f/ccf addgroup - create a group\n"
					+ "[to " + name + "] §f/ccf reload - reload config.yml and formats.yml\n"
					+ "[to " + name + "] §f/ccf edit - edit a group\n"), out);
		}
		assertTrue(out.endsWith("[to bob] §a[CCF] Commands:\n[to bob] §f/ccf reload - reload config.yml and formats.yml\n"
				+ "[INFO] [BraviRia] Chat formatting stopped\n[INFO] [BraviRia] Stopped\n"), out);
	}

	// Job 7: group creator

	@Test
	void createsGroupAndNoStartsAgainAtTheName() throws Exception {
		String out = run("join carol", "perm carol ccfcmds.addgroup", "chat carol /ccf addgroup", "chat carol vip",
				"chat carol &a%p: %m", "chat carol no", "chat carol staff", "chat carol &b%p: %m", "chat carol yes");
		assertTrue(out.contains("[to carol] Example: \n[to carol] §aPlayer: Hello!\n"), out);
		assertEquals(2, count(out, "[to carol] §fType the name of the new group\n"), out);
		assertTrue(out.contains("[to carol] §6ccf.staff\n"), out);
		assertEquals(Map.of("staff", Map.of("format", "&b%p: %m")), yaml("formats.yml"));
	}

	// Job 10: languages

	@Test
	void playerAndLogTextsFromTheirLanguages() throws Exception {
		String out = run(write("config.yml", "global: {lang: xx, console_lang: yy}"),
				write("lang/xx.yml", "No_permission: nope\nStarting_plugin: wrong"),
				write("lang/yy.yml", "No_permission: wrong\nStarting_plugin: start yy"), "join alice", "chat alice /ccf",
				write("config.yml", "global: {lang: zz}"), "ccf reload", "chat alice /ccf");
		assertTrue(out.contains("[INFO] [BraviRia] start yy\n") && out.contains("[INFO] [BraviRia] Stopped\n"), out);
		assertTrue(out.contains("[to alice] §cnope\n[to CONSOLE]"), out);
		assertTrue(out.contains("[to alice] §cYou don't have permission to do that\n"), out);
		assertFalse(out.contains("wrong"), out);
	}

	// Job 11: a session ends with its owner

	@Test
	void ownerQuitEndsTheEditor() throws Exception {
		String out = run(write("formats.yml", "admin: {format: x}"), "join carol", "join dave", "perm carol ccfcmds.edit",
				"perm dave ccfcmds.edit", "chat carol /ccf edit", "quit carol", "chat dave /ccf edit");
		assertFalse(out.contains("[to dave] §a[CCF] Someone is using"), out);
		assertTrue(out.contains("[to dave] §61. §fadmin\n"), out);
	}
}
