package tabcompleters;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

import plugin.ChatWatcherPlugin;

public class TabCompleteChatWatcher implements TabCompleter{
	
	private final File dataFolder;
	private final String permission;
	
	public TabCompleteChatWatcher(ChatWatcherPlugin plugin) {
		// The permission is read from the "chatwatcher" command entry in the plugin description.
		permission = (String) plugin.getDescription().getCommands().get("chatwatcher").get("permission");
		dataFolder = new File(plugin.getDataFolder(), "data");
	}
	
	@Override
	public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
		if (sender.hasPermission(permission)) {
			if (args.length == 1) {
				// The first argument completes to the subcommand names.
				return Arrays.asList("combine", "help", "reload");
			} else if (args.length > 1) {
				// Any later argument completes to the data folder's file names without their
				// extensions, and to none before the folder exists.
				return Arrays.asList(Objects.requireNonNullElse(dataFolder.listFiles(), new File[0]))
						.stream()
						.map(e -> e.getName())
						.map(this::removeExtension)
						.collect(Collectors.toList());
			}
			return null;
		} else {
			return null;
		}
	}
	
	private String removeExtension(String filename) {
		int indexOfSplitter = filename.lastIndexOf('.');
	    // An index of 0 or -1 means a leading dot or no dot, so the whole name is kept. For
	    // example, "log.2.txt" becomes "log.2".
	    if (indexOfSplitter <= 0) return filename;
	    return filename.substring(0, indexOfSplitter);
	}

}
