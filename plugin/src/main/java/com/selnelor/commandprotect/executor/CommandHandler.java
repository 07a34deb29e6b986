package com.selnelor.commandprotect.executor;

import com.selnelor.commandprotect.CommandProtect;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;

import static com.selnelor.commandprotect.text.ColorUtil.translate;

/**
 * This is the executor registered for /cmdprotect. The checks run in this order: no arguments,
 * then reload for any sender, then a rejection of non-players. All later branches therefore run
 * for players only.
 */
public class CommandHandler implements CommandExecutor {

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label, final String[] args) {

        ConsoleCommandSender console = Bukkit.getServer().getConsoleSender();

        // Handled first, so the args[0] reads below always have an element.
        if (args.length == 0) {
            sender.sendMessage(translate("&2[&aCommandProtect&2] &cInvalid arguments, use '/cmdprotect help' for more information!"));
        } else if (args[0].equalsIgnoreCase("reload")) { // Command: /cmdprotect reload
            if (sender.hasPermission("cmdprotect.reload")) { // Check if sender has perm, if he has perm then execute command.

                // Order matters. The config is reloaded before loadSettings reads the password and
                // the command list from it. loadSettings also empties ips while sessions stay, so
                // logged-in players must log in again.
                CommandProtect.getInstance().reloadConfig();
                // Re-reads messages.yml from the file remembered at first load.
                CommandProtect.getInstance().loadMessages();
                CommandProtect.getInstance().loadSettings();

                console.sendMessage(translate("[CommandProtect] Loading config.yml..."));
                console.sendMessage(translate("[CommandProtect] Loading messages.yml..."));
                sender.sendMessage(translate(CommandProtect.getInstance().getMessages().getString("messages.reload")));
            } else {
                sender.sendMessage(translate(CommandProtect.getInstance().getMessages().getString("messages.reload-no-permission")));
            }
        } else if (!(sender instanceof Player)) {
            sender.sendMessage(translate("&2[&aCommandProtect&2] &cYou need to be a player to execute this command!"));
        } else if (args.length == 1) {
            if (args[0].equalsIgnoreCase("version")) { // Command: /cmdprotect version
                sender.sendMessage(translate("  &7&m--------------------------------------------------------------"));
                sender.sendMessage(translate("   &bThis server is running &lCommandProtect by PluginAuthor &c&lv" + CommandProtect.getInstance().getDescription().getVersion()));
                sender.sendMessage(translate("   &7>> &4https://plugins.example/resources/commandprotect/"));
                sender.sendMessage(translate("  &7&m--------------------------------------------------------------"));
            } else if (!(sender instanceof Player)) { // Checks if sender is not a player.
                sender.sendMessage(translate("&2[&aCommandProtect&2] &cYou need to be a player to execute this command!"));
            } else if (args[0].equalsIgnoreCase("help")) { // Command: /cmdprotect help
                if (sender.hasPermission("cmdprotect.help")) { // Check if sender has perm, if he has perm then execute command.

                    // Header and first line of /cmdprotect help
                    sender.sendMessage(translate("  &7&m---------------------|&r &b&lCommandProtect - &aPage &c1/1 &7&m|---------------------" +
                            "&f                                                                                                                                                             " +
                            "&7- &a/cmdprotect help &7- Shows this help menu"));

                    // Check if sender has perm, if he has perm then show command.
                    if (sender.hasPermission("cmdprotect.login")) {
                        sender.sendMessage(translate("   &7- &a/cmdprotect login [pass] &7- Log in to be able to execute the commands"));
                    }

                    // Check if sender has perm, if he has perm then show command.
                    if (sender.hasPermission("cmdprotect.logout")) {
                        sender.sendMessage(translate("   &7- &a/cmdprotect logout &7- Logout on the CommandProtect plugin"));
                    }

                    // Check if sender has perm, if he has perm then show command.
                    if (sender.hasPermission("cmdprotect.loggedplayers")) {
                        sender.sendMessage(translate("   &7- &a/cmdprotect loggedplayers &7- See players who have logged successfully"));
                    }

                    // Check if sender has perm, if he has perm then show command.
                    if (sender.hasPermission("cmdprotect.reload")) {
                        sender.sendMessage(translate("   &7- &a/cmdprotect reload &7- Reload the config.yml file"));
                    }

                    // Bottom line of /cmdprotect help
                    sender.sendMessage(translate("                                                                                                                                                    &7&m---------------------|&r &b&lCommandProtect - &aPage &c1/1 &7&m|---------------------"));

                } else { // Sender doesn't have perm.
                    sender.sendMessage(translate(CommandProtect.getInstance().getMessages().getString("messages.menu-no-permission")));
                }
            } else if (!(sender instanceof Player)) { // Checks if sender is not a player.
                sender.sendMessage(translate("&2[&aCommandProtect&2] &cYou need to be a player to execute this command!"));
            } else if (args[0].equalsIgnoreCase("loggedplayers")) { // Command: /cmdprotect loggedplayers
                if (sender.hasPermission("cmdprotect.loggedplayers")) { // sender has permission


                    // First line of /cmdprotect loggedplayers
                    sender.sendMessage(translate("  &7&m---------------------|&r &b&lCommandProtect - &cLogin List &7&m|---------------------"));

                    // Lines of /cmdprotect loggedplayers (List of players who logged)
                    CommandProtect.getInstance().getSessions().keySet().forEach(player -> {

                        sender.sendMessage(translate("                 &b&l-> &c" + player.getName() + ":&5&l  " + CommandProtect.getInstance().getSessions().get(player).format(DateTimeFormatter.ISO_LOCAL_DATE) + " &b&l/ &a&l(" + player.getAddress().getHostName() + ")"));

                    });

                    // Bottom line of /cmdprotect loggedplayers
                    sender.sendMessage(translate("  &7&m---------------------|&r &b&lCommandProtect - &cLogin List &7&m|---------------------"));

                } else { // sender doesn't have permission
                    sender.sendMessage(translate(CommandProtect.getInstance().getMessages().getString("messages.loggedplayers-no-permission")));
                }
            } else if (!(sender instanceof Player)) { // Checks if sender is not a player.
                sender.sendMessage(translate("&2[&aCommandProtect&2] &cYou need to be a player to execute this command!"));
            } else {
                Player p = (Player) sender; // Gets the player who sent the command.

                // Logout command
                if (args[0].equalsIgnoreCase("logout")) { // Command: /cmdprotect logout
                    if (sender.hasPermission("cmdprotect.logout")) { // Check if sender has perm, if he has perm then execute command.

                        // Remove player from the map; a non-null result means he was logged in.
                        if (CommandProtect.getInstance().getLoggedSessions().remove(p) != null) {

                            // Remove ip from the ips list.
                            CommandProtect.getInstance().getIps().remove(p.getAddress().getHostName());

                            // Message to the player says that was logout successfully.
                            sender.sendMessage(translate(CommandProtect.getInstance().getMessages().getString("messages.logout-succes")));

                            // Message to the console says that player has logged out.
                            console.sendMessage(translate(CommandProtect.getInstance().getMessages().getString("messages.console-logout-notify").replace("{player}", p.getName())));
                        } else { // Player is no longer logged in.
                            // Message to the player saying that prob wasn't logged in.
                            sender.sendMessage(translate(CommandProtect.getInstance().getMessages().getString("messages.logout-error")));
                        }
                    } else {
                        // A player without the logout permission gets the generic
                        // invalid-arguments reply, not a permission message.
                        sender.sendMessage(translate("&2[&aCommandProtect&2] &cInvalid arguments, use '/cmdprotect help' for more information!"));
                    }
                } else { // Player executed an invalid command.
                    sender.sendMessage(translate("&2[&aCommandProtect&2] &cInvalid arguments, use '/cmdprotect help' for more information!"));
                }

            }
        } else if (!(sender instanceof Player)) { // Checks if sender is not a player.
            sender.sendMessage(translate("&2[&aCommandProtect&2] &cYou need to be a player to execute this command!"));
        } else {
            // Every player call with two or more arguments ends up here. Only exactly two
            // arguments is treated as a login.
            Player p = (Player) sender;
            // Login command
            if (args.length == 2) {
                if (sender.hasPermission("cmdprotect.login")) {
                    // Both must hold. If only one holds, the password check runs again, and a
                    // success adds another copy of the host name.
                    if (CommandProtect.getInstance().getIps().contains(p.getAddress().getHostName()) && CommandProtect.getInstance().getLoggedSessions().containsKey(p)) {
                        sender.sendMessage(translate(CommandProtect.getInstance().getMessages().getString("messages.login-succes")));
                    } else {
                        // The subcommand name ignores case, while the password must match exactly.
                        // A null password never matches, because String.equals(null) is false.
                        if (args[0].equalsIgnoreCase("login") && args[1].equals(CommandProtect.getInstance().getPassword())) {

                            //Add the player to the list of Session/IP players.
                            CommandProtect.getInstance().getIps().add(p.getAddress().getHostName());
                            // Only the date in the system default zone is kept, with no time of
                            // day.
                            CommandProtect.getInstance().getLoggedSessions().put(p, LocalDate.now());

                            //Message to the player saying that was login successfully.
                            p.sendMessage(translate(CommandProtect.getInstance().getMessages().getString("messages.login")));

                            console.sendMessage(translate(CommandProtect.getInstance().getMessages().getString("messages.console-login-notify").replace("{player}", p.getName())));

                        } else { // Not valid password
                            // A wrong subcommand name gets the same reply as a wrong password.
                            sender.sendMessage(translate(CommandProtect.getInstance().getMessages().getString("messages.login-error")));
                        }
                    }
                } else { // No permission
                    p.sendMessage(translate(CommandProtect.getInstance().getMessages().getString("messages.login-no-permission")));
                }
            } else { // More than two arguments
                p.sendMessage(translate("&2[&aCommandProtect&2] &cInvalid arguments, use '/cmdprotect help' for more information!"));
            }
        }
        return true;
    }
}
