/*
 * Stand-in for Paper 1.21's org.bukkit.configuration.InvalidConfigurationException: thrown when
 * configuration text cannot be read.
 */
package org.bukkit.configuration;

/**
 * The text given to a configuration is not valid for it.
 */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String msg) {
        super(msg);
    }

    public InvalidConfigurationException(Throwable cause) {
        super(cause);
    }
}
