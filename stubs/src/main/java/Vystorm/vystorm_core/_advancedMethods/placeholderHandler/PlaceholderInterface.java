/*
 * Stand-in for Vystorm Core's placeholder registry: namespaces of viewer values and rankings.
 */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

import java.util.Optional;

import org.bukkit.plugin.Plugin;

/** The placeholder registry. */
public interface PlaceholderInterface {
    /** The namespace, created for the owner on first use. */
    PlaceholderNamespace register(Plugin owner, String namespace);

    Optional<PlaceholderNamespace> namespace(String namespace);
}
