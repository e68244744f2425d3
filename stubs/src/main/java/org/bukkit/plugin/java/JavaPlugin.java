// Stand-in for Bukkit's Java plugin: its server, data folder and config.yml, and the calls a plugin overrides.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Unlike Bukkit, whose plugin loader sets them, server and data folder come from init, called
 * before onEnable.
 */
public class JavaPlugin
{
	private Server server;
	private File dataFolder;
	private FileConfiguration config;

	public void init(Server server, File dataFolder)
	{
		this.server = server;
		this.dataFolder = dataFolder;
	}

	public Server getServer()
	{
		return server;
	}

	public File getDataFolder()
	{
		return dataFolder;
	}

	public FileConfiguration getConfig()
	{
		if (config == null)
			config = new FileConfiguration(new File(dataFolder, "config.yml"));
		return config;
	}

	public void saveConfig()
	{
		getConfig().save();
	}

	public void onEnable()
	{
	}

	public void onDisable()
	{
	}

	public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
	{
		return false;
	}
}
