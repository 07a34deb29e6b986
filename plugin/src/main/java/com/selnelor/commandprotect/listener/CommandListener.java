/*
 * Blocks commands on the plugin's protected list when they come from players or command blocks,
 * and tells the player and the console when a player is stopped. A player is exempt only when
 * their host name is in the plugin's logged IP set and they also have an entry in its login date
 * map. A command matches an entry when, ignoring case, the entry appears anywhere in the raw
 * command or in the command with a leading "/namespace:" prefix turned into "/". On join, players
 * with the update permission see the newer-version notice that UpdateChecker's static fields
 * describe. On quit, a player is removed from both login collections.
 */
package com.selnelor.commandprotect.listener;

import com.selnelor.commandprotect.CommandProtect;
import com.selnelor.commandprotect.text.ColorUtil;
import com.selnelor.commandprotect.update.UpdateChecker;

import org.bukkit.Bukkit;
import org.bukkit.command.BlockCommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;

public class CommandListener implements Listener
{
    
    private final CommandProtect plugin;
    
    public CommandListener(CommandProtect plugin) {
    	this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerCommand(final PlayerCommandPreprocessEvent event) {
        final Player p = event.getPlayer();
        final ConsoleCommandSender c = Bukkit.getServer().getConsoleSender();
       
        // Events already cancelled by another listener are skipped, so no block message is sent
        // for them.
        if (event.isCancelled()) {
            return;
        }
        
        // The rewrite turns "/essentials:op" into "/op", so an entry "/op" matches either form.
        // Matching is by substring, so that entry also matches any longer command containing it.
        // limit(1) means the event is cancelled once and one message pair is sent, even when
        // several entries match.
        this.plugin.getProtectedCommands().stream().filter(s -> (event.getMessage().toLowerCase().contains(s.toLowerCase()) || event.getMessage().toLowerCase().replaceFirst("^/[^ :]+:", "/").contains(s.toLowerCase())) && !(plugin.getLoggedIps().contains(p.getAddress().getHostName()) && plugin.getLoginDates().containsKey(p))).limit(1).map(item -> {
            // The cancel happens as a side effect inside map, before the messages are sent for the
            // same item.
            event.setCancelled(true);
            return item;
        }).forEachOrdered(item -> {
            p.sendMessage(ColorUtil.translate(plugin.getMessages().getString("messages.commandblocked")));
            c.sendMessage(ColorUtil.translate(plugin.getMessages().getString("messages.console-try-command").replace("{player}", p.getName())));
        });
        
    }
    
    @EventHandler
    public void onServerCommand(final ServerCommandEvent event) {
        // For command blocks, every matching entry cancels the event, with no login exemption and
        // no messages.
        if (event.getSender() instanceof BlockCommandSender) {
            this.plugin.getProtectedCommands().stream().filter(s -> (event.getCommand().toLowerCase().contains(s.toLowerCase()) || event.getCommand().toLowerCase().replaceFirst("^/[^ :]+:", "/").contains(s.toLowerCase()))).forEachOrdered(item -> event.setCancelled(true));
        }
        // Everything below applies only when the sender is a Player.
        if (!(event.getSender() instanceof Player)) {
            return;
        }
        final Player p = (Player)event.getSender();
        final ConsoleCommandSender c = Bukkit.getServer().getConsoleSender();
        
        // This also returns after a command block match above, so no player message follows a
        // block cancel.
        if (event.isCancelled()) {
            return;
        }
        
        // Uses the same matching and exemption rule as player commands typed in chat.
        this.plugin.getProtectedCommands().stream().filter(s -> (event.getCommand().toLowerCase().contains(s.toLowerCase()) || event.getCommand().toLowerCase().replaceFirst("^/[^ :]+:", "/").contains(s.toLowerCase())) && !(plugin.getLoggedIps().contains(p.getAddress().getHostName()) && plugin.getLoginDates().containsKey(p))).limit(1).map(item -> {
            event.setCancelled(true);
            return item;
        }).forEachOrdered(item -> {
            p.sendMessage(ColorUtil.translate(plugin.getMessages().getString("messages.commandblocked")));
            c.sendMessage(ColorUtil.translate(plugin.getMessages().getString("messages.console-try-command").replace("{player}", p.getName())));
        });    

    }
    
    @EventHandler
    public void onPlayerJoin(final PlayerJoinEvent event) {
        final Player p = event.getPlayer();
        
        // updateAvailable is static and set only by UpdateChecker when its version check finds the
        // running version older.
        if (event.getPlayer().hasPermission("cmdprotect.newupdate") && UpdateChecker.updateAvailable) {
            p.sendMessage("");
            p.sendMessage(ColorUtil.translate("&2[CommandProtect] &aThere is a newer version available: " + UpdateChecker.latestVersion + " &ayou're on: " + UpdateChecker.currentVersion));
            p.sendMessage(ColorUtil.translate("&2>> &ahttps://www.spigotmc.org/resources/commandprotect.56316/"));
            p.sendMessage("");
        }
        
    }
    
    // A player who leaves is logged out.
    @EventHandler
    public void onPlayerQuit(final PlayerQuitEvent event) {
        final Player p = event.getPlayer();
        
        // The host name is removed only when the player actually had a login date entry, which is
        // shown by remove returning non-null.
        if (this.plugin.getLoginDates().remove(p) != null) {
            this.plugin.getLoggedIps().remove(p.getAddress().getHostName());
        }
    }
}
