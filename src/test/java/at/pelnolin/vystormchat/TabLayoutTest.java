/*
 * TabLayout and TabPlan: hidden servers and worlds, the local server's section first, sorting by the configured
 * keys, row weights, remote duplicates of local players, section headers only with ordering, sort names, and
 * TabDiff recreating a row whose sort name changed.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/**
 * Builds a TabPlan from a parsed TabConfig, checks its rows, local orders and fake entries, then
 * feeds the fakes through TabDiff.
 */
class TabLayoutTest {

    /**
     * The id comes from the name's bytes, so equal names give equal UUIDs; the remote "amy"
     * therefore carries the local amy's id.
     */
    private static TabEntry entry(String name, String group, String server, String world, int ping, boolean remote) {
        return new TabEntry(UUID.nameUUIDFromBytes(name.getBytes()), name, group, "", "", server, world, ping, remote);
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Test
    void arrangesFiltersAndPlans() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        // "bogus" is an unknown sort key and "RANK" is upper case, so parsing must skip one and
        // match the other; "ZZ" in server-names must still match the entry's "zz".
        yaml.loadFromString("sort: [bogus, RANK, ping]\nrank-order: [Admin]\ngroup-by: [server]\n"
                + "hide-worlds: [Nether]\nnetwork:\n  hide-servers: [Secret]\n  server-names:\n    ZZ: Alpha\n");
        TabConfig config = TabConfig.parse(yaml);
        TabEntry amy = entry("amy", "", "", "world", 10, false);
        TabEntry zed = entry("zed", "admin", "", "world", 300, false);
        // Of the five remote entries, "hid" is on a hidden server, "net" is in the hidden world
        // written as "NETHER", and "amy" repeats a local player, so only rem and bea may stay.
        List<TabEntry> remote = List.of(entry("rem", "", "zz", "world", 50, true),
                entry("hid", "", "secret", "world", 0, true), entry("net", "", "b", "NETHER", 0, true),
                entry("amy", "", "zz", "world", 0, true), entry("bea", "", "b", "world", 0, true));

        TabPlan.Plan plan = TabPlan.build(new TabPlan.Input(List.of(amy, zed), remote, "hub", config,
                config::serverLabel, true, true, true, true));
        List<String> rows = plan.rows().stream().map(row -> row.kind() + ":" + (row.entry() == null
                ? row.server() + "(" + row.count() + ")" : row.entry().name()) + ":" + row.order()).toList();
        // Orders count down from 30000 by one per row with the local "hub" section first; zed
        // leads amy because "admin" matches the first rank-order entry "Admin".
        assertEquals(List.of("SERVER:hub(2):30000", "PLAYER:zed:29999", "PLAYER:amy:29998",
                "SERVER:zz(1):29997", "PLAYER:rem:29996", "SERVER:b(1):29995", "PLAYER:bea:29994"), rows);
        assertEquals(List.of(29999, 29998), plan.locals().stream().map(TabPlan.Local::order).toList());
        // Fake 1 is the zz header: its label is "Alpha" from server-names through serverLabel,
        // followed by that section's row count.
        assertEquals("» Alpha (1)", plain(plan.fakes().get(1).display()));
        assertEquals("[Alpha] rem", plain(plan.fakes().get(2).display()));
        // A remote player's sort name in ordered mode is "~" plus eight hex digits, not its order
        // number.
        assertTrue(plan.fakes().get(2).sortName().matches("~[0-9a-f]{8}"));

        // Unordered: no headers, locals keep their place, fakes sort by a name made from their weight.
        plan = TabPlan.build(new TabPlan.Input(List.of(amy, zed), remote, "hub", config,
                config::serverLabel, false, true, false, true));
        // With ordering off every local gets order -1 and a null name.
        assertEquals(List.of(-1, -1), plan.locals().stream().map(TabPlan.Local::order).toList());
        assertEquals(null, plan.locals().getFirst().name());
        // Without headers only rem and bea remain as fakes, so the list has two sort names, one
        // per remote player.
        assertEquals(List.of("~30002", "~30003"), plan.fakes().stream().map(TabDiff.Fake::sortName).toList());

        TabDiff.Fake shown = plan.fakes().getFirst();
        // Only the sort name and the last field change here, and the diff must still drop the old
        // row by id and add the new one.
        TabDiff.Fake moved = new TabDiff.Fake(shown.id(), "~30003", shown.display(), shown.order(), 149);
        TabDiff.Diff diff = TabDiff.compute(Map.of(shown.id(), shown), List.of(moved));
        assertEquals(List.of(shown.id()), diff.remove());
        assertEquals(List.of(moved), diff.add());
        // When the last field alone changes and the sort name, display and order stay, no remove
        // or add is produced.
        TabDiff.Fake jitter = new TabDiff.Fake(shown.id(), shown.sortName(), shown.display(), shown.order(), 149);
        assertTrue(TabDiff.compute(Map.of(shown.id(), shown), List.of(jitter)).isEmpty());
    }
}
