/*
 * Checks the Redeem plug-in end to end. Each test builds a Server over a temporary plug-ins folder
 * and seeds the redeem_test table through its own JDBC connection. It then dispatches typed
 * commands and compares inventories, Vault balances, table rows and captured output. setUp drops
 * the table, writes a config.yml naming it, and starts capturing the Minecraft logger and
 * System.out, all before any Server exists. tearDown disables the plug-in first, then undoes the
 * capture and drops the table again. Messages to senders reach the assertions only through the
 * captured System.out, and errors only through the recorded log records.
 */
package com.zalnebex.mc.Redeem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import net.milkbowl.vault.Vault;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Redeem on the stand-in server, against the machine's MariaDB (database test, table redeem_test).
public class RedeemTest
{
    /**
     * Ordered by the auto-increment key so rows come back in insertion order; query turns each
     * into player: item.
     */
    private static final String ROWS = "SELECT player, item FROM redeem_test ORDER BY idredeem";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Every record the Minecraft logger publishes during a test, so tests can assert on SEVERE
     * records or on message text.
     */
    private final List<LogRecord> logged = new ArrayList<>();
    /**
     * Only collects records; flush and close have nothing to release.
     */
    private final Handler handler = new Handler()
    {
        public void publish(LogRecord record)
        {
            logged.add(record);
        }

        public void flush()
        {
        }

        public void close()
        {
        }
    };
    /**
     * Player and the console both print through System.out, so this buffer holds every message a
     * sender received, in order.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * The real System.out, restored in tearDown.
     */
    private final PrintStream stdout = System.out;
    /**
     * The test's own connection for seeding and reading the table, separate from the one the
     * plug-in opens.
     */
    private Connection db;
    /**
     * Null until a test starts one; tearDown disables the plug-in only when it is set.
     */
    private Server server;

    @Before
    public void setUp() throws Exception
    {
        // Needs a MySQL-compatible server on localhost:3306 with a database test and user root
        // with an empty password, or every test fails here.
        db = DriverManager.getConnection("jdbc:mysql://localhost:3306/test?user=root&password=");
        // Starting without the table lets one test see that enabling creates it and another build
        // the old layout itself.
        db.createStatement().execute("DROP TABLE IF EXISTS redeem_test");
        // Named Redeem because Server gives each plug-in a data folder named after its plugin.yml
        // name inside the plug-ins folder.
        File data = folder.newFolder("Redeem");
        // Only Database and TableName are set, so every other key falls back to the plug-in's
        // bundled defaults.
        Files.writeString(new File(data, "config.yml").toPath(), "MySQL:\n  Connection:\n    Database: test\n    TableName: redeem_test\n");
        Logger.getLogger("Minecraft").addHandler(handler);
        // Autoflush makes each println land in the buffer at once.
        System.setOut(new PrintStream(out, true));
    }

    @After
    public void tearDown() throws Exception
    {
        if (server != null)
        {
            // Runs before the table is dropped, so the plug-in has released its connection by
            // then.
            server.getPluginManager().disablePlugin(plugin());
        }
        System.setOut(stdout);
        Logger.getLogger("Minecraft").removeHandler(handler);
        db.createStatement().execute("DROP TABLE IF EXISTS redeem_test");
        db.close();
    }

    @Test
    public void enablingWritesTheDefaultsCreatesTheTableAndDisablingCloses() throws Exception
    {
        File fresh = folder.newFolder("fresh");
        // A second, empty folder shows what enabling with no config.yml writes; the plug-in is
        // disabled at once, which closes its connection.
        new Server(fresh, true).getPluginManager().getPlugin("Redeem").setEnabled(false);
        String defaults = Files.readString(new File(fresh, "Redeem/config.yml").toPath());
        // The defaults include Host localhost and TableName redeem.
        assertTrue(defaults, defaults.contains("Host: localhost") && defaults.contains("TableName: redeem"));

        server = new Server(folder.getRoot(), true);
        assertTrue(plugin().isEnabled());
        assertTrue(db.getMetaData().getTables(null, null, "redeem_test", null).next());
        String config = Files.readString(new File(folder.getRoot(), "Redeem/config.yml").toPath());
        // Port 3306 was not in setUp's file, so saving copies defaults in while keeping the set
        // Database.
        assertTrue(config, config.contains("Database: test") && config.contains("Port: 3306"));
        // Reflection reaches the connection held by the plug-in's data field, to prove that
        // disabling closes that very connection.
        Field data = Redeem.class.getDeclaredField("data");
        Field connection = MySQLData.class.getDeclaredField("connection");
        data.setAccessible(true);
        connection.setAccessible(true);
        Connection used = (Connection) connection.get(data.get(plugin()));
        server.getPluginManager().disablePlugin(plugin());
        assertTrue(used.isClosed());
    }

    @Test
    public void withoutVaultItDisablesItselfWithNoErrorAndNoTable() throws Exception
    {
        // Without Vault no Economy provider is registered. The plug-in must disable itself without
        // throwing, since PluginManager logs a throw as SEVERE, and must make no table.
        server = new Server(folder.getRoot(), false);
        assertFalse(plugin().isEnabled());
        assertTrue(logged.stream().noneMatch(record -> record.getLevel() == Level.SEVERE));
        assertFalse(db.getMetaData().getTables(null, null, "redeem_test", null).next());
    }

    @Test
    public void redeemGrantsItemsAndMoneyOnce() throws Exception
    {
        server = new Server(folder.getRoot(), true);
        // Steve gets 100 stone with damage 2, a diamond with no amount given, and 50 money; Alex's
        // row must stay untouched.
        insert("Steve", "stone:2 100", "diamond", "money 50");
        insert("Alex", "stone 5");
        server.dispatch("Steve redeem");
        server.dispatch("Steve redeem");
        // 100 stone at a stack size of 64 fill one slot with 64 and a second with 36; a diamond
        // without an amount counts as 1, and the second redeem adds nothing.
        assertEquals("STONE:2 64, STONE:2 36, DIAMOND:0 1", inventory("Steve"));
        // Read through the Vault object itself, since Economy has no getBalance.
        assertEquals(50.0, ((Vault) server.getPluginManager().getPlugin("Vault")).getBalance("Steve"), 0);
        assertEquals(Arrays.asList("Alex: stone 5"), query(ROWS));
        assertTrue(out.toString(), out.toString().contains("[Steve] You received 100 STONE") && out.toString().contains("New balance : 50.00"));
    }

    @Test
    public void aFullInventoryKeepsTheRestInTheRow() throws Exception
    {
        server = new Server(folder.getRoot(), true);
        // 35 full stacks of dirt leave one of the 36 slots free.
        for (int i = 0; i < 35; i++)
        {
            server.getPlayer("Steve").getInventory().addItem(new ItemStack(Material.DIRT, 64));
        }
        // Ender pearls stack to 16, so only 16 of the 80 fit in the free slot and 64 remain.
        insert("Steve", "ender_pearl:3 80");
        server.dispatch("Steve redeem");
        assertTrue(inventory("Steve").endsWith("DIRT:0 64, ENDER_PEARL:3 16"));
        // The part that did not fit is written back into the same row, damage kept.
        assertEquals(Arrays.asList("Steve: ender_pearl:3 64"), query(ROWS));
        assertTrue(out.toString().contains("There is 64 ENDER_PEARL that do not fit"));
    }

    @Test
    public void rowsThatCannotBeGrantedStayAndLaterRowsAreGranted() throws Exception
    {
        server = new Server(folder.getRoot(), true);
        // Every row but diamond 2 is meant to fail: an unknown item, a damage or amount that is
        // not a number, or a negative money amount.
        insert("Steve", "gold:x", "nothing 5", "stone:x 2", "stone many", "money -5", "diamond 2");
        insert("Nobody", "money 5");
        server.dispatch("Steve redeem");
        // A player with no economy account: one that never joined.
        plugin().onCommand(new Player("Nobody"), new Command("redeem"), "redeem", new String[0]);
        assertEquals("DIAMOND:0 2", inventory("Steve"));
        // Failed rows stay, in order, and Nobody's money row survives because Nobody never got an
        // account.
        assertEquals(Arrays.asList("Steve: gold:x", "Steve: nothing 5", "Steve: stone:x 2", "Steve: stone many", "Steve: money -5", "Nobody: money 5"), query(ROWS));
    }

    @Test
    public void withoutTheDatabaseRedeemAndConvertReportAnError() throws Exception
    {
        // Replaces setUp's file, so with Port 1 the connection fails and Database and TableName
        // come from the defaults.
        Files.writeString(new File(folder.getRoot(), "Redeem/config.yml").toPath(), "MySQL:\n  Connection:\n    Port: 1\n");
        server = new Server(folder.getRoot(), true);
        server.dispatch("Steve redeem");
        server.dispatch("console redeem convert");
        assertTrue(out.toString().contains("[Steve] A big fat error"));
        // A failed redeem tells the player, while a failed convert is logged with Unable to update
        // tables!.
        assertTrue(logged.stream().anyMatch(record -> record.getMessage().contains("Unable to update tables!")));
    }

    @Test
    public void convertMovesTheOldLayoutIntoRowsOnce() throws Exception
    {
        // The old layout has one column per player, each row holding at most one item per player,
        // with NULL for none.
        db.createStatement().execute("CREATE TABLE redeem_test (idredeem INT NOT NULL AUTO_INCREMENT PRIMARY KEY, Steve VARCHAR(45), Alex VARCHAR(45))");
        db.createStatement().execute("INSERT INTO redeem_test (Steve, Alex) VALUES ('stone 10', 'bread 2'), (NULL, 'diamond'), ('gold_ingot 3', NULL)");
        server = new Server(folder.getRoot(), true);
        // Expected order: all of Steve's items first, then Alex's, each in its old row order.
        List<String> converted = Arrays.asList("Steve: stone 10", "Steve: gold_ingot 3", "Alex: bread 2", "Alex: diamond");
        // After conversion only the key, player and item columns remain; the player columns are
        // gone.
        List<String> columns = Arrays.asList("idredeem: int(11)", "player: varchar(45)", "item: varchar(45)");
        server.dispatch("console redeem convert");
        assertEquals(converted, query(ROWS));
        assertEquals(columns, query("SHOW COLUMNS FROM redeem_test"));

        // A second convert on the new layout fails and is logged, but changes neither rows nor
        // columns.
        server.dispatch("console redeem convert");
        assertTrue(logged.stream().anyMatch(record -> record.getMessage().contains("Unable to update tables!")));
        assertEquals(converted, query(ROWS));
        assertEquals(columns, query("SHOW COLUMNS FROM redeem_test"));

        // Converted rows are redeemed like any others.
        server.dispatch("Steve redeem");
        assertEquals("STONE:0 10, GOLD_INGOT:0 3", inventory("Steve"));
    }

    @Test
    public void theConsoleGetsTheUsageAndAPlayersConvertRedeems() throws Exception
    {
        server = new Server(folder.getRoot(), true);
        insert("Steve", "diamond");
        server.dispatch("console redeem");
        // The console cannot redeem and is shown the usage instead.
        assertTrue(out.toString().contains("/redeem [convert]"));
        // Player is never an operator, so convert from a player acts as a plain redeem.
        server.dispatch("Steve redeem convert");
        assertEquals("DIAMOND:0 1", inventory("Steve"));
        assertEquals(Arrays.asList(), query(ROWS));
    }

    private Redeem plugin()
    {
        return (Redeem) server.getPluginManager().getPlugin("Redeem");
    }

    private void insert(String player, String... items) throws SQLException
    {
        // Reused for each item, giving the player one row per item.
        PreparedStatement insert = db.prepareStatement("INSERT INTO redeem_test (player, item) VALUES (?, ?)");
        for (String item : items)
        {
            insert.setString(1, player);
            insert.setString(2, item);
            insert.execute();
        }
    }

    /**
     * Reads only the first two columns, so it serves the row query and SHOW COLUMNS, whose first
     * two are the name and type.
     */
    private List<String> query(String sql) throws SQLException
    {
        List<String> rows = new ArrayList<>();
        ResultSet rs = db.createStatement().executeQuery(sql);
        while (rs.next())
        {
            rows.add(rs.getString(1) + ": " + rs.getString(2));
        }
        return rows;
    }

    private String inventory(String player)
    {
        // Non-empty slots in slot order as TYPE:damage amount, joined by commas, e.g. STONE:2 64,
        // STONE:2 36.
        return Arrays.stream(server.getPlayer(player).getInventory().getContents()).filter(Objects::nonNull)
                .map(stack -> stack.getType() + ":" + stack.getDurability() + " " + stack.getAmount()).collect(Collectors.joining(", "));
    }
}
