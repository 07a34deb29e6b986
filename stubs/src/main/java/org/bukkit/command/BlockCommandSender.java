// Stand-in for the Bukkit API, which no reachable registry serves: a command block.
package org.bukkit.command;

public class BlockCommandSender extends CommandSender {

    public BlockCommandSender() {
        super("[block] ");
    }
}
