/*
 * Runs a player-driven property market on top of WorldGuard regions and a Vault economy. The /rr
 * command lists regions for sale or rent, transfers ownership on purchase and adds tenants as
 * region members on rental. Listings live in a RegionRealtorData store that is loaded on enable
 * and saved on disable, as comma-separated records of region, type, price, town, owner, tenant and
 * world. An hourly scheduled task triggers monthly rent collection through that store. The month
 * last charged is kept in the config so that a restart within the same month does not charge
 * again.
 */
package com.lorvaren.RegionRealtor;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.databases.ProtectionDatabaseException;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.io.File;
import java.util.Date;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class RegionRealtor extends JavaPlugin {
	Logger log = Logger.getLogger("Minecraft");
	/**
	 * Looked up again on every /rr command other than help, so it stays null until the first such
	 * command runs.
	 */
	public WorldGuardPlugin worldGuard;
	public Economy econ = null; 
	public RegionRealtorData realtorData;
	/**
	 * Zero-based month (as returned by Date.getMonth) of the last rent collection, persisted under
	 * rent.Month.
	 */
	public int rentMonth = 0;
	
	
	public void onEnable()
	{	
		// Reads the stored month, defaulting to 0, and writes it straight back so the key exists
		// in config.yml even on first run.
		rentMonth = getConfig().getInt("rent.Month", rentMonth);
		getConfig().set("rent.Month", rentMonth);
		saveConfig();
		
		// Without an economy provider the plugin disables itself before the store or the task
		// exist, which is why onDisable checks realtorData for null.
		if (!setupEconomy() ) {
            log.info("Disabled due to no Vault dependency found!");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
		String pluginFolder = getDataFolder().getAbsolutePath();
		(new File(pluginFolder)).mkdirs();
		
		// database.txt in the plugin folder holds one listing record per line; the folder is
		// created just above so the store's constructor can create the file there.
		realtorData = new RegionRealtorData(new File(pluginFolder + File.separator + "database.txt"));
		realtorData.load();
		
	    // Runs every 72000 ticks (one hour at the nominal 20 ticks per second), first after one
	    // hour. Rent is collected only on the first day of a month and once per month: on the 1st
	    // with month index 3 and rentMonth 2, the task stores 3 and collects, and later hourly
	    // runs that day see 3 and skip.
	    getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
			public void run() {
	            Date currentDate = new Date();
	            if (currentDate.getDate()==1)
				{
	            	int currentMonth = currentDate.getMonth();
					if (rentMonth != currentMonth)
					{
						rentMonth = currentMonth;
						// The month is saved before collecting, so if collection fails partway it
						// is not retried until the next month.
						getConfig().set("rent.Month", currentMonth);
						saveConfig();
						rentUpdater();
					}
				}
	        }
	      } , 72000L, 72000L);
  
		log.info("[RegionRealtor] has been enabled.");
	}
	
	public void onDisable()
	{
		// Listings changed by commands or by rent collection reach database.txt only through this
		// call.
		saveConfig();
		if (realtorData != null)
			realtorData.save();
		log.info("[RegionRealtor] has been disabled.");
	}
	
	public boolean onCommand(CommandSender sender, Command cmd,
			String commandLabel, String[] args) 
	{
		// Players only: every subcommand needs the sender's world, name or permissions.
		Player player = null;
		if (sender instanceof Player)
			player = (Player)sender;
		else
		{
			sender.sendMessage("RegionRealtor Commands cannot be run from the console.");
			return true;
		}
		
	// With no arguments or an unknown subcommand the method falls through to return false.
	if (cmd.getName().equalsIgnoreCase("rr") && args.length >= 1)
		{
			if (args[0].equalsIgnoreCase("help"))
			{
				sender.sendMessage(ChatColor.YELLOW + "/rr add {region} {sale|rent} {cost} {town}");
				sender.sendMessage(ChatColor.YELLOW + "/rr remove {region}");
				sender.sendMessage(ChatColor.YELLOW + "/rr buy {region}");
				sender.sendMessage(ChatColor.YELLOW + "/rr rent {region}");
	            sender.sendMessage(ChatColor.YELLOW + "/rr list {sale|rent|rented}");
	            sender.sendMessage(ChatColor.YELLOW + "/rr town {town}");
	            sender.sendMessage(ChatColor.YELLOW + "/rr owner {owner}");
	            return true;
			}
			// All region lookups, listing records and list output are scoped to the world the
			// player is standing in.
			World world = player.getWorld();

	        PluginManager pm = Bukkit.getServer().getPluginManager();
	        // worldGuard is refreshed on each command; if WorldGuard is not loaded it keeps its
	        // previous value.
	        if (pm.getPlugin("WorldGuard") != null) {
	        	 worldGuard = (WorldGuardPlugin)Bukkit.getServer().getPluginManager().getPlugin("WorldGuard");
	        }
	        RegionManager regionManager = worldGuard.getRegionManager(world);

			if (args[0].equalsIgnoreCase("add"))
			{
				// Needs region, type and price; the town is optional and defaults to *none*.
				if (args.length > 3)
				{
					if (regionManager.hasRegion(args[1]))
					{
						// Sale listings need the realtor permission and rent listings need the
						// landlord permission; any other type word falls through to the messages
						// below.
						if (  (player.hasPermission("regionrealtor.realtor") && args[2].equalsIgnoreCase("sale"))
								|| (player.hasPermission("regionrealtor.landlord") && args[2].equalsIgnoreCase("rent")) )
						{
							LocalPlayer localPlayer = worldGuard.wrapPlayer(player);
							// Only a WorldGuard owner of the region, or a holder of superowner,
							// may list it.
							if ( regionManager.getRegion(args[1]).isOwner(localPlayer) ||  player.hasPermission("regionrealtor.superowner") )
							{
								String town = "*none*";
								if (args.length > 4) //Check if there is a town on the end of the line
									town = args[4];
								// Commas are refused in the town because the record is
								// comma-separated and a comma would shift every later field.
								if (!isValidPrice(args[3]))
									sender.sendMessage(ChatColor.YELLOW + "Not a valid price");
								else if (town.contains(","))
									sender.sendMessage(ChatColor.YELLOW + "Not a valid town name");
								else if ( realtorData.getProperty(args[1]) != null )
										sender.sendMessage(ChatColor.YELLOW + "This property is already listed");
								else
								{
									// Tenant slot is left empty. Example: alice running /rr add
									// plot1 sale 100 market in world gives
									// plot1,sale,100,market,alice,,world, which add then
									// lowercases.
									String theRegion = args[1]+","+args[2]+","+args[3]+","+town+","+sender.getName()+",," + world.getName();
									realtorData.add(theRegion);
									sender.sendMessage(ChatColor.YELLOW + "Property has been been added");
								}
							}
							else
								sender.sendMessage(ChatColor.YELLOW + "You are not the owner of the property");
						}
						else if (args[2].equalsIgnoreCase("sale"))
						{
							sender.sendMessage(ChatColor.YELLOW + "You aren't allowed to sell property");
						}
						else if (args[2].equalsIgnoreCase("rent"))
						{
							sender.sendMessage(ChatColor.YELLOW + "You aren't allowed to rent property");
						}
						else
						{
							sender.sendMessage(ChatColor.YELLOW + "You must choose sale or rent");
						}
					} //have region
					else
					{
						sender.sendMessage(ChatColor.YELLOW + "Not a valid property name");
					}
				}
				else
				{
					sender.sendMessage(ChatColor.YELLOW + "Use:  /rr add {property} {sale|rent} {price} {town}");
				}	
				return true;
			} //Add
			else if (args[0].equalsIgnoreCase("remove"))
			{
				if (args.length == 2)
				{
					if (regionManager.hasRegion(args[1]))
					{
						if (player.hasPermission("regionrealtor.realtor") ||  player.hasPermission("regionrealtor.landlord"))
						{
							LocalPlayer localPlayer = worldGuard.wrapPlayer(player);
							if  (regionManager.getRegion(args[1]).isOwner(localPlayer) || player.hasPermission("regionrealtor.superowner"))
							{
								String property = realtorData.getProperty(args[1]);
								if (property != null)
								{
									// remove needs the exact stored record string, so the record
									// found by region name is passed rather than args[1].
									realtorData.remove(property);
								    sender.sendMessage(ChatColor.YELLOW + "Property listing removed");
								}
								else
									sender.sendMessage(ChatColor.YELLOW + "That property is not listed");
							}
							else
								sender.sendMessage(ChatColor.YELLOW + "You are not the owner of the property");
						}
						else
							sender.sendMessage(ChatColor.YELLOW + "You aren't allowed to remove property from the list");
					} //has region
					else
					{
						sender.sendMessage(ChatColor.YELLOW + "Not a valid property name");
					}
				}
				else
					sender.sendMessage(ChatColor.YELLOW + "Use:  /rr remove {property}");
				return true;
			} //remove
			else if (args[0].equalsIgnoreCase("buy"))
			{
				if (args.length == 2)
				{
					if (regionManager.hasRegion(args[1]))
					{
						if (player.hasPermission("regionrealtor.buyer"))
						{
							String property = realtorData.getProperty(args[1]);
							if (property != null)
							{
								// Fields: 0 region, 1 type, 2 price, 3 town, 4 lister, 5 tenant
								// (empty until rented), 6 world; the empty middle field survives
								// the split.
								String [] info = property.split(",", 0);
								if (info[1].equalsIgnoreCase("sale"))
								{
									String playerName = player.getName();
									double balance = econ.getBalance(playerName);
									double cost = Double.parseDouble(info[2]);
										
										
									// The buyer's balance must cover the full stored price; the
									// lister in field 4 is paid and the buyer charged the same
									// amount.
									if (balance >= cost)
									{
										econ.depositPlayer(info[4], cost);
										econ.withdrawPlayer(playerName, cost);
									    // The listing is dropped, then ownership passes from the
									    // lister to the buyer; any other owners of the region
									    // remain.
									    realtorData.remove(property);
									    DefaultDomain owners = regionManager.getRegion(info[0]).getOwners();
									    owners.removePlayer(info[4]);
									    owners.addPlayer(playerName);
									    regionManager.getRegion(info[0]).setOwners(owners);
									    try {
											// Persists the WorldGuard change; a failed save is
											// only logged, and the money and listing changes
											// already made stay in place.
											regionManager.save();
										} catch (ProtectionDatabaseException e) {
											log.info("[RegionRealtor] WorldGuard Error [" + e + "] during Region File Save");
										}
									    sender.sendMessage(ChatColor.YELLOW + "Property purchased");
									}	
									else
									{
										sender.sendMessage(ChatColor.YELLOW + "You don't have enough money");
									}
								}
								else
									sender.sendMessage(ChatColor.YELLOW + "That property is not for sale");	
								
							}
							else
								sender.sendMessage(ChatColor.YELLOW + "That property is not for sale");
						}
						else
							sender.sendMessage(ChatColor.YELLOW + "You aren't allowed to buy property");
					} //has region
					else
					{
						sender.sendMessage(ChatColor.YELLOW + "Not a valid property name");
					}
					
				} 
				else
					sender.sendMessage(ChatColor.YELLOW + "Use:  /rr buy {property}");
				return true;
			} //Buy
			else if (args[0].equalsIgnoreCase("rent"))
			{
				if (args.length == 2)
				{
					if (regionManager.hasRegion(args[1]))
					{
						if (player.hasPermission("regionrealtor.tenant"))
						{
							String property = realtorData.getProperty(args[1]);
							if (property != null)
							{
								String [] info = property.split(",", 0);
								if (info[1].equalsIgnoreCase("rent"))
								{
									String playerName = player.getName().toLowerCase();
									double balance = econ.getBalance(playerName);
									double cost = Double.parseDouble(info[2]);
										
										
									if (balance >= cost)
									{
										econ.depositPlayer(info[4], cost);
										econ.withdrawPlayer(playerName, cost);
									    // The listing is replaced by a rented record carrying the
									    // tenant in field 5, which rentCollector charges each
									    // month; the region stays in the store until a tenant
									    // fails to pay.
									    realtorData.remove(property);
									    property = info[0]+ ",rented," + info[2]+","+info[3]+","+info[4]+","+ playerName + "," + info[6] + "," + world.getName();
									    realtorData.add(property);
									    // The tenant becomes a region member, not an owner, so
									    // rentCollector can later take the membership away again.
									    DefaultDomain members = regionManager.getRegion(info[0]).getMembers();
									    members.addPlayer(playerName);
									    regionManager.getRegion(info[0]).setMembers(members);
									    try {
											regionManager.save();
										} catch (ProtectionDatabaseException e) {
											log.info("[RegionRealtor] WorldGuard Error [" + e + "] during Region File Save");
										}
									    sender.sendMessage(ChatColor.YELLOW + "Property rented");
									}	
									else
									{
										sender.sendMessage(ChatColor.YELLOW + "You don't have enough money");
									}
								}
								else
									sender.sendMessage(ChatColor.YELLOW + "That property is not for rent");	
								
							}
							else
								sender.sendMessage(ChatColor.YELLOW + "That property is not for rent");
						}
						else
							sender.sendMessage(ChatColor.YELLOW + "You aren't allowed to rent property");
					} //has region
					else
					{
						sender.sendMessage(ChatColor.YELLOW + "Not a valid property name");
					}
					
				}
				else
					sender.sendMessage(ChatColor.YELLOW + "Use:  /rr rent {property}");
				return true;
			}//End Rent
			else if (args[0].equalsIgnoreCase("list"))
			{
				if (player.hasPermission("regionrealtor.uselist"))
				{
					// An empty type makes showList print every record in this world; sale, rent or
					// rented filter by that field.
					String type = "";
					if (args.length == 2)
						type = args[1];
					realtorData.showList(sender, type, world.getName());
				}
				else
					sender.sendMessage(ChatColor.YELLOW + "You aren't allowed to use the list command");
				return true;
			} // List
			else if (args[0].equalsIgnoreCase("town"))
			{
				if (args.length == 2)
				{
					if (player.hasPermission("regionrealtor.usetown"))
						realtorData.showTownList(sender, args[1], world.getName());
					else
						sender.sendMessage(ChatColor.YELLOW + "You aren't allowed to use the town command");
				}
				else
					sender.sendMessage(ChatColor.YELLOW + "Use:  /rr town {town}");
				return true;
			} //town
			
			else if (args[0].equalsIgnoreCase("owner"))
			{
				if (args.length == 2)
				{
					if (player.hasPermission("regionrealtor.useowner"))
						realtorData.showOwnerList(sender, args[1], world.getName());
					else
						sender.sendMessage(ChatColor.YELLOW + "You aren't allowed to use the owner command");
				}
				else
					sender.sendMessage(ChatColor.YELLOW + "Use:  /rr owner {owner}");
				return true;
			} //owner
		
		} //RR
		// Returning false lets Bukkit send the command's usage message to the player.
		return false;
	}
	
	
	/**
	 * Accepts any finite, non-negative decimal: 100 and 0 pass, -5 fails the sign test, NaN and
	 * 1e400 (which parses to Infinity) fail the finiteness tests, and abc throws and returns
	 * false.
	 */
	private boolean isValidPrice(String price) {
		try {
			double value = Double.parseDouble(price);
			return value >= 0 && !Double.isNaN(value) && !Double.isInfinite(value);
		} catch (NumberFormatException e) {
			return false;
		}
	}
	
	/**
	 * Succeeds only when the Vault plugin is loaded and some plugin has registered an Economy
	 * service; the provider is kept in econ for every payment made by commands.
	 */
	private boolean setupEconomy() {
		if (getServer().getPluginManager().getPlugin("Vault") == null)
			return false;
		

		RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
		if (rsp == null)
			return false;
		
		econ = rsp.getProvider();
		if (econ != null)
			return true;

		return false;
	}
	
	/**
	 * Called by the hourly task at most once per month; the store finds the economy and WorldGuard
	 * itself.
	 */
	public void rentUpdater() 
	{
		realtorData.rentCollector();
	}
	
}
