// Stand-in for Bukkit's CommandSender: whoever types a command.
package org.bukkit.command;

public interface CommandSender
{
    boolean isOp();

    void sendMessage(String message);
}
