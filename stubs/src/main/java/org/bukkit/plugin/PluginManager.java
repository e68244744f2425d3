// Stand-in for Bukkit's plugin manager: the enabled plugins by name.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager
{
	public final Map<String, JavaPlugin> plugins = new HashMap<>();

	public JavaPlugin getPlugin(String name)
	{
		return plugins.get(name);
	}

	public void disablePlugin(JavaPlugin plugin)
	{
		plugins.values().remove(plugin);
	}
}
