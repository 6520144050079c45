/*
 * Keeps a JDBC connection to a MySQL table of pending rewards, where each row pairs a player name
 * with an item string. The constructor stores the settings and connects at once, creating the
 * table if it is absent. redeem and convert reconnect when the connection is null or closed.
 * redeem passes each of a player's rows to Redeem.GrantItems and then deletes or rewrites the row
 * based on the leftover count. convert reshapes a table that holds one column per player into the
 * player/item row layout, and close releases the JDBC resources.
 */
package com.zalnebex.mc.Redeem;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.entity.Player;

public class MySQLData 
{

    /**
     * The connection is shared by redeem and convert; statement is created in connect and reused
     * by convert for its queries.
     */
    private Connection connection = null;
    private Statement statement = null;
    private ResultSet resultSet = null;
    private String host;
    private int port;
    private String database;
    private String username;
    private String password;
    private String tableName;
    
    public MySQLData(String host, int port, String database, String username, String password, String tableName)
    {
        this.host = host;
        this.port = port;
        this.database = database;
        this.username = username;
        this.password = password;
        this.tableName = tableName;
        // Because connect only logs its failures, the object is still built when the database is
        // unreachable, and redeem or convert retry the connection later.
        connect();
    }

    public void connect() {
        try {

            // Loads the MySQL driver class so DriverManager can find a driver for the jdbc:mysql
            // URL.
            Class.forName("com.mysql.jdbc.Driver").newInstance();
            connection = DriverManager.getConnection("jdbc:mysql://"+host+":"+port+"/"+database+"?"
                            + "user="+username+"&password="+password);
            // A scroll-insensitive statement lets convert call last() and beforeFirst() to count
            // result rows before reading them.
            statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            //Create the table if necessary.
            String query = "CREATE TABLE IF NOT EXISTS "+tableName+"(idredeem INT NOT NULL AUTO_INCREMENT ,player VARCHAR(45) NOT NULL ,item VARCHAR(45) NOT NULL ,PRIMARY KEY (`idredeem`))";
            statement.execute(query);
        } catch (Exception e) {
            MessageHandler.showError("[MySQL] Unable to establish a connection to MySQL database!");
            System.out.println(e);
        }

    }

    /**
     * Called from onDisable; it closes resources in reverse order of creation and ignores errors
     * so plugin shutdown goes on.
     */
    void close() {
        try {
            if (resultSet != null) {
                resultSet.close();
            }
            if (statement != null) {
                statement.close();
            }
            if (connection != null) {
                connection.close();
            }

        } catch (Exception e) { }
    }

    public void redeem(Player pl) {
        String player = pl.getName();
        String query = "SELECT idredeem,item FROM "+tableName+" WHERE player=?";
        try
        {
            //Check for connection
            if(connection == null || connection.isClosed())
            {
                connect();
                // connect swallows its own errors, so this check turns a failed reconnect into an
                // SQLException that reaches the player message below.
                if(connection == null) throw new SQLException("No connection to MySQL");
            }
            //Move on
            PreparedStatement ps = connection.prepareStatement(query, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            ps.setString(1, player);
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                String kit = rs.getString(2);
                if(kit != null)
                {
                    int count = 1;//Backwards compatibility
                    // Item strings have the form "name amount": "diamond 70" gives count 70, and
                    // "wool:14 5" gives kit "wool:14" with count 5, whose colon part GrantItems
                    // reads as a damage value.
                    String[] parts = kit.split(" ");
                    if(parts.length > 1)
                    {
                        try
                        {
                            count = Integer.parseInt(parts[1]);
                        }
                        catch(NumberFormatException e)
                        {
                            MessageHandler.showError(parts[1]+" is not a valid number!");
                            pl.sendMessage("Invalid amount, nag the admin to check server console!");
                            // Skipping leaves the row with the bad amount in the table unchanged.
                            continue;
                        }
                    }
                    kit = parts[0];//Get the actual item name from remaining data
                    int ret = Redeem.GrantItems(pl,kit,count);
                    // A result of -1 means the item or damage value was invalid, so the row stays
                    // for an admin to fix.
                    if(ret == -1)
                    {
                        MessageHandler.showError("Granting items to the player failed!");
                    }
                    else if(ret == 0)
                    {//No overflow, delete from table
                        rs.deleteRow();
                    }
                    else
                    {//Put the overflow in the database for later redemption
                        // For example, "diamond 70" with room for only 40 returns 30, and the row
                        // becomes "diamond 30".
                        rs.updateString("item", kit+" "+ret);
                        rs.updateRow();
                    }
                }
            }
            ps.close();//Closes rs too
        }catch(SQLException e){
            // An SQLException ends the loop, so rows handled before it keep their deletes or
            // updates.
            pl.sendMessage("A big fat error occured. Nag the admin to check server console!");
            MessageHandler.showError("[MySQL] Unable to retrieve player's purchases!");
            MessageHandler.showInfo(e.getMessage());
        }
    }


    /**
     * Treats every column other than idredeem, player and item as a player name whose non-null
     * values are that player's items. It copies them into new player and item columns and then
     * drops the old columns.
     */
    public void convert() {
        try
        {
            //Check for connection
            if(connection == null || connection.isClosed())
            {
                connect();
                if(connection == null) throw new SQLException("No connection to MySQL");
            }
            //Move on
            String query = "SHOW COLUMNS FROM `"+database+"`.`"+tableName+"`";
            ResultSet rs = statement.executeQuery(query);
            int i=0;
            rs.last();//Move to the last row
            // For columns idredeem, alice and bob, last() lands on row 3, so columnCount is 3.
            int columnCount = rs.getRow();//What row number are we at?
            rs.beforeFirst();
            String[] columns = new String[columnCount];
            String[][] rows = new String[columnCount][];
            while(rs.next())
            {
                columns[i] = rs.getString(1);
                i++;
            }
            //We have a list of all columns, populate rows array
            for(i=0;(columnCount-1)>=i;i++)
            {
                // Skipping these names leaves their entries in rows null.
                if(columns[i].equalsIgnoreCase("idredeem")||columns[i].equalsIgnoreCase("player")||
                columns[i].equalsIgnoreCase("item"))
                {
                    continue;
                }
                query = "SELECT "+columns[i]+" FROM "+tableName;
                // Running a new query on the shared statement closes rs, which has already been
                // fully read into columns.
                ResultSet values = statement.executeQuery(query);
                values.last();//Move to the last row
                int size = values.getRow();//What row number are we at?
                // One extra slot holds the column name at index 0. For example, a column alice
                // with three rows, one of them null, gives {"alice", "a", "b", null}, with
                // non-null values packed from index 1.
                size++;
                values.beforeFirst();
                rows[i] = new String[size];
                rows[i][0] = columns[i];//Will help add player name
                int e = 1;
                while(values.next())
                {
                    String item = values.getString(1);
                    if(item != null)
                    {
                        rows[i][e] = item;
                        e++;
                    }
                }
            }
            //We have the rows array, alter table with new columns and add in all of column's data
            query = "ALTER TABLE "+database+"."+tableName+" ADD COLUMN `player` VARCHAR(45) NOT NULL ,ADD COLUMN `item` VARCHAR(45) NOT NULL";
            // The new columns are added only after every old column has been read, so the reads
            // above see the original layout.
            statement.execute(query);
            for(i=1;i<columnCount;i++)//Start at 1, 0 is idredeem
            {
                // Values are packed from index 1, so the first null marks the end of that column's
                // items.
                for(int e=1;e < rows[i].length && rows[i][e] != null;e++)//Never do this at home, kids
                {
                    // Each stored value becomes its own row, with the old column name used as the
                    // player.
                    query = "INSERT INTO `"+database+"`.`"+tableName+"` (player, item) VALUES ('"+rows[i][0]+"', '"+rows[i][e]+"')";
                    statement.execute(query);
                }
                //Delete column in the origional table when done
                query = "ALTER TABLE "+tableName+" DROP COLUMN "+rows[i][0]+"";
                statement.execute(query);
                //Sometimes, the array will spit out a blank player row. TODO:Find a way to stop this craziness
                query = "DELETE FROM "+database+"."+tableName+" WHERE player = ''";
                statement.execute(query);
            }
            MessageHandler.showInfo("Table converted succesfully");
        }catch(SQLException e){
            MessageHandler.showError("Unable to update tables!");
            MessageHandler.showInfo(e.getMessage());
        }
    }

}
