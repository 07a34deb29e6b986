// Stand-in for the Bukkit API, which no reachable registry serves: whoever runs a command.
// Messages print one a line on the server's output, behind the sender's prefix.
package org.bukkit.command;

public abstract class CommandSender {

    private final String prefix;

    protected CommandSender(String prefix) {
        this.prefix = prefix;
    }

    public void sendMessage(String message) {
        System.out.println(prefix + message);
    }

    // The console and command blocks hold every permission.
    public boolean hasPermission(String name) {
        return true;
    }
}
