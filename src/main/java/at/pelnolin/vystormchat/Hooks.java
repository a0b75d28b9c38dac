/*
 * Resolves optional integrations into nullable fields and answers lookups from them. Parties come
 * from the core API, cities and factions from services found by class name and called through
 * reflection, chat meta from Vault, and placeholder expansion from a reflected PlaceholderAPI
 * method. Every field stays null or false until refresh runs, and each later refresh replaces them
 * all. Lookups read a field once and, when the hook is absent or a call fails, return an empty
 * map, null, empty strings or the unchanged text instead of throwing.
 */
package at.pelnolin.vystormchat;

import Vystorm.vystorm_core.API;
import Vystorm.vystorm_core._advancedMethods.areaHandler.AreaInterface;
import Vystorm.vystorm_core.region.Region;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import net.milkbowl.vault.chat.Chat;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;

/** Soft-dependency lookups with one uniform answer: found / not installed / gone broken. */
final class Hooks {

    /** A membership group: stable id plus the name people actually recognize. */
    record Group(String id, String name) {}

    private final Plugin plugin;
    private final API core;

    /**
     * A null hook means the integration is absent or could not be bound; refresh is the only place
     * these fields are assigned.
     */
    private CityHook city;
    private FactionHook faction;
    private VaultMeta meta;
    private Money money;
    /**
     * The reflected static setPlaceholders(OfflinePlayer, String); its presence alone switches
     * expansion on.
     */
    private java.lang.reflect.Method papi;
    private boolean party;

    Hooks(Plugin plugin, API core) {
        this.plugin = plugin;
        this.core = core;
    }

    /** Re-resolve every hook. */
    void refresh() {
        city = CityHook.find(plugin, core.area());
        faction = FactionHook.find(plugin);
        // When the Vault classes are not on the classpath, loading VaultMeta fails with a
        // LinkageError such as NoClassDefFoundError; catching it leaves the hook null and lets
        // refresh carry on.
        try {
            meta = VaultMeta.find(plugin);
        } catch (LinkageError noVault) {
            meta = null;
        }
        try {
            money = Money.find(plugin);
        } catch (LinkageError noVault) {
            money = null;
        }
        // Cleared first so that a refresh after PlaceholderAPI is disabled does not keep the old
        // method.
        papi = null;
        if (plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            // The class is loaded through the PlaceholderAPI plugin's own class loader, because
            // this plugin's loader need not see it.
            try {
                // Reflection: compiling against PAPI's classes would hard-depend on the jar.
                Class<?> api = Class.forName("me.clip.placeholderapi.PlaceholderAPI", true,
                        plugin.getServer().getPluginManager().getPlugin("PlaceholderAPI")
                                .getClass().getClassLoader());
                papi = api.getMethod("setPlaceholders", org.bukkit.OfflinePlayer.class, String.class);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException missing) {
                plugin.getLogger().log(Level.INFO,
                        "PlaceholderAPI found but its API could not be used; %placeholders% stay as written", missing);
            }
        }
        // Taken from the core's own availability check, with no catch of its own.
        party = core.parties().available();
    }

    /** The hooks that resolved, space-separated, or "none". */
    String summary() {
        StringBuilder out = new StringBuilder();
        if (party) out.append("parties ");
        if (city != null) out.append("cities ");
        if (faction != null) out.append("factions ");
        if (meta != null) out.append("vault-chat ");
        if (money != null) out.append("vault-economy ");
        if (papi != null) out.append("placeholderapi ");
        // trim drops the trailing space, so only parties and cities resolving gives "parties
        // cities".
        return out.isEmpty() ? "none" : out.toString().trim();
    }

    Money money() { return money; }

    boolean papi() { return papi != null; }

    /** Expand %placeholders% in chat; identity when PAPI is absent or fails. */
    String placeholder(org.bukkit.entity.Player player, String token) {
        // The field is read once into a local, so a refresh that nulls it mid-call cannot cause a
        // NullPointerException here.
        java.lang.reflect.Method method = papi;
        if (method == null) return token;
        try {
            // The receiver is null because the method is static, and a null result falls back to
            // the original token.
            Object result = method.invoke(null, player, token);
            return result == null ? token : result.toString();
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
            return token;
        }
    }

    /** The party a player currently stands in, or null — outcomes are data, not exceptions. */
    Group party(UUID player) {
        try {
            // A party with a null name yields an empty name rather than null, and any runtime
            // failure from the core counts as no party.
            return core.parties().partyOf(player)
                    .map(view -> new Group(view.id().toString(), view.name() == null ? "" : view.name()))
                    .orElse(null);
        } catch (RuntimeException failed) {
            return null;
        }
    }

    /** The given players' city, by their VystormCityClaim role, resolved in one pass. */
    Map<UUID, Group> cities(Iterable<? extends org.bukkit.entity.Player> players) {
        CityHook hook = city;
        // Without the hook, the answer is an immutable empty map.
        return hook == null ? Map.of() : hook.memberships(players);
    }

    /** The player's faction, or null. */
    Group faction(UUID player) {
        FactionHook hook = faction;
        return hook == null ? null : hook.membership(player);
    }

    /** Group, prefix, suffix from Vault — empty strings when absent, never nulls. */
    String[] meta(org.bukkit.entity.Player player) {
        VaultMeta hook = meta;
        // The array order is group, prefix, suffix, matching VaultMeta.meta.
        if (hook == null) return new String[]{"", "", ""};
        try {
            return hook.meta(player);
        } catch (RuntimeException | LinkageError failed) {
            return new String[]{"", "", ""};
        }
    }

    /** City resolution through the registered VystormCityClaim service (reflection, no hard dep). */
    static final class CityHook {
        private final Object api;
        private final java.lang.reflect.Method role;
        private final AreaInterface area;

        private CityHook(Object api, java.lang.reflect.Method role, AreaInterface area) {
            this.api = api;
            this.role = role;
            this.area = area;
        }

        /**
         * Returns null when the plugin is disabled, no known service has the expected class name,
         * or that service has no registration. Matching by name keeps this class free of any
         * compile-time reference to the city plugin.
         */
        static CityHook find(Plugin plugin, AreaInterface area) {
            if (!plugin.getServer().getPluginManager().isPluginEnabled("VystormCityClaim")) return null;
            try {
                // Bind to the service contract by name, not to the plugin's own classes.
                for (Class<?> type : plugin.getServer().getServicesManager().getKnownServices()) {
                    if (!type.getName().equals("at.pelnolin.stadtclaim.VystormCityApi")) continue;
                    RegisteredServiceProvider<?> registration = plugin.getServer()
                            .getServicesManager().getRegistration(type);
                    if (registration == null) return null;
                    // The role method takes (player, city), the argument order memberships uses
                    // when it calls it.
                    return new CityHook(registration.getProvider(),
                            type.getMethod("role", UUID.class, UUID.class), area);
                }
                return null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
                plugin.getLogger().log(Level.INFO,
                        "VystormCityClaim found but its API could not be used; the city channel stays empty", failed);
                return null;
            }
        }

        /** One region pass for everyone, then per-player role lookups against it. */
        Map<UUID, Group> memberships(Iterable<? extends org.bukkit.entity.Player> players) {
            // Insertion order follows the region list, so a player in several cities gets the
            // first one listed. putIfAbsent keeps the first name when several regions share a city
            // uuid.
            Map<UUID, String> cities = new java.util.LinkedHashMap<>();
            try {
                for (Region region : area.regions().all("city")) {
                    // The city uuid is the part of the region id before any '@'.
                    String id = region.id();
                    int at = id.indexOf('@');
                    // An id such as "<uuid>@2" is cut to "<uuid>". An id starting with '@' stays
                    // whole and then fails to parse.
                    if (at > 0) id = id.substring(0, at);
                    cities.putIfAbsent(UUID.fromString(id),
                            region.attribute("name").orElse(""));
                }
            } catch (RuntimeException failed) {
                // One unparseable region id throws IllegalArgumentException from UUID.fromString
                // and empties the whole answer.
                return Map.of();
            }
            Map<UUID, Group> result = new java.util.HashMap<>();
            for (org.bukkit.entity.Player player : players) {
                for (Map.Entry<UUID, String> city : cities.entrySet()) {
                    try {
                        // The worst case is one reflective call per player per city, for example
                        // 20 players and 10 cities give 200 calls.
                        Object role = this.role.invoke(api, player.getUniqueId(), city.getKey());
                        String name = String.valueOf(role); // the role constant, by name
                        // Only these three role names count as membership. A null role becomes
                        // "null" and is skipped.
                        if (name.equals("OWNER") || name.equals("ASSISTANT") || name.equals("RESIDENT")) {
                            result.put(player.getUniqueId(), new Group(city.getKey().toString(), city.getValue()));
                            // The first qualifying city ends the search for this player.
                            break;
                        }
                    } catch (ReflectiveOperationException | RuntimeException failed) {
                        // A failing call stops the whole pass, and players already resolved keep
                        // their entries.
                        return result;
                    }
                }
            }
            return result;
        }
    }

    /** Faction resolution through Vystorm-Factions' registered api (reflection, no hard dep). */
    static final class FactionHook {
        private final Object api;
        private final java.lang.reflect.Method membership;
        private final java.lang.reflect.Method faction;

        private FactionHook(Object api, java.lang.reflect.Method membership, java.lang.reflect.Method faction) {
            this.api = api;
            this.membership = membership;
            this.faction = faction;
        }

        /**
         * Uses the same name-based service lookup as CityHook.find, binding membership(UUID) and
         * faction(String).
         */
        static FactionHook find(Plugin plugin) {
            if (!plugin.getServer().getPluginManager().isPluginEnabled("Vystorm-Factions")) return null;
            try {
                for (Class<?> type : plugin.getServer().getServicesManager().getKnownServices()) {
                    if (!type.getName().equals("at.pelnolin.factions.api.FactionsApi")) continue;
                    RegisteredServiceProvider<?> registration = plugin.getServer()
                            .getServicesManager().getRegistration(type);
                    if (registration == null) return null;
                    return new FactionHook(registration.getProvider(),
                            type.getMethod("membership", UUID.class), type.getMethod("faction", String.class));
                }
                return null;
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
                plugin.getLogger().log(Level.INFO,
                        "Vystorm-Factions found but its API could not be used; the faction channel stays empty", failed);
                return null;
            }
        }

        Group membership(UUID player) {
            try {
                Object result = membership.invoke(api, player);
                // Anything other than a non-empty Optional means no faction.
                if (!(result instanceof Optional<?> optional) || optional.isEmpty()) return null;
                String id = String.valueOf(optional.get());
                String name = id;
                // One call more for the name users recognize; without one, the id stands in.
                Object view = faction.invoke(api, id);
                if (view instanceof Optional<?> found && found.isPresent()) {
                    // name() is looked up on the value's runtime class, so it must be public
                    // there. If it is missing, the call throws, is caught, and the whole lookup
                    // returns null.
                    Object value = found.get().getClass().getMethod("name").invoke(found.get());
                    if (value != null) name = value.toString();
                }
                return new Group(id, name);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
                return null;
            }
        }
    }

    /** Group, prefix and suffix through Vault's chat service. */
    static final class VaultMeta {
        private final Chat chat;

        private VaultMeta(Chat chat) {
            this.chat = chat;
        }

        static VaultMeta find(Plugin plugin) {
            PluginManager manager = plugin.getServer().getPluginManager();
            // Either plugin name being present is enough to try Vault's Chat service.
            if (manager.getPlugin("Vault") == null && manager.getPlugin("VaultUnlocked") == null) {
                return null;
            }
            try {
                RegisteredServiceProvider<Chat> registration = plugin.getServer().getServicesManager()
                        .getRegistration(Chat.class);
                // With no registered chat provider, there is no hook.
                return registration == null ? null : new VaultMeta(registration.getProvider());
            } catch (LinkageError | RuntimeException missing) {
                return null;
            }
        }

        /** group, prefix, suffix — empty strings when the provider has nothing. */
        String[] meta(org.bukkit.entity.Player player) {
            String group = "";
            try {
                // A group failure is caught on its own so prefix and suffix are still read.
                // Failures from those two reach Hooks.meta, which then returns three empty
                // strings.
                group = chat.getPrimaryGroup(player);
            } catch (RuntimeException | LinkageError ignored) {
                // provider without group support
            }
            return new String[]{
                    group == null ? "" : group,
                    nonNull(chat.getPlayerPrefix(player)),
                    nonNull(chat.getPlayerSuffix(player))
            };
        }

        private static String nonNull(String text) {
            return text == null ? "" : text;
        }
    }
}
