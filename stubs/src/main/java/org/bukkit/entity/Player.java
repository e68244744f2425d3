// Stand-in for a Bukkit player: a command sender in a world, with the permissions the server's setup gives it.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player extends CommandSender
{
	private final World world;
	private final Collection<String> permissions;

	public Player(String name, World world, Collection<String> permissions)
	{
		super(name);
		this.world = world;
		this.permissions = permissions;
	}

	public World getWorld()
	{
		return world;
	}

	public boolean hasPermission(String permission)
	{
		return permissions.contains(permission);
	}
}
