// Stand-in for WorldGuard's domain: a set of player names without regard to case.
package com.sk89q.worldguard.domains;

import java.util.Collection;
import java.util.TreeSet;

public class DefaultDomain
{
	public final Collection<String> players = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

	public void addPlayer(String name)
	{
		players.add(name);
	}

	public void removePlayer(String name)
	{
		players.remove(name);
	}
}
