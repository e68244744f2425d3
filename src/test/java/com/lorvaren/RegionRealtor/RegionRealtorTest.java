package com.lorvaren.RegionRealtor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in in the stand-in server, on a copy of the example server folder stubs/server. */
public class RegionRealtorTest
{
	/**
	 * JUnit gives each test a new empty folder, so no test sees another test's saved listings,
	 * regions or balances.
	 */
	@TempDir
	File dir;
	Server server;
	RegionRealtor plugin;

	@BeforeEach
	void copyServerFolder() throws Exception
	{
		Path from = Path.of("stubs/server");
		try (Stream<Path> files = Files.walk(from))
		{
			// Files.walk lists a folder before its contents, so each folder is created (as an
			// empty copy) before its files are copied into it; the first path is stubs/server
			// itself, which maps onto the empty temp folder. The cast lets the for-each read the
			// stream, which the try closes.
			for (Path file : (Iterable<Path>) files::iterator)
				Files.copy(file, dir.toPath().resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
		}
		startServer();
	}

	private void startServer() throws Exception
	{
		// Building a server also points the static Bukkit access at it, and any later server takes
		// that over.
		server = new Server(dir);
		// load registers the plug-in and calls its onEnable before returning it.
		plugin = (RegionRealtor) server.load(new File("target/classes"));
	}

	private String run(String line)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// Senders print each message to standard output as "name: message", so replies are caught
		// by swapping System.out for the length of one line; the finally block restores it even
		// when the command throws.
		System.setOut(new PrintStream(out, true));
		try
		{
			server.run(line);
		}
		finally
		{
			System.setOut(stdout);
		}
		return out.toString();
	}

	/** The region as WorldGuard saved it. */
	private ProtectedRegion region(String id)
	{
		// A new manager reads the file afresh, so this sees only what the plug-in has saved, not
		// its in-memory regions.
		return new RegionManager(new File(dir, "plugins/WorldGuard/world.yml")).getRegion(id);
	}

	/** The balance as Vault saved it. */
	private double balance(String player)
	{
		return new Economy(new File(dir, "balances.yml")).getBalance(player);
	}

	private Path path(String file)
	{
		return dir.toPath().resolve(file);
	}

	@Test
	void consoleIsRefused()
	{
		assertEquals("console: RegionRealtor Commands cannot be run from the console.\n", run("console rr help"));
	}

	@Test
	void helpShowsTheSevenUsageLines()
	{
		String help = run("bob rr help");
		assertEquals(7, help.lines().count());
		assertTrue(help.contains("/rr add {region} {sale|rent} {cost} {town}") && help.contains("/rr owner {owner}"));
	}

	@Test
	void enableWithoutVaultDisablesThePlugin() throws Exception
	{
		// A second server on the same folder, with Vault removed before the plug-in loads; the
		// Economy service stays registered.
		server = new Server(dir);
		server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("Vault"));
		server.load(new File("target/classes"));
		// load registers the plug-in before calling onEnable, so a null lookup shows that onEnable
		// took it off again.
		assertNull(server.getPluginManager().getPlugin("RegionRealtor"));
	}

	@Test
	void restartKeepsListingsAndRentMonth() throws Exception
	{
		run("alice rr add Shop sale 50");
		// Stopping calls onDisable, which is expected to write each listing as one row: region id
		// in lower case, type, price, town (*none*) when none is given, owner, an empty tenant,
		// and world.
		server.stop();
		assertEquals("shop,sale,50,*none*,alice,,world\n", Files.readString(path("plugins/RegionRealtor/database.txt")));
		Files.writeString(path("plugins/RegionRealtor/database.txt"), "myshop,sale,50,*none*,alice,,world\nshop,sale,50,*none*,alice,,world\n");
		Files.writeString(path("plugins/RegionRealtor/config.yml"), "rent:\n  Month: 7\n");
		// A new server and plug-in instance read back the edited files.
		startServer();
		assertEquals(7, plugin.rentMonth);
		// The month set by hand must survive enabling with the file text unchanged.
		assertEquals("rent:\n  Month: 7\n", Files.readString(path("plugins/RegionRealtor/config.yml")));
		// Both rows come back, in file order.
		assertEquals(List.of("myshop,sale,50,*none*,alice,,world", "shop,sale,50,*none*,alice,,world"), plugin.realtorData.getValues());
	}

	@Test
	void addListsARegion()
	{
		assertTrue(run("alice rr add shop sale 50 Flat").contains("Property has been been added"));
		assertTrue(run("alice rr add flat rent 20").contains("Property has been been added"));
		// The town is kept in lower case (Flat becomes flat) and falls back to *none*; the owner
		// and world come from the sender.
		assertEquals(List.of("shop,sale,50,flat,alice,,world", "flat,rent,20,*none*,alice,,world"), plugin.realtorData.getValues());
	}

	@Test
	void addRefusesBadListings()
	{
		run("alice rr add shop sale 50");
		// Each refusal below leaves only the single listing added above, as the final count
		// checks.
		assertTrue(run("alice rr add flat sale abc").contains("Not a valid price"));
		assertTrue(run("alice rr add flat sale 5 a,b").contains("Not a valid town name"));
		// SHOP clashes with shop, so the already-listed check ignores case.
		assertTrue(run("alice rr add SHOP rent 5").contains("This property is already listed"));
		assertTrue(run("alice rr add park sale 5").contains("You are not the owner of the property"));
		// bob is expected to lack the sale and rent permissions that alice has, so each type gets
		// its own refusal.
		assertTrue(run("bob rr add park sale 5").contains("You aren't allowed to sell property"));
		assertTrue(run("bob rr add park rent 5").contains("You aren't allowed to rent property"));
		assertTrue(run("alice rr add flat lease 5").contains("You must choose sale or rent"));
		// nowhere is not among the world's saved regions.
		assertTrue(run("alice rr add nowhere sale 5").contains("Not a valid property name"));
		assertEquals(1, plugin.realtorData.getValues().size());
	}

	@Test
	void removeUnlistsARegion()
	{
		run("alice rr add shop sale 50");
		assertTrue(run("alice rr remove shop").contains("Property listing removed"));
		assertTrue(plugin.realtorData.getValues().isEmpty());
		assertTrue(run("alice rr remove shop").contains("That property is not listed"));
	}

	@Test
	void buyMakesTheBuyerOwnerAndPaysTheSeller()
	{
		run("alice rr add shop sale 50");
		assertTrue(run("bob rr buy shop").contains("Property purchased"));
		assertTrue(plugin.realtorData.getValues().isEmpty());
		// A purchase removes the listing and leaves bob as the only owner. For the 50 paid, the
		// test expects bob to go from 500 to 450 and alice from 100 to 150.
		assertEquals(Set.of("bob"), region("shop").getOwners().players);
		assertEquals(450, balance("bob"));
		assertEquals(150, balance("alice"));
	}

	@Test
	void rentMakesTheTenantAMemberAndPaysTheLandlord()
	{
		run("alice rr add flat rent 20 market");
		assertTrue(run("bob rr rent flat").contains("Property rented"));
		// Renting keeps the row, with type rented and bob as tenant, and adds bob as a member. The
		// 20 moves from bob (500 to 480) to alice (100 to 120).
		assertEquals(List.of("flat,rented,20,market,alice,bob,world,world"), plugin.realtorData.getValues());
		assertEquals(Set.of("bob"), region("flat").getMembers().players);
		assertEquals(480, balance("bob"));
		assertEquals(120, balance("alice"));
	}

	@Test
	void buyAndRentRefuseShortMoneyAndTheOtherType()
	{
		run("alice rr add shop sale 1000");
		run("alice rr add flat rent 1000");
		// 1000 is more than bob's 500, so neither deal goes through; the type checks follow, and
		// nothing changes.
		assertTrue(run("bob rr buy shop").contains("You don't have enough money"));
		assertTrue(run("bob rr rent flat").contains("You don't have enough money"));
		assertTrue(run("bob rr rent shop").contains("That property is not for rent"));
		assertTrue(run("bob rr buy flat").contains("That property is not for sale"));
		assertEquals(500, balance("bob"));
		assertEquals(Set.of("alice"), region("shop").getOwners().players);
		assertEquals(2, plugin.realtorData.getValues().size());
	}

	@Test
	void listShowsThePlayersWorldAllOrOfOneType()
	{
		run("alice rr add shop sale 50");
		run("alice rr add flat rent 20");
		run("carol rr add fort sale 10");
		String all = run("bob rr list");
		// Listings show as "id (town) type $price : owner (tenant)", and only those in the
		// viewer's world: carol's fort stays out of bob's list, and carol's world has no rent
		// listing.
		assertTrue(all.contains("shop (*none*) sale $50 : alice ()") && all.contains("flat (*none*) rent $20") && !all.contains("fort"));
		String sale = run("bob rr list sale");
		assertTrue(sale.contains("shop") && !sale.contains("flat"));
		assertTrue(run("carol rr list rent").contains("No property listed"));
	}

	@Test
	void townShowsThatTownsListings()
	{
		run("alice rr add shop sale 50 market");
		run("alice rr add flat rent 20 harbour");
		// Market finds the town stored as market, so the match ignores case.
		String market = run("alice rr town Market");
		assertTrue(market.contains("shop (market) sale $50") && !market.contains("flat"));
		assertTrue(run("alice rr town nowhere").contains("No property listed for that town"));
		// bob lacks the town permission.
		assertTrue(run("bob rr town market").contains("You aren't allowed to use the town command"));
	}

	@Test
	void ownerShowsListingsOfThatOwner()
	{
		run("alice rr add flat rent 20");
		run("bob rr rent flat");
		// Alice matches the owner alice, and the tenant shows in parentheses; bob, only a tenant,
		// owns nothing.
		assertTrue(run("alice rr owner Alice").contains("flat (*none*) rented $20 : alice (bob)"));
		assertTrue(run("alice rr owner bob").contains("No property listed for that owner"));
	}

	@Test
	void rentCollectionChargesTheTenantThenEvictsWhoCannotPay()
	{
		run("alice rr add flat rent 200");
		run("bob rr rent flat");
		// Called directly instead of ticking the scheduler. After renting, bob has 500 - 200 = 300
		// and alice 300; the first collection takes another 200, leaving bob with 100 and alice
		// with 500.
		plugin.rentUpdater();
		assertEquals(100, balance("bob"));
		assertEquals(500, balance("alice"));
		assertEquals(Set.of("bob"), region("flat").getMembers().players);
		// bob's 100 cannot cover 200, so he is evicted: the listing goes, he leaves the members,
		// and he keeps his 100.
		plugin.rentUpdater();
		assertTrue(plugin.realtorData.getValues().isEmpty());
		assertTrue(region("flat").getMembers().players.isEmpty());
		assertEquals(100, balance("bob"));
	}
}
