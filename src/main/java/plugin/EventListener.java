/*
 * Records each player's chat messages and commands in a per-player text file in the data folder,
 * unless the player has the bypass permission or is listed in playerExceptions. Both handlers pass
 * their text to registerText, which stamps it with the current time in the shared configured date
 * format. registerText then rereads the player's file, drops unparsable lines and lines too old
 * for loggingTime, appends the new line and rewrites the whole file. Commands listed in
 * commandExceptions are logged with their arguments masked.
 */
package plugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

import utils.ConfigManager;
import utils.Pair;

public class EventListener implements Listener {	
	private final ChatWatcherPlugin plugin;
	/**
	 * Set by registerText before the file is read; isDateRelevant measures each line's age against
	 * it, so it must only be called from inside registerText.
	 */
	private Date now;
	/**
	 * Date, then name, then message; the date comes first so tryParseLine can read it back from
	 * the start of the line.
	 */
	private final String format = "%s%s: %s";
	private final File dataFolder;

	public EventListener(ChatWatcherPlugin plugin) {
		this.plugin = plugin;
		
		dataFolder = new File(plugin.getDataFolder(), "data");
	}
		
	@EventHandler
	public void onChat(AsyncPlayerChatEvent event) {
		Player player = event.getPlayer();
		// Config is read on every event, so a reload takes effect without registering the listener
		// again.
		List<String> exceptions = ConfigManager.getConfig().getStringList("playerExceptions");

		if (player.hasPermission(Permissions.bypass) || exceptions.contains(player.getName())) {
			return;
		}
		
		registerText(event.getPlayer().getName(), event.getMessage());
	}
	
	@EventHandler
	public void preCommand(PlayerCommandPreprocessEvent event) {
		Player player = event.getPlayer();
		String message = event.getMessage();
		String cmd = getCommandFromString(message);
		List<String> playerExceptions = ConfigManager.getConfig().getStringList("playerExceptions");
		// Entries are lowercased to match getCommandFromString, which makes the check
		// case-insensitive; for example, an entry "Login" logs "/LOGIN secret" as "/login
		// *******".
		List<String> commandExceptions = ConfigManager.getConfig().getStringList("commandExceptions")
				.stream()
				.map(e -> e.toLowerCase())
				.collect(Collectors.toList());

		if (commandExceptions.contains(cmd)) { message = "/" + cmd + " *******"; }
		
		if (player.hasPermission(Permissions.bypass) || playerExceptions.contains(player.getName())) {
			return;
		}
		
		registerText(event.getPlayer().getName(), message);
	}
		
	/**
	 * Takes the first space-separated word and drops its first character, the leading slash, so
	 * "/Msg a hi" gives "msg".
	 */
	private String getCommandFromString(String str) {
		str = str.split(" ")[0];
		str = str.substring(1);
		return str.toLowerCase();
	}
	
	// Chat events come on their own threads: one call at a time, so no call changes now under
	// another or rewrites a file that another has just read.
	private synchronized void registerText(String name, String rawMessage) {
		now = Calendar.getInstance().getTime();
		String message = String.format(format, ConfigManager.dateFormat.get().format(now), name, rawMessage);	
		Logger log = plugin.getLogger();
		File file = new File(dataFolder, name + ".txt");
		
		dataFolder.mkdirs();
		try {
			// createNewFile does nothing when the file exists, so the reader below has a file to
			// open even on a player's first message.
			file.createNewFile();
		} catch (IOException e) {
			log.severe("Could not create the file: " + file.getPath());
			e.printStackTrace();
			return;				
		}
		
		Vector<String> lines = new Vector<String>();
		
		try (BufferedReader in = new BufferedReader(new FileReader(file))) {
			String line;	
			Pair<Date, String> parsedLine;
			while ((line = in.readLine()) != null) {
				// Only dated lines within loggingTime survive, so each new message also prunes the
				// player's older lines.
				if ((parsedLine = tryParseLine(line)) != null && isDateRelevant(parsedLine)) {
					lines.add(line);
				} 
			}
		} catch (FileNotFoundException e) {
			log.severe("Could not find the file: " + file.getPath());
			e.printStackTrace();
			// The rewrite below would keep only the new line.
			return;
		} catch (IOException e) {
			log.severe("Something went wrong while reading from file: " + file.getPath());
			e.printStackTrace();
			return;
		}
		
		// The new line is appended after the kept lines.
		lines.add(message);

		// FileWriter truncates the file, replacing it with the kept lines plus the new one.
		try (BufferedWriter out = new BufferedWriter(new FileWriter(file))) {
			for (String line : lines) {
				out.write(line);
				out.newLine();
			}
		} catch (IOException e) {
			log.severe("Something went wrong while writing to file: " + file.getPath());
			e.printStackTrace();
		}	

	}
	
	// loggingTime is in days: 0 keeps no old lines, a negative value keeps all of them
	private boolean isDateRelevant(Pair<Date, String> parsedLine) {
		int relevantTime = ConfigManager.getConfig().getInt("loggingTime");
		if (relevantTime == 0) { return false; }
		if (relevantTime < 0) { return true; }
		long lineTime = parsedLine.getKey().getTime();
		long dif = now.getTime() - lineTime;
		
		if (TimeUnit.DAYS.convert(dif, TimeUnit.MILLISECONDS) <= relevantTime) {
			return true;
		}
		
		return false;
	}

	/**
	 * Returns the line paired with its leading timestamp, or null when that start doesn't parse.
	 */
	private Pair<Date, String> tryParseLine(String line) {
		try {
			return new Pair<Date, String>(ConfigManager.dateFormat.get().parse(line), line);
		} catch (ParseException e) {
			return null;
		}
	}
}
