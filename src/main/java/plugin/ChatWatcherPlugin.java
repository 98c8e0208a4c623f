/*
 * On enable, loads the config, reporting to the console, then registers the chat listener and
 * binds the chatwatcher command to its executor and tab completer.
 */
package plugin;

import commands.CommandChatWatcher;

import org.bukkit.plugin.java.JavaPlugin;

import tabcompleters.TabCompleteChatWatcher;

import utils.ConfigManager;

public class ChatWatcherPlugin extends JavaPlugin {
	public void onEnable() {	
		ConfigManager.loadConfig(this, getServer().getConsoleSender());
		getServer().getPluginManager().registerEvents(new EventListener(this), this);
		getCommand("chatwatcher").setExecutor(new CommandChatWatcher(this));
		getCommand("chatwatcher").setTabCompleter(new TabCompleteChatWatcher(this));
	}
}
