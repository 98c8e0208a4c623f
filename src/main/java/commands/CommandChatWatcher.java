/*
 * Handles the chatwatcher command: after a permission check, the first argument picks whether to
 * reload the config, show help or merge per-player logs. The merge reads the named files from the
 * data folder that the chat listener fills. It keeps only lines that start with a timestamp in the
 * shared configured date format, sorts them by that timestamp and writes them to a new numbered
 * file in the combinations folder.
 */
package commands;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

import plugin.ChatWatcherPlugin;
import plugin.Permissions;

import utils.ConfigManager;
import utils.Pair;

public class CommandChatWatcher implements CommandExecutor {
	/**
	 * Per-player logs live here as name.txt, the same folder EventListener writes to.
	 */
	private final File dataFolder;
	private final File combinationFolder;
	private final ChatWatcherPlugin plugin;
	
	public CommandChatWatcher(ChatWatcherPlugin plugin) {
		this.plugin = plugin;
		
		dataFolder = new File(plugin.getDataFolder(), "data");
		combinationFolder = new File(plugin.getDataFolder(), "combinations");
	}

	/**
	 * Always returns true, so Bukkit never falls back to printing the command's usage text, and
	 * unknown subcommands simply do nothing.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label,
			String[] args) {
		
		if (!sender.hasPermission(Permissions.use)) {
			sender.sendMessage(ChatColor.RED + "Insufficient permissions.");
			return true;
		}
		
		if (args.length < 1) {
			showHelp(sender);
			return true;
		}
		
		// Reload needs exactly one argument; with extras, as in "reload x", nothing runs, since
		// neither branch below matches it.
		if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
			subCommandReload(sender);
		}
		
		// Every argument after "combine" is taken as a file name without its .txt extension.
		if (args[0].equalsIgnoreCase("combine")) {
			subCommandCombine(sender, Arrays.asList(
					Arrays.copyOfRange(args, 1, args.length)));
		} else if (args[0].equalsIgnoreCase("help") || args[0].equals("?")) {
			showHelp(sender);	
		} 
			
		return true;
	}
	
	private void subCommandReload(CommandSender sender) {
		ConfigManager.loadConfig(plugin, sender);
	}
	
	private void subCommandCombine(CommandSender sender, List<String> names) {
		Set<File> uniqueFiles;

		// Duplicate names collapse in the set, and names with no matching file are dropped without
		// a message; for example, arguments p1 p2 p1 p9, with only p9 missing, give the two files
		// p1.txt and p2.txt.
		uniqueFiles = new HashSet<String>(names)
				.stream()
				.map(name -> new File(dataFolder, name + ".txt"))
				.filter(file -> file.exists())
				.collect(Collectors.toSet());

		if (uniqueFiles.size() < 1) {
			sender.sendMessage(ChatColor.RED + "No files given or found to combine.");
			return;
		} 
		
		sender.sendMessage(ChatColor.BLUE + "Files found: " + ChatColor.GREEN + 
				uniqueFiles
					.stream()
					.map(file -> file.getName())
					.collect(Collectors.joining(", ", "[", "]")));
	
		// The found list is sent before this check, so a user with a single match still sees which
		// name was found.
		if (uniqueFiles.size() < 2) {
			sender.sendMessage(ChatColor.RED + "Not enough files found or given to combine.");
			return;
		}
		
		Vector<Pair<Date, String>> lines = new Vector<Pair<Date,String>>();
		
		// A file that fails to read is reported and skipped, but lines already read from it stay
		// in the result.
		for (File file : uniqueFiles) {			
			try (BufferedReader in = new BufferedReader(new FileReader(file))) {
				String line;
				Pair<Date, String> parsedLine;
				while ((line = in.readLine()) != null) {
					// Lines that don't start with a parsable timestamp are dropped and never reach
					// the combined file.
					if ((parsedLine = dateParseLine(line)) != null) {
						lines.add(parsedLine);
					} 
				}
			} catch (FileNotFoundException e) {
				sender.sendMessage(ChatColor.RED + "Could not find the file: " + file.getPath());
				e.printStackTrace();
				continue;
			} catch (IOException e) {
				sender.sendMessage(ChatColor.RED + "Something went wrong check console.");
				e.printStackTrace();
				continue;
			}
		}

		// List sorting is stable, so lines with equal timestamps keep the order they were read in,
		// which follows the set's unspecified file order.
		lines.sort((line1, line2) -> 
			line1.getKey().compareTo(
					line2.getKey()
		));
		
		// Creates the folder on first use, so the existence probe and the writer below have a
		// directory.
		combinationFolder.mkdirs();
		int i;
		File toSave;
		// pick the first combination file name that is not taken yet
		for (i = 0; (toSave = new File(combinationFolder, 
				 "combination_" + i + ".txt")).exists(); i++);

		// FileWriter truncates, but the loop above chose a name that did not exist yet, so no
		// earlier combination is overwritten.
		try (BufferedWriter out = new BufferedWriter(new FileWriter(toSave))) {
			for (Pair<Date, String> line : lines) {
				out.write(line.getValue());
				out.newLine();
			}
		} catch (IOException e) {
			sender.sendMessage(ChatColor.RED + "Something went wrong check console.");
			e.printStackTrace();
			return;
		}
		
		sender.sendMessage(ChatColor.BLUE + "Proccess completed with success. "
				+ "Find the results in: " + ChatColor.GREEN + toSave.getPath());
	}

	private void showHelp(CommandSender sender) {
		sender.sendMessage(ChatColor.BLUE + "---===[Watcher]===---");
		sender.sendMessage(ChatColor.GRAY + "Whatever parameter is in [] is an optional parameter.");
		sender.sendMessage(ChatColor.GRAY + "Whatever parameter is in <> is a necessary parameter.");
		sender.sendMessage(ChatColor.GRAY + "Three dots (...) indicate that the given parameters "
				+ "can be as many as you want (that also makes them optional).");
		sender.sendMessage(ChatColor.BLUE + "/chatwatcher combine <filename1> <filename2> [filename3] ...");
		sender.sendMessage(ChatColor.GRAY + "   Combine 2 or more files togather to produce an easy readable file.");
		sender.sendMessage(ChatColor.GRAY + "   The ending file will be sorted by date.");
		sender.sendMessage(ChatColor.BLUE + "/chatwatcher help");
		sender.sendMessage(ChatColor.GRAY + "   Shows this very page.");
		sender.sendMessage(ChatColor.BLUE + "/chatwatcher reload");
		sender.sendMessage(ChatColor.GRAY + "   Reload the config.");
		sender.sendMessage(ChatColor.BLUE + "---------------------");
	}
	
	/**
	 * Pairs the parsed timestamp with the whole original line, or returns null when the start of
	 * the line doesn't parse with the configured date format.
	 */
	private Pair<Date, String> dateParseLine(String line) {
		try {
			return new Pair<Date, String>(ConfigManager.dateFormat.get().parse(line), line);
		} catch (ParseException e) {
			return null;
		}
	}
}
