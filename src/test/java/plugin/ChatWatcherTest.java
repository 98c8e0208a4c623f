/*
 * Tests the ChatWatcher plug-in end to end: each test starts a ConsoleServer on a fresh temporary
 * folder, types console lines through run, and checks the captured console text or the files under
 * the plug-in's data folder. Helpers write seed files before a command and read the logs and
 * combinations back afterwards, using the plug-in's own date format, so dates match what it
 * writes.
 */
package plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import server.ConsoleServer;
import utils.ConfigManager;

/**
 * Drives the plug-in through the stand-in server, as typed at its console.
 */
class ChatWatcherTest {
	/**
	 * A new empty server folder for each test, so no config or logs carry over between tests.
	 */
	@TempDir
	File folder;
	/**
	 * The plug-in's data folder, plugins/ChatWatcher, which the server creates under the server
	 * folder.
	 */
	File data;
	/**
	 * Collects all console and player output, because the server's PrintStream writes into it with
	 * auto-flush.
	 */
	ByteArrayOutputStream output = new ByteArrayOutputStream();
	ConsoleServer server;

	@BeforeEach
	void start() throws Exception {
		// Constructing the server loads the plug-in from the compiled classes and enables it, so
		// the config messages are already in output before any test runs.
		server = new ConsoleServer(new File("target/classes"), folder, new PrintStream(output, true));
		data = new File(folder, "plugins/ChatWatcher");
	}

	String run(String... lines) throws Exception {
		// Cleared first, so the result holds only what these lines printed.
		output.reset();
		for (String line : lines) {
			server.handle(line);
		}
		return output.toString();
	}

	List<String> read(String path) throws IOException {
		return Files.readAllLines(new File(data, path).toPath());
	}

	/**
	 * The file's lines without their leading date.
	 */
	List<String> messages(String path) throws IOException {
		// The prefix "[dd/MM/yyyy HH:mm:ss]" has 1 + 10 + 1 + 8 + 1 = 21 characters.
		return read(path).stream().map(line -> line.substring(21)).toList();
	}

	void write(String path, String... lines) throws IOException {
		// Creates the folders first, so seed files can be written before the plug-in has made
		// them.
		new File(data, path).getParentFile().mkdirs();
		Files.write(new File(data, path).toPath(), Arrays.asList(lines));
	}

	String daysAgo(int days) {
		// Builds the date prefix exactly as the plug-in writes it, for a time the given number of
		// days before now.
		return ConfigManager.dateFormat.get().format(new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)));
	}

	@Test
	void enableWritesDefaultConfig() throws Exception {
		// Reads output without calling run, since this text was printed while the server started.
		assertTrue(output.toString().contains("Config not found.\nCreating new default config...\nConfig loaded."));
		assertEquals(Files.readAllLines(new File("src/main/resources/config.yml").toPath()), read("config.yml"));
	}

	@Test
	void brokenConfigIsKeptAndReplaced() throws Exception {
		write("config.yml", "loggingTime: soon", "playerExceptions: []", "commandExceptions: []");
		assertTrue(run("chatwatcher reload").contains("config.yml was corrupted."));
		// A rejected config is kept beside the new one as broken_config_ plus 16 word characters.
		File[] kept = data.listFiles((dir, name) -> name.matches("broken_config_\\w{16}\\.yml"));
		assertEquals(1, kept.length);
		assertEquals("loggingTime: soon", Files.readAllLines(kept[0].toPath()).get(0));
		assertEquals(Files.readAllLines(new File("src/main/resources/config.yml").toPath()), read("config.yml"));
	}

	@Test
	void chatIsLoggedUnlessBypassed() throws Exception {
		// Once bob holds the bypass permission, neither his chat nor his commands are logged.
		run("chat alice hello there", "perm bob ChatWatcher.bypass", "chat bob hi", "chat bob /spawn");
		List<String> lines = read("data/alice.txt");
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).matches("\\[\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d]alice: hello there"));
		assertFalse(new File(data, "data/bob.txt").exists());
	}

	@Test
	void chatFromSeveralThreadsKeepsEveryLine() throws Exception {
		// Writes one line for each player before the threads start, so each file ends with 1 + 100
		// = 101 lines.
		run("chat alice hi", "chat bob hi");
		ExecutorService threads = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> done = new ArrayList<>();
		for (int i = 0; i < 200; i++) {
			String line = (i % 2 == 0 ? "chat alice " : "chat bob /spawn ") + i;
			done.add(threads.submit(() -> server.handle(line)));
		}
		for (Future<Boolean> future : done) {
			// get rethrows any exception raised by a handle call, which makes the test fail.
			future.get();
		}
		threads.shutdown();
		for (String name : List.of("alice", "bob")) {
			List<String> lines = read("data/" + name + ".txt");
			assertEquals(101, lines.size());
			// The first 12 characters, "[dd/MM/yyyy ", check that every line carries today's date.
			assertTrue(lines.stream().allMatch(line -> line.startsWith(daysAgo(0).substring(0, 12))));
		}
	}

	@Test
	void oldAndUndatedLinesAreDropped() throws Exception {
		// Only the 29-day line survives the next write; the 31-day line and the undated line are
		// dropped.
		write("data/alice.txt", daysAgo(31) + "alice: old", "no date", daysAgo(29) + "alice: recent");
		run("chat alice new");
		assertEquals(List.of("alice: recent", "alice: new"), messages("data/alice.txt"));
	}

	@Test
	void reloadAppliesLoggingTimeAndPlayerExceptions() throws Exception {
		// loggingTime -1 keeps even a 400-day-old line, while loggingTime 0 later leaves only the
		// newest line.
		write("data/alice.txt", daysAgo(400) + "alice: old");
		write("config.yml", "loggingTime: -1", "playerExceptions: [bob]", "commandExceptions: []");
		run("chatwatcher reload", "chat alice new", "chat bob hi");
		assertEquals(2, read("data/alice.txt").size());
		assertFalse(new File(data, "data/bob.txt").exists());

		write("config.yml", "loggingTime: 0", "playerExceptions: []", "commandExceptions: []");
		run("chatwatcher reload", "chat alice newer");
		assertEquals(1, read("data/alice.txt").size());
	}

	@Test
	void commandsAreLoggedWithHiddenArguments() throws Exception {
		// The command name is lowercased and the /login arguments are masked, while /spawn keeps
		// its argument.
		run("chat alice /Login secret", "chat alice /spawn home");
		assertEquals(List.of("alice: /login *******", "alice: /spawn home"), messages("data/alice.txt"));
	}

	@Test
	void combineMergesInTimeOrder() throws Exception {
		write("data/alice.txt", "[01/03/2026 09:00:00]alice: a", "[01/03/2026 14:00:00]alice: c");
		// The undated line in bob's file is left out of the merged file.
		write("data/bob.txt", "[01/03/2026 10:00:00]bob: b", "not a line");
		// alice is named twice, yet only three lines come out, so a repeated name is read once.
		assertTrue(run("chatwatcher combine alice bob alice").contains("combination_0.txt"));
		assertEquals(List.of("[01/03/2026 09:00:00]alice: a", "[01/03/2026 10:00:00]bob: b",
				"[01/03/2026 14:00:00]alice: c"), read("combinations/combination_0.txt"));
		run("chatwatcher combine alice bob");
		assertEquals(read("combinations/combination_0.txt"), read("combinations/combination_1.txt"));

		assertTrue(run("chatwatcher combine carol").contains("No files given or found to combine."));
		assertTrue(run("chatwatcher combine alice carol").contains("Not enough files found or given to combine."));
	}

	@Test
	void combineReportsFailedWrite() throws Exception {
		write("data/alice.txt", "[01/03/2026 09:00:00]alice: a");
		write("data/bob.txt", "[01/03/2026 10:00:00]bob: b");
		// A plain file named combinations takes the folder's place, so writing the combination
		// fails.
		write("combinations", "a file, not a folder");
		String said = run("chatwatcher combine alice bob");
		assertTrue(said.contains("Something went wrong check console."));
		assertFalse(said.contains("success"));
	}

	@Test
	void datesKeepTheAfternoon() throws Exception {
		// Month 2 is March, since months count from 0; the 14:05 hour checks that the format keeps
		// 24-hour time.
		Date afternoon = new GregorianCalendar(2026, 2, 1, 14, 5).getTime();
		assertEquals(afternoon, ConfigManager.dateFormat.get().parse(ConfigManager.dateFormat.get().format(afternoon)));
	}

	@Test
	void helpAndRefusal() throws Exception {
		assertTrue(run("chatwatcher help").contains("/chatwatcher combine <filename1> <filename2> [filename3] ..."));
		assertEquals(run("chatwatcher help"), run("chatwatcher"));
		assertEquals("[bob] Insufficient permissions.\n", run("chat bob /chatwatcher help"));
	}

	@Test
	void tabCompletesSubcommandsThenFileNames() throws Exception {
		// Without ChatWatcher.use, tab completion prints null.
		assertEquals("null\n", run("tab bob chatwatcher "));
		assertEquals("[]\n", run("perm bob ChatWatcher.use", "tab bob chatwatcher combine a"));
		// Once alice.txt exists, the prefix "a" completes to the log name without its extension.
		assertEquals("[combine, help, reload]\n[alice]\n",
				run("chat alice hi", "tab bob chatwatcher ", "tab bob chatwatcher combine a"));
	}
}
