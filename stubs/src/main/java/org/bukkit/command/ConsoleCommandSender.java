// Stand-in for the Bukkit API, which no reachable registry serves: the server console, which prints messages as they are.
package org.bukkit.command;

public class ConsoleCommandSender extends CommandSender {

    public ConsoleCommandSender() {
        super("");
    }
}
