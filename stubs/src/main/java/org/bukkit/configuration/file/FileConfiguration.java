// Stand-in for Bukkit's YAML configuration: dotted paths as nested sections of a YAML file, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration
{
	private final File file;
	private final Map<String, Object> root;

	public FileConfiguration(File file)
	{
		this.file = file;
		this.root = read(file);
	}

	public int getInt(String path, int def)
	{
		String[] keys = path.split("\\.");
		Map<String, Object> section = section(keys, false);
		Object value = section == null ? null : section.get(keys[keys.length - 1]);
		return value instanceof Number ? ((Number) value).intValue() : def;
	}

	public void set(String path, Object value)
	{
		String[] keys = path.split("\\.");
		// A null value is kept here as a null entry; Bukkit's set removes the key instead.
		section(keys, true).put(keys[keys.length - 1], value);
	}

	public void save()
	{
		write(file, root);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> section(String[] keys, boolean create)
	{
		Map<String, Object> section = root;
		for (int i = 0; i < keys.length - 1 && section != null; i++)
			section = (Map<String, Object>) (create ? section.computeIfAbsent(keys[i], k -> new LinkedHashMap<>()) : section.get(keys[i]));
		return section;
	}

	/** Reads a YAML file of a map, empty when the file is missing. */
	public static Map<String, Object> read(File file)
	{
		if (!file.exists())
			return new LinkedHashMap<>();
		try (Reader in = new FileReader(file))
		{
			Map<String, Object> map = new Yaml().load(in);
			return map == null ? new LinkedHashMap<>() : map;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public static void write(File file, Object data)
	{
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		file.getParentFile().mkdirs();
		try (Writer out = new FileWriter(file))
		{
			new Yaml(options).dump(data, out);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}
}
