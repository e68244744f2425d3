// Stand-in for Vault's economy: balances by player name without regard to case, read from a YAML file and written
// back to it at each change; an unknown player has 0.
package net.milkbowl.vault.economy;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.configuration.file.FileConfiguration;

public class Economy
{
	private final File file;
	private final Map<String, Object> balances = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	public Economy(File file)
	{
		this.file = file;
		balances.putAll(FileConfiguration.read(file));
	}

	public double getBalance(String name)
	{
		return ((Number) balances.getOrDefault(name, 0)).doubleValue();
	}

	public void depositPlayer(String name, double amount)
	{
		balances.put(name, getBalance(name) + amount);
		FileConfiguration.write(file, balances);
	}

	public void withdrawPlayer(String name, double amount)
	{
		depositPlayer(name, -amount);
	}
}
