// Stand-in for WorldGuard's region manager of one world: regions by id without regard to case, each with its owners
// and members, read from a YAML file and saved back to it.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldguard.protection.databases.ProtectionDatabaseException;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.io.File;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.configuration.file.FileConfiguration;

public class RegionManager
{
	private final File file;
	private final Map<String, ProtectedRegion> regions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	@SuppressWarnings("unchecked")
	public RegionManager(File file)
	{
		this.file = file;
		FileConfiguration.read(file).forEach((id, value) ->
		{
			Map<String, Collection<String>> domains = (Map<String, Collection<String>>) value;
			ProtectedRegion region = new ProtectedRegion();
			region.getOwners().players.addAll(domains.getOrDefault("owners", List.of()));
			region.getMembers().players.addAll(domains.getOrDefault("members", List.of()));
			regions.put(id, region);
		});
	}

	public boolean hasRegion(String id)
	{
		return regions.containsKey(id);
	}

	public ProtectedRegion getRegion(String id)
	{
		return regions.get(id);
	}

	public void save() throws ProtectionDatabaseException
	{
		Map<String, Object> data = new TreeMap<>();
		// Only owners and members are written here; WorldGuard also saves each region's shape,
		// priority and flags.
		regions.forEach((id, region) -> data.put(id, new TreeMap<>(Map.of("owners", new ArrayList<>(region.getOwners().players),
				"members", new ArrayList<>(region.getMembers().players)))));
		try
		{
			FileConfiguration.write(file, data);
		}
		catch (UncheckedIOException e)
		{
			throw new ProtectionDatabaseException(e);
		}
	}
}
