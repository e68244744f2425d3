// Stand-in for Bukkit's scheduler: repeating tasks on a clock of ticks that the stand-in server advances.
package org.bukkit.scheduler;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler
{
	private long clock;
	private final Map<Runnable, long[]> tasks = new LinkedHashMap<>(); // task -> {next tick, period}

	public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period)
	{
		tasks.put(task, new long[] { clock + delay, period });
		return tasks.size();
	}

	public void tick(long ticks)
	{
		for (long i = 0; i < ticks; i++)
		{
			clock++;
			tasks.forEach((task, time) ->
			{
				if (time[0] == clock)
				{
					time[0] += time[1];
					task.run();
				}
			});
		}
	}
}
