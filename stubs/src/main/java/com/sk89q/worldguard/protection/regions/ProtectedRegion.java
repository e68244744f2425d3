// Stand-in for a WorldGuard region: its owners and members, no shape or flags.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.domains.DefaultDomain;

public class ProtectedRegion
{
	private DefaultDomain owners = new DefaultDomain();
	private DefaultDomain members = new DefaultDomain();

	public boolean isOwner(LocalPlayer player)
	{
		// Checks names only; WorldGuard's isOwner also counts owner groups and the owners of
		// parent regions.
		return owners.players.contains(player.getName());
	}

	public DefaultDomain getOwners()
	{
		return owners;
	}

	public void setOwners(DefaultDomain owners)
	{
		this.owners = owners;
	}

	public DefaultDomain getMembers()
	{
		return members;
	}

	public void setMembers(DefaultDomain members)
	{
		this.members = members;
	}
}
