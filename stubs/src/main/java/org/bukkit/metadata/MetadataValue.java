/* Stand-in for org.bukkit.metadata.MetadataValue: a value another plugin attached to an entity. */
package org.bukkit.metadata;

/** A metadata value. */
public interface MetadataValue {
    boolean asBoolean();
}
