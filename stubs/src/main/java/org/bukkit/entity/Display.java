/* Stand-in for org.bukkit.entity.Display: a display entity facing the viewer as its billboard says. */
package org.bukkit.entity;

/** A display entity. */
public interface Display extends Entity {
    /** How the display turns towards the viewer. */
    enum Billboard { CENTER }

    void setBillboard(Billboard billboard);
}
