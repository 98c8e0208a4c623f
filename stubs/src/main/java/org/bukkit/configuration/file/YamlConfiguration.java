// Stand-in for the Bukkit server API: a YAML file's top-level keys, read with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

public class YamlConfiguration {
	private final Map<?, ?> values;

	private YamlConfiguration(Map<?, ?> values) {
		this.values = values;
	}

	/**
	 * Never throws: a missing file, or one that is not a YAML map, gives an empty configuration.
	 */
	public static YamlConfiguration loadConfiguration(File file) {
		try (Reader in = Files.newBufferedReader(file.toPath())) {
			Object loaded = new Yaml().load(in);
			if (loaded instanceof Map) {
				return new YamlConfiguration((Map<?, ?>) loaded);
			}
		} catch (IOException | YAMLException e) {
		}
		return new YamlConfiguration(Map.of());
	}

	/**
	 * The value as YAML typed it, or def when the key is missing or empty.
	 */
	public Object get(String path, Object def) {
		Object value = values.get(path);
		return value == null ? def : value;
	}

	/**
	 * Each item as a string. Empty when the key is missing or not a list.
	 */
	public List<String> getStringList(String path) {
		List<String> list = new ArrayList<>();
		if (get(path, null) instanceof List<?> items) {
			for (Object item : items) {
				if (item != null) {
					list.add(item.toString());
				}
			}
		}
		return list;
	}

	/**
	 * 0 when the key is missing or not a number.
	 */
	public int getInt(String path) {
		return get(path, null) instanceof Number number ? number.intValue() : 0;
	}
}
