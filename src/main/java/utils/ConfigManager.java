/*
 * Loads config.yml from the plugin's data folder into a shared static YamlConfiguration and
 * reports each step to the given sender. A file that fails validation is renamed aside under a
 * random unused name, and the plugin's default config takes its place. A missing file is replaced
 * by the default the same way. getConfig returns null until loadConfig has run.
 */
package utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigManager {
	
	private static YamlConfiguration config;
	private static File configFile;
	
	// SimpleDateFormat is not thread-safe and chat events come on their own threads, so each thread
	// has its own.
	public static ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("[dd/MM/yyyy HH:mm:ss]"));
	
	public static void loadConfig(JavaPlugin plugin, CommandSender sender) {
		sender.sendMessage("Loading config...");
		configFile = new File(plugin.getDataFolder(), "config.yml");
		if (configFile.exists()) {
			sender.sendMessage("Config file found. Loading from file...");
			config = loadConfigFromFile(configFile);
			if (config == null) {
				sender.sendMessage("config.yml was corrupted.");
				sender.sendMessage("Saving old config...");
				File toSave;
				// New 16-character names are drawn until one is free, so an earlier broken config
				// is never overwritten.
				do {
					toSave = new File(plugin.getDataFolder(), "broken_config_" + RandomString.nextString() + ".yml");
				} while (toSave.exists());
				
				configFile.renameTo(toSave);
				
				sender.sendMessage("Old config saved to: " + toSave.getPath());
				sender.sendMessage("Creating new default config...");
				plugin.saveDefaultConfig();
				// The same path now holds the default copy, because the broken file was renamed
				// away first.
				config = YamlConfiguration.loadConfiguration(configFile);
			}
		} else {
			sender.sendMessage("Config not found.");
			sender.sendMessage("Creating new default config...");
			plugin.saveDefaultConfig();
			config = YamlConfiguration.loadConfiguration(configFile);
		}
		sender.sendMessage("Config loaded.");
	}

	private static YamlConfiguration loadConfigFromFile(File configFile) {
		YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
		if (validConfig(config)) {
			ConfigManager.config = config;
			return config;
		}
		return null;
	}
	
	/**
	 * A config passes only when loggingTime holds an Integer and both exception keys hold lists; a
	 * missing key fails, because the default given is null.
	 */
	private static boolean validConfig(YamlConfiguration config) {
		if (!(config.get("loggingTime", null) instanceof Integer)) {
			return false;
		}
		if (!(config.get("playerExceptions", null) instanceof List<?>)) {
			return false;
		}
		if (!(config.get("commandExceptions", null) instanceof List<?>)) {
			return false;
		}
		return true;
	}
	
	public static YamlConfiguration getConfig() {
		return config;
	}
}
