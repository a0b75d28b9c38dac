/*
 * The small host plugins the stand-in server has built in, each under the name Hooks looks for: Vault (an
 * economy and a chat-meta service), PlaceholderAPI, VystormCityClaim (city roles) and Vystorm-Factions
 * (faction membership). Their data is set from the console:
 *   money <name> [amount]   prefix|suffix|group <name> [text]   papi <name|*> <placeholder> [value]
 *   city <name> <city uuid or name> <OWNER|ASSISTANT|RESIDENT|none>   faction <name> <faction|none>
 * Players are named; offline players count by their offline-mode id, so data can be set before a join.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import at.pelnolin.factions.api.FactionsApi;
import at.pelnolin.stadtclaim.VystormCityApi;
import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.chat.Chat;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** One built-in host plugin; which one is told by its name. */
public final class Hosts extends JavaPlugin {
    /** The built-in hosts by plugin name. */
    enum Kind {
        VAULT("Vault"), PLACEHOLDERS("PlaceholderAPI"), CITIES("VystormCityClaim"), FACTIONS("Vystorm-Factions");

        final String plugin;

        Kind(String plugin) { this.plugin = plugin; }
    }

    @Override
    public void onEnable() {
        StandInServer server = (StandInServer) getServer();
        switch (getName()) {
            case "Vault" -> vault(server);
            case "PlaceholderAPI" -> {
                PlaceholderAPI.clear();
                server.verb("papi", (s, a) -> {
                    if (a.length < 2) throw new Verbs.Refused("papi <name|*> <placeholder> [value]");
                    String key = a[1].replace("%", "");
                    String value = a.length > 2 ? Verbs.rest(a, 2) : null;
                    PlaceholderAPI.define(a[0].equals("*") ? null : StandInPlayer.idOf(a[0]), key, value);
                    StandInServer.print("placeholderapi", "%" + key + "% for " + a[0] + " = " + (value == null ? "(unset)" : value));
                });
            }
            case "VystormCityClaim" -> cities(server);
            case "Vystorm-Factions" -> factions(server);
            default -> throw new IllegalStateException("unknown host " + getName());
        }
    }

    private static String name(String[] args, int index, String usage) {
        if (args.length <= index) throw new Verbs.Refused(usage);
        return args[index];
    }

    // ----- Vault -----

    private void vault(StandInServer server) {
        Map<UUID, Double> balances = new ConcurrentHashMap<>();
        Map<UUID, String[]> meta = new ConcurrentHashMap<>();
        Economy economy = new Economy() {
            private double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }
            @Override public boolean has(OfflinePlayer player, double amount) { return getBalance(player) >= amount; }
            // Amounts are always formatted as US dollars with two decimals and thousands grouping
            // (1234.5 gives $1,234.50); with real Vault the format comes from whichever economy
            // provider is registered.
            @Override public String format(double amount) { return String.format(Locale.US, "$%,.2f", amount); }

            @Override
            public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
                double balance = getBalance(player);
                if (amount < 0) return failed(balance, "Cannot withdraw negative funds");
                if (balance < amount) return failed(balance, "Insufficient funds");
                balances.put(player.getUniqueId(), balance - amount);
                StandInServer.print("vault", "withdrew " + format(amount) + " from " + player.getName() + ", balance " + format(balance - amount));
                return new EconomyResponse(amount, balance - amount, EconomyResponse.ResponseType.SUCCESS, null);
            }

            @Override
            public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
                double balance = getBalance(player);
                if (amount < 0) return failed(balance, "Cannot deposit negative funds");
                balances.put(player.getUniqueId(), balance + amount);
                StandInServer.print("vault", "deposited " + format(amount) + " to " + player.getName() + ", balance " + format(balance + amount));
                return new EconomyResponse(amount, balance + amount, EconomyResponse.ResponseType.SUCCESS, null);
            }

            private EconomyResponse failed(double balance, String why) {
                return new EconomyResponse(0, balance, EconomyResponse.ResponseType.FAILURE, why);
            }
        };
        Chat chat = new Chat() {
            private String part(Player player, int index) { return meta.getOrDefault(player.getUniqueId(), new String[]{"", "", ""})[index]; }
            @Override public String getPlayerPrefix(Player player) { return part(player, 0); }
            @Override public String getPlayerSuffix(Player player) { return part(player, 1); }
            @Override public String getPrimaryGroup(Player player) { return part(player, 2); }
        };
        // Here Vault registers the Economy and Chat services itself, whereas the real Vault plugin
        // only provides the lookup and leaves registering those services to separate economy and
        // chat plugins.
        server.getServicesManager().register(Economy.class, economy, this);
        server.getServicesManager().register(Chat.class, chat, this);
        server.verb("money", (s, a) -> {
            String who = name(a, 0, "money <name> [amount]");
            UUID id = StandInPlayer.idOf(who);
            if (a.length > 1) {
                try {
                    balances.put(id, Double.parseDouble(a[1]));
                } catch (NumberFormatException bad) {
                    throw new Verbs.Refused("money needs a number: " + a[1]);
                }
            }
            StandInServer.print("vault", who + " has " + economy.format(balances.getOrDefault(id, 0.0)));
        });
        String[] parts = {"prefix", "suffix", "group"};
        for (int i = 0; i < parts.length; i++) {
            int index = i;
            server.verb(parts[i], (s, a) -> {
                String who = name(a, 0, parts[index] + " <name> [text]");
                String[] values = meta.computeIfAbsent(StandInPlayer.idOf(who), id -> new String[]{"", "", ""}).clone();
                values[index] = Verbs.rest(a, 1);
                meta.put(StandInPlayer.idOf(who), values);
                StandInServer.print("vault", who + " " + parts[index] + " = \"" + values[index] + "\"");
            });
        }
    }

    // ----- VystormCityClaim -----

    /** The id a city name stands for; a UUID stands for itself. */
    static UUID cityId(String city) {
        try {
            return UUID.fromString(city);
        } catch (IllegalArgumentException name) {
            return UUID.nameUUIDFromBytes(("city:" + city).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void cities(StandInServer server) {
        Map<String, VystormCityApi.Role> roles = new ConcurrentHashMap<>();
        VystormCityApi api = (player, city) -> roles.get(player + "/" + city);
        server.getServicesManager().register(VystormCityApi.class, api, this);
        server.verb("city", (s, a) -> {
            String usage = "city <name> <city uuid or name> <OWNER|ASSISTANT|RESIDENT|none>";
            String who = name(a, 0, usage);
            UUID city = cityId(name(a, 1, usage));
            String role = name(a, 2, usage).toUpperCase(Locale.ROOT);
            String key = StandInPlayer.idOf(who) + "/" + city;
            if (role.equals("NONE")) roles.remove(key);
            else {
                try {
                    roles.put(key, VystormCityApi.Role.valueOf(role));
                } catch (IllegalArgumentException bad) {
                    throw new Verbs.Refused(usage);
                }
            }
            StandInServer.print("city", who + " is " + role + " in " + a[1] + " (" + city + ")");
        });
    }

    // ----- Vystorm-Factions -----

    private void factions(StandInServer server) {
        Map<UUID, String> members = new ConcurrentHashMap<>();
        Map<String, FactionsApi.Faction> factions = new ConcurrentHashMap<>();
        FactionsApi api = new FactionsApi() {
            @Override public Optional<String> membership(UUID player) { return Optional.ofNullable(members.get(player)); }
            @Override public Optional<Faction> faction(String id) { return Optional.ofNullable(factions.get(id)); }
        };
        server.getServicesManager().register(FactionsApi.class, api, this);
        server.verb("faction", (s, a) -> {
            String who = name(a, 0, "faction <name> <faction|none>");
            String faction = name(a, 1, "faction <name> <faction|none>");
            UUID id = StandInPlayer.idOf(who);
            if (faction.equalsIgnoreCase("none")) members.remove(id);
            else {
                String key = faction.toLowerCase(Locale.ROOT);
                factions.putIfAbsent(key, new FactionsApi.Faction(key, faction));
                members.put(id, key);
            }
            StandInServer.print("factions", who + " is in faction " + faction);
        });
    }
}
