// Stand-in for the Bukkit server, the host that loads the plug-in: its players and worlds come from players.yml in
// the server folder; it registers the WorldGuard and Vault stand-ins, loads the plug-in from its jar or classes folder
// through plugin.yml, and runs the lines "<player> <command> [args...]" typed on standard input.
package org.bukkit;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server
{
	final Map<String, World> worlds = new HashMap<>(); // by lower-case name
	private final Map<String, CommandSender> senders = new HashMap<>();
	private final PluginManager pluginManager = new PluginManager();
	private final ServicesManager servicesManager = new ServicesManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final File folder;
	private JavaPlugin plugin;
	private Map<String, Map<String, Object>> commands;

	@SuppressWarnings("unchecked")
	public Server(File folder)
	{
		this.folder = folder;
		Bukkit.server = this;
		senders.put("console", new CommandSender("console"));
		FileConfiguration.read(new File(folder, "players.yml")).forEach((name, setup) ->
		{
			Map<String, Object> player = (Map<String, Object>) setup;
			World world = worlds.computeIfAbsent(((String) player.get("world")).toLowerCase(), World::new);
			senders.put(name.toLowerCase(), new Player(name, world, (Collection<String>) player.get("permissions")));
		});
		register("WorldGuard", new WorldGuardPlugin());
		register("Vault", new JavaPlugin());
		servicesManager.register(Economy.class, new Economy(new File(folder, "balances.yml")));
	}

	private void register(String name, JavaPlugin plugin)
	{
		plugin.init(this, new File(folder, "plugins" + File.separator + name));
		pluginManager.plugins.put(name, plugin);
	}

	/** Loads and enables the plug-in in a jar or classes folder, as its plugin.yml describes it. */
	@SuppressWarnings("unchecked")
	public JavaPlugin load(File jar) throws Exception
	{
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, Server.class.getClassLoader());
		Map<String, Object> description = new Yaml().load(loader.findResource("plugin.yml").openStream());
		plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
		commands = (Map<String, Map<String, Object>>) description.get("commands");
		register((String) description.get("name"), plugin);
		plugin.onEnable();
		return plugin;
	}

	/** Runs one line: "<player> <command> [args...]", or "console tick N" to advance the clock by N ticks. */
	public void run(String line)
	{
		String[] words = line.trim().split("\\s+");
		CommandSender sender = senders.get(words[0].toLowerCase());
		if (sender == null || words.length < 2)
			System.out.println("Unknown player or no command: " + line);
		else if (words[0].equalsIgnoreCase("console") && words[1].equals("tick"))
			scheduler.tick(Long.parseLong(words[2]));
		else if (commands.containsKey(words[1]) && pluginManager.plugins.containsValue(plugin))
		{
			if (!plugin.onCommand(sender, new Command(words[1]), words[1], Arrays.copyOfRange(words, 2, words.length)))
				sender.sendMessage((String) commands.get(words[1]).get("usage"));
		}
		else
			sender.sendMessage("Unknown command");
	}

	public void stop()
	{
		if (pluginManager.plugins.containsValue(plugin))
			plugin.onDisable();
	}

	public PluginManager getPluginManager()
	{
		return pluginManager;
	}

	public ServicesManager getServicesManager()
	{
		return servicesManager;
	}

	public BukkitScheduler getScheduler()
	{
		return scheduler;
	}

	/** java -jar stubs.jar {plug-in jar} {server folder}, then lines on standard input until "console stop". */
	public static void main(String[] args) throws Exception
	{
		Server server = new Server(new File(args[1]));
		server.load(new File(args[0]));
		Scanner in = new Scanner(System.in);
		for (String line; in.hasNextLine() && !(line = in.nextLine()).trim().equalsIgnoreCase("console stop"); )
			if (!line.isBlank())
				server.run(line);
		server.stop();
	}
}
