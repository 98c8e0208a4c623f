/*
 * Stand-in for the Minecraft server that hosts Bukkit plug-ins: it loads one plug-in, enables it and
 * then takes lines as a console, where players chat and type commands.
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
import java.util.Map;
import java.util.Set;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class ConsoleServer implements Server {
	private final PrintStream out;
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, ConsolePlayer> players = new HashMap<>();
	private final JavaPlugin plugin;
	private final ConsoleCommandSender console = new ConsoleCommandSender() {
		public void sendMessage(String message) {
			out.println(ChatColor.stripColor(message));
		}

		public boolean hasPermission(String name) {
			return true;
		}
	};

	/**
	 * Loads the plug-in from a jar or a class folder that holds its plugin.yml, with the data
	 * folder plugins/<name> under the server folder, and enables it.
	 */
	public ConsoleServer(File pluginFile, File serverFolder, PrintStream out) throws Exception {
		this.out = out;
		ClassLoader loader = new URLClassLoader(new URL[] { pluginFile.toURI().toURL() },
				getClass().getClassLoader());
		PluginDescriptionFile description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new PluginDescriptionFile(in);
		}
		plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(this, description, new File(serverFolder, "plugins/" + description.getName()));
		plugin.onEnable();
	}

	public ConsoleCommandSender getConsoleSender() {
		return console;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	/**
	 * Handles one console line: "chat <player> <text>", "perm <player> <node>",
	 * "tab <player> <command line>", "stop", or else a console command. Returns false on stop.
	 */
	public boolean handle(String line) throws ReflectiveOperationException {
		String[] words = line.split(" ", 3);
		if (line.equals("stop")) {
			return false;
		} else if (words.length == 3 && words[0].equals("chat")) {
			chat(player(words[1]), words[2]);
		} else if (words.length == 3 && words[0].equals("perm")) {
			player(words[1]).permissions.add(words[2].toLowerCase());
		} else if (words.length == 3 && words[0].equals("tab")) {
			String[] args = words[2].split(" ", -1);
			PluginCommand command = plugin.getCommand(args[0]);
			out.println(command == null ? null
					: command.tabComplete(player(words[1]), args[0], Arrays.copyOfRange(args, 1, args.length)));
		} else {
			dispatch(console, line);
		}
		return true;
	}

	private void chat(Player player, String text) throws ReflectiveOperationException {
		if (text.startsWith("/")) {
			pluginManager.callEvent(new PlayerCommandPreprocessEvent(player, text));
			dispatch(player, text.substring(1));
		} else {
			pluginManager.callEvent(new AsyncPlayerChatEvent(player, text));
		}
	}

	private void dispatch(CommandSender sender, String commandLine) {
		String[] args = commandLine.split(" ");
		PluginCommand command = plugin.getCommand(args[0]);
		if (command == null) {
			sender.sendMessage("Unknown command.");
		} else {
			command.execute(sender, args[0], Arrays.copyOfRange(args, 1, args.length));
		}
	}

	private ConsolePlayer player(String name) {
		return players.computeIfAbsent(name, ConsolePlayer::new);
	}

	private class ConsolePlayer implements Player {
		private final String name;
		private final Set<String> permissions = new HashSet<>();

		ConsolePlayer(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void sendMessage(String message) {
			out.println("[" + name + "] " + ChatColor.stripColor(message));
		}

		/**
		 * Permission names are compared ignoring case.
		 */
		public boolean hasPermission(String name) {
			return permissions.contains(name.toLowerCase());
		}
	}

	/**
	 * Arguments: the plug-in jar, then the server folder (default "server").
	 */
	public static void main(String[] args) throws Exception {
		ConsoleServer server = new ConsoleServer(new File(args[0]),
				new File(args.length > 1 ? args[1] : "server"), System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			try {
				if (!server.handle(line)) {
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
