/*
 * Keeps the property listings as an in-memory list of comma-separated, lowercased records and
 * mirrors it to a text file, one record per line. load fills the list at startup and save rewrites
 * the whole file, so edits in between exist only in memory. Lookups treat the region name as the
 * record prefix, and the list methods filter by town, owner, type and the world in field 6.
 * rentCollector charges each tenant through Vault and drops the tenancy and WorldGuard membership
 * of any who cannot pay.
 */
package com.lorvaren.RegionRealtor;

import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.databases.ProtectionDatabaseException;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.logging.Logger;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;

public class RegionRealtorData {
	
    private File storageFile;
    /**
     * Records in insertion order; field 6 of each is the world name every listing command filters
     * on.
     */
    private ArrayList <String> values;
    
        /**
         * Construct a new data store
         *			
         * @param file the file to store the information in. It will be created if missing.
         */
        public RegionRealtorData(File file) 
        {
            // Records are not read here; the caller must call load afterwards to fill the list.
            storageFile = file;
            this.values = new ArrayList<String>();
            if (!storageFile.exists()) 
            {
                try
                {
                    storageFile.createNewFile();
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
               // The file is stored as formated String. These are stored to the storageFile upon closing of the server and load back into the datastructure upon start
            }
            
        }
        /**
         * Load the datastructure from storage.
         */
        public void load()
        {
            try
            {
                DataInputStream ds = new DataInputStream( new FileInputStream( storageFile ) );
                BufferedReader br = new BufferedReader( new InputStreamReader( ds ) );
                String value;
                // Blank lines and exact duplicate lines are skipped; lines that differ only in
                // case are both kept.
                while ((value = br.readLine()) != null)
                {
                   //Strip the input if it has a dupilcated key (shouldn't)
                    if ( !value.isEmpty() && !this.values.contains( value ) )
                    		this.values.add( value );
                }
                
                br.close();
                ds.close();
            }
            catch ( Exception e )
            {
                // Any read error is printed and leaves whatever was read before it in the list.
                e.printStackTrace();
            }

        }

        /**
         * Save the current datastructure to the storage
         */
        public void save()
        {
            try 
            {
                // FileWriter truncates the file, so afterwards it holds exactly the current list.
                FileWriter fstream = new FileWriter( storageFile );
                BufferedWriter out = new BufferedWriter( fstream );
                for (String value: this.values)
                {
                    out.write( value );
                    out.newLine();  //Create a new line (LF)
                }

                out.close();
                fstream.close();
            }
            catch ( IOException e ) 
            {
               e.printStackTrace();
            }
        }

        /**
         * Check if a text appears anywhere inside the datastructure.
         *
         * @param value text to search for
         */
        public boolean contains(String value) 
        {
        	boolean found = false;
        	// Tests the text against the joined string form of the whole list rather than against
        	// each record separately.
        	if ( this.values.toString().contains(value ) ) 
    		{
        		found = true;
        	}
        	return( found );
        }
        /**
         * Add a property record to the storage unless its region is already listed
         * @param value comma separated property record
         */
        public void add( String value )
        {
        	// Records are stored lowercased, which the lowercase comparisons in getProperty and
        	// showOwnerList rely on.
        	value = value.toLowerCase();
        	int indexPos = value.indexOf(",");
        	String regionName = value.substring(0, indexPos);
        	// A second record for a region that is already listed is silently dropped.
        	if ( getProperty(regionName) == null )
                this.values.add( value );
        }
        /**
         * delete a property record from the storage
         * @param value
         */
        public void remove( String value )
        {
        	this.values.remove(value);
        }
        
        public ArrayList<String> getValues()
        {
        	return(this.values);
        }
        
        public String getProperty( String region )
        {
        	 // Appending the comma makes the prefix match whole names: looking up plot1 does not
        	 // return a record starting plot10,. The first match wins.
        	 region = region.toLowerCase() + ",";
        	 for (String property: this.values)
        	 {
        		if (property.startsWith(region) )
        			return(property);
        	 }
        	 return(null); 
        }
        
        public void showTownList(CommandSender sender, String town, String world)
        {
        	// Wrapping the town in commas matches it as a whole field, so town a does not match a
        	// record with town abc.
        	town = "," + town.toLowerCase() + ",";
        	boolean found = false;
       	 	for (String property: this.values)
        	 {
        		if (property.contains(town) )
        		{
        			String [] info = property.split(",", 0);
        			if (info[6].equalsIgnoreCase(world)) //Right World
        			{
        				sender.sendMessage( ChatColor.YELLOW +info[0]+" ("+info[3]+") "+ info[1]+ " $"+ info[2]+" : "+ info[4] + " ("+ info[5] +")");
        				found = true;
        			}
        		}
        	 }
        	if (!found)
        		sender.sendMessage(ChatColor.YELLOW + "No property listed for that town");
        }
        
       public void showOwnerList(CommandSender sender, String owner, String world)
       {
       	owner = owner.toLowerCase();
       	boolean found = false;
	       for (String property: this.values)
	        {
	       		// The owner is compared exactly against field 4, which add stored lowercased.
	       		if (property.split(",", 0)[4].equals(owner) )
	       		{
	       			String [] info = property.split(",", 0);
	       			if (info[6].equalsIgnoreCase(world)) //Right World
	       			{
	       				sender.sendMessage( ChatColor.YELLOW +info[0]+" ("+info[3]+") "+ info[1]+ " $"+ info[2]+" : "+ info[4] + " ("+ info[5] +")");
	       				found = true;
	       			}
	       		}
	        }
       	if (!found)
       		sender.sendMessage(ChatColor.YELLOW + "No property listed for that owner");
       }

        public void showList(CommandSender sender, String type, String world)
        {
        	boolean found = false;
        	String [] info;
        	// The list command passes the literal empty string when no type is given, and that
        	// same reference is what this test selects.
        	if (type == "") // Display All
        	{
        		for (String property: this.values)
        		{
        			 info = property.split(",", 0);
        			 if (info[6].equalsIgnoreCase(world)) //Right World
        			 {
        				sender.sendMessage( ChatColor.YELLOW +info[0]+" ("+info[3]+") "+ info[1]+ " $"+ info[2]+" : "+ info[4] + " ("+ info[5] +")");
        				found = true;
        			 }
        		}	
        		
        	}
        	else
        	{
        		// The surrounding commas keep the types apart: ,rent, does not match a record
        		// containing ,rented,.
        		type = "," + type.toLowerCase() + ",";
            	for (String property: this.values)
       		 	{
            		if (property.contains(type) )
            		{
            			info = property.split(",", 0);
            			if (info[6].equalsIgnoreCase(world)) //Right World
            			{
            				sender.sendMessage( ChatColor.YELLOW +info[0]+" ("+info[3]+") "+ info[1]+ " $"+ info[2]+" : "+ info[4] + " ("+ info[5] +")");
            				found = true;
            			}
            		}
        		}
        	}
        	
        	if (!found)
        		sender.sendMessage(ChatColor.YELLOW + "No property listed");
        }
        
        public void rentCollector() 
        { 
        	Logger log = Logger.getLogger("Minecraft");
        	WorldGuardPlugin worldGuard = null;
        	Economy econ = null;
        	// The economy and WorldGuard are looked up fresh here rather than taken from the
        	// plugin instance.
        	RegisteredServiceProvider<Economy> rsp = Bukkit.getServer().getServicesManager().getRegistration(Economy.class);
        	if (rsp != null)
        		econ = rsp.getProvider();
        	PluginManager pm = Bukkit.getServer().getPluginManager();
	        if (pm.getPlugin("WorldGuard") != null) {
	        	 worldGuard = (WorldGuardPlugin)Bukkit.getServer().getPluginManager().getPlugin("WorldGuard");
	        }
	        double balance, cost;
	        RegionManager regionManager = null;
	        
          // Iterate over a copy because unpaid rentals are removed from the list
          for (String property: new ArrayList<String>(this.values))
          {
        	  // Only rented records are charged; sale and rent listings are skipped.
        	  if ( property.contains(",rented,") )
        	  {
        		  String [] info = property.split(",", 0);
        		  // The tenant is field 5 and the landlord field 4; the landlord is paid only when
        		  // the tenant's balance covers the whole price.
        		  balance = econ.getBalance(info[5]);
        		  cost = Double.parseDouble(info[2]);
        		  if (balance >= cost)
        		  {
        			  econ.depositPlayer(info[4], cost);
        			  econ.withdrawPlayer(info[5], cost);
        		  }
        		  else
        		  {
        			  // An unpaid tenancy is removed from the store outright rather than returned
        			  // to the rent listing, and the tenant loses membership of the region in the
        			  // record's world.
        			  remove(property);
        			  regionManager = worldGuard.getRegionManager(Bukkit.getWorld(info[6]));
        			  DefaultDomain members = regionManager.getRegion(info[0]).getMembers();
					  members.removePlayer(info[5]);
					  regionManager.getRegion(info[0]).setMembers(members);
				      try {
				    	  regionManager.save();
					  } catch (ProtectionDatabaseException e) {
							log.info("[RegionRealtor] WorldGuard Error [" + e + "] during Region File Save");
					  }
        		  }
        	 }
          }
       }
}
