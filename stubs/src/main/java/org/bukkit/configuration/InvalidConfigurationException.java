// Stand-in for the Bukkit API, which no reachable registry serves: a configuration that is not valid YAML.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
