// Stand-in for the WorldGuard plugin: one region manager per world, its regions kept in {world}.yml of the data folder.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class WorldGuardPlugin extends JavaPlugin
{
	private final Map<World, RegionManager> managers = new HashMap<>();

	public RegionManager getRegionManager(World world)
	{
		return managers.computeIfAbsent(world, w -> new RegionManager(new File(getDataFolder(), w.getName() + ".yml")));
	}

	public LocalPlayer wrapPlayer(Player player)
	{
		return new LocalPlayer(player.getName());
	}
}
