/*
 * Cancels commands whose text contains any entry from the plugin's protected list, matching
 * case-insensitively on substrings. Players whose host address is in the plugin's IP list are let
 * through, and others get the configured blocked message. Command blocks are checked too, but with
 * no address exemption and no message.
 */
package com.selnelor.commandprotect;

import org.bukkit.ChatColor;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class Events implements Listener{
    private final CommandProtect plugin;

    public Events(CommandProtect plugin) {
        this.plugin = plugin;
    }
    @EventHandler
    public void onPlayerCommandPreprocessEvent(PlayerCommandPreprocessEvent event) {
        Player p = event.getPlayer();
        // Getting everything prepared to execute.
        if (event.isCancelled()) return; // Skip events that have already been cancelled.
        // Keeps entries found anywhere in the lowercased message, so an entry "op" also matches
        // "/stop", and only while the player's address is absent from the IP list. Each kept entry
        // cancels the event and sends the message once, so two matching entries send two messages.
        plugin.getCommandProtect().stream().filter((s) -> (event.getMessage().toLowerCase().contains(s.toLowerCase()) && !plugin.getIPs().contains(p.getAddress().getAddress().getHostAddress())))
                .map((item) -> {
                    event.setCancelled(true); // We cancel the event :)
                    return item;
                }).forEachOrdered((_item) -> {
                    // Sending the message to the player.
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.commandblocked")));
        });
    }
    
    @EventHandler
    public void onConsoleCommand(ServerCommandEvent event) {
        // Command blocks skip the already-cancelled check and the address test, and a match
        // cancels silently.
        if (event.getSender() instanceof BlockCommandSender)
        {
            plugin.getCommandProtect().stream().filter((s) -> (event.getCommand().toLowerCase().contains(s.toLowerCase())))
                .forEachOrdered((_item) -> {
                    event.setCancelled(true);
                });
        }
        if (event.getSender() instanceof Player)
        {
            Player p = (Player) event.getSender();
            if (event.isCancelled()) return;
            plugin.getCommandProtect().stream().filter((s) -> (event.getCommand().toLowerCase().contains(s.toLowerCase()) && !plugin.getIPs().contains(p.getAddress().getAddress().getHostAddress())))
                .map((item) -> {
                    event.setCancelled(true);
                    return item;
                }).forEachOrdered((_item) -> {
                    p.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getConfig().getString("messages.commandblocked")));
                });
        }
    }
}
