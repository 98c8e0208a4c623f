/*
 * Permission node names: use gates the command, bypass skips logging.
 */
package plugin;

public class Permissions {
	public static final String bypass = "ChatWatcher.bypass";
	public static final String use = "ChatWatcher.use";
}
