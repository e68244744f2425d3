// Stand-in for WorldGuard's wrapped player: only its name.
package com.sk89q.worldguard;

public class LocalPlayer
{
	private final String name;

	public LocalPlayer(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}
}
