// Stand-in for the Bukkit API, which no reachable registry serves: the console or a command block runs a command,
// as it was typed; the server runs it unless a listener cancels it.
package org.bukkit.event.server;

import org.bukkit.command.CommandSender;

public class ServerCommandEvent {

    private final CommandSender sender;
    private final String command;
    private boolean cancelled;

    public ServerCommandEvent(CommandSender sender, String command) {
        this.sender = sender;
        this.command = command;
    }

    public CommandSender getSender() {
        return sender;
    }

    public String getCommand() {
        return command;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
