// Stand-in for Bukkit's chat colours: the one the plug-in uses.
package org.bukkit;

public enum ChatColor
{
	YELLOW;

	public String toString()
	{
		return "\u00A7e";
	}
}
