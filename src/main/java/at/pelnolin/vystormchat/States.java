/*
 * Keeps a snapshot of each online player's state keyed by UUID, plus an index from lowercased name
 * to UUID. join builds a full snapshot, fast refreshes position, region keys and party, and slow
 * refreshes display name, city, faction, the three meta strings and playtime. Both ticks call join
 * for any player without an entry, so a missed join is repaired on the next tick. Each with*
 * result is put back into the map, and the maps and the volatile region flag let ticks and lookups
 * share the cache.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core.region.Region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

/** Cache of online player state, refreshed by a fast and a slow tick. */
final class States {

    private final Hooks hooks;
    private final Map<UUID, PlayerState> states = new ConcurrentHashMap<>();
    /**
     * Lowercased with Locale.ROOT so name lookups ignore case the same way on every server locale.
     */
    private final Map<String, UUID> names = new ConcurrentHashMap<>();
    /**
     * Read on every position refresh; while false, region keys are always an empty list and the
     * region lookup is not called.
     */
    private volatile boolean regions = true;
    private final API core;

    States(Hooks hooks, API core) {
        this.hooks = hooks;
        this.core = core;
    }

    void regions(boolean on) { regions = on; }

    PlayerState get(UUID id) { return states.get(id); }
    Collection<PlayerState> all() { return states.values(); }
    Map<String, UUID> names() { return names; }

    PlayerState join(Player player) {
        names.put(player.getName().toLowerCase(Locale.ROOT), player.getUniqueId());
        Location loc = player.getLocation();
        PlayerState state = PlayerState.basic(player.getUniqueId(), player.getName(),
                loc.getWorld().getUID(), loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ());
        state = position(player, state);
        // cities takes a collection, so a one-element list is passed and this player's entry is
        // taken out; no entry gives a null city.
        Hooks.Group city = hooks.cities(List.of(player)).get(player.getUniqueId());
        state = meta(player, state, city);
        states.put(player.getUniqueId(), state);
        return state;
    }

    void quit(Player player) {
        states.remove(player.getUniqueId());
        // The two-argument remove deletes the name only while it still maps to this UUID, so an
        // entry that now points at another UUID is kept.
        names.remove(player.getName().toLowerCase(Locale.ROOT), player.getUniqueId());
    }

    /** The fast tick: only what changes while a player moves. */
    void fast(Collection<? extends Player> online) {
        for (Player player : online) {
            PlayerState existing = states.get(player.getUniqueId());
            if (existing == null) {
                // join already stores a snapshot with fresh position and meta, so the position
                // update is skipped for this player.
                join(player);
                continue;
            }
            states.put(player.getUniqueId(), position(player, existing));
        }
    }

    /** The slow tick: display name, group and playtime data. */
    void slow(Collection<? extends Player> online) {
        // One batched city lookup covers all online players before the loop, instead of one call
        // per player.
        Map<UUID, Hooks.Group> cities = hooks.cities(online);
        for (Player player : online) {
            PlayerState existing = states.get(player.getUniqueId());
            if (existing == null) {
                join(player);
                continue;
            }
            states.put(player.getUniqueId(), meta(player, existing, cities.get(player.getUniqueId())));
        }
    }

    private PlayerState position(Player player, PlayerState state) {
        Location loc = player.getLocation();
        List<String> keys = List.of();
        if (regions) {
            try {
                List<String> found = new ArrayList<>();
                for (Region region : core.area().regions().at(loc)) found.add(region.key());
                keys = found;
            } catch (RuntimeException unavailable) {
                keys = List.of(); // region lookup failed: no regions
            }
        }
        Hooks.Group party = hooks.party(player.getUniqueId());
        return state.withPosition(loc.getWorld().getUID(), loc.getWorld().getName(),
                loc.getX(), loc.getY(), loc.getZ(), keys,
                party == null ? null : party.id(), party == null ? null : party.name());
    }

    private PlayerState meta(Player player, PlayerState state, Hooks.Group city) {
        // meta reads m[0] to m[2], so hooks.meta must return at least three entries.
        String[] m = hooks.meta(player);
        Hooks.Group faction = hooks.faction(player.getUniqueId());
        long ticks;
        try {
            // This statistic is counted in ticks; a server that rejects it gets 0 instead of an
            // exception.
            ticks = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
        } catch (RuntimeException unsupported) {
            ticks = 0;
        }
        return state.withMeta(core.compat().platform().displayName(player),
                city == null ? null : city.id(), city == null ? null : city.name(),
                faction == null ? null : faction.id(), faction == null ? null : faction.name(),
                m[0], m[1], m[2], ticks);
    }
}
