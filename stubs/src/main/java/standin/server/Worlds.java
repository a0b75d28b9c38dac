/*
 * Worlds and spawned entities of the stand-in server (stands in for the server's world and text display
 * objects): a world is a name with its players; the only entity kind that can be spawned is a text display,
 * which rides on a player when mounted and is shown to players one by one.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;

/** Worlds and entities. */
final class Worlds {
    private Worlds() {}

    /** A world: a name and the players in it. */
    static final class StandInWorld implements World {
        private final StandInServer server;
        private final String name;
        private final UUID id;

        StandInWorld(StandInServer server, String name) {
            this.server = server;
            this.name = name;
            this.id = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override public String getName() { return name; }
        @Override public UUID getUID() { return id; }

        @Override
        public List<Player> getPlayers() {
            List<Player> in = new ArrayList<>();
            for (StandInPlayer player : server.online.values()) if (player.getWorld() == this) in.add(player);
            return in;
        }

        @Override
        public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> setup) {
            if (type != TextDisplay.class) throw new UnsupportedOperationException("the stand-in spawns text displays only");
            Display display = new Display(server, location.clone());
            T entity = type.cast(display);
            setup.accept(entity);
            server.entities.put(display.getUniqueId(), display);
            return entity;
        }
    }

    /** A text display; it follows the player it rides on. */
    static final class Display implements TextDisplay {
        private final StandInServer server;
        private final UUID id = UUID.randomUUID();
        private Location location;
        Player vehicle;
        private Component text = Component.empty();
        private volatile boolean removed;

        Display(StandInServer server, Location location) {
            this.server = server;
            this.location = location;
        }

        void mount(Player on) { vehicle = on; }

        @Override public UUID getUniqueId() { return id; }
        @Override public Location getLocation() { return vehicle != null ? vehicle.getLocation().add(0, vehicle.getHeight(), 0) : location.clone(); }
        @Override public World getWorld() { return getLocation().getWorld(); }
        @Override public double getHeight() { return 0; }
        @Override public boolean isDead() { return removed; }

        @Override
        public void remove() {
            removed = true;
            server.entities.remove(id);
        }

        @Override public boolean addPassenger(Entity passenger) { return false; }
        @Override public void setPersistent(boolean persistent) {}
        @Override public void setVisibleByDefault(boolean visible) {}
        @Override public void setBillboard(Billboard billboard) {}
        @Override public Component text() { return text; }
        @Override public void text(Component shown) { text = shown == null ? Component.empty() : shown; }
        @Override public void setBackgroundColor(Color color) {}
        @Override public void setShadowed(boolean shadowed) {}
    }
}
