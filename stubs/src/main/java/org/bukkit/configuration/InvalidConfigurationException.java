/* Stand-in for org.bukkit.configuration.InvalidConfigurationException: text that is not a valid configuration (SnakeYAML's message kept). */
package org.bukkit.configuration;

/** Invalid configuration text. */
public class InvalidConfigurationException extends Exception {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
