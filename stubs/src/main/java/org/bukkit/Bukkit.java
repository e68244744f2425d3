// Stand-in for Bukkit's static access to the running server and its worlds.
package org.bukkit;

public class Bukkit
{
	static Server server;

	public static Server getServer()
	{
		return server;
	}

	public static World getWorld(String name)
	{
		return server.worlds.get(name.toLowerCase());
	}
}
