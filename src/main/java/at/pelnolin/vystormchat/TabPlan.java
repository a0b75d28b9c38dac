/*
 * Turns the gathered local and remote tab entries into one build. Locals are collected first and
 * remotes are appended only when fakes are available; TabLayout.arrange orders all of them into
 * rows. A single pass over those rows then splits them into real local players to list and fake
 * rows to send. Locals are listed by id with an optional custom name and order, while remote
 * players and section headers become fakes. Nothing is kept between calls.
 */
package at.pelnolin.vystormchat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.kyori.adventure.text.Component;

/**
 * Pure composition of a tab build, with no server, scheduler or effect anywhere: it decides which
 * players are listed (locals always; remotes only when fakes are available) and builds every fake
 * row's component.
 */
final class TabPlan {

    /** A local player to list, with its sort order, or -1 when the tab is not ordered. */
    record Local(UUID id, Component name, int order) {
    }

    /** Everything a build needs, gathered by the caller and handed in whole. */
    record Input(
            List<TabEntry> local,
            List<TabEntry> remote,
            String localServer,
            TabConfig config,
            Function<String, String> label,
            boolean names,
            boolean sections,
            boolean ordered,
            boolean fakesAvailable) {
    }

    /** The composed build: listed locals, fake rows and the arranged rows. */
    record Plan(List<Local> locals, List<TabDiff.Fake> fakes, List<TabLayout.Row> rows) {
    }

    private TabPlan() {
    }

    static Plan build(Input in) {
        TabConfig config = in.config();
        Set<UUID> localIds = new HashSet<>();
        List<TabEntry> locals = new ArrayList<>();
        for (TabEntry local : in.local()) {
            localIds.add(local.id());
            locals.add(local.onServer(in.localServer()));
        }
        List<TabEntry> players = new ArrayList<>(locals);
        // Without fakes remotes cannot be shown at all, so the layout sees locals only and no
        // remote fake rows are produced.
        if (in.fakesAvailable()) {
            // Locals always win: a remote duplicating one of them is dropped.
            for (TabEntry remote : in.remote()) {
                if (!localIds.contains(remote.id())) {
                    players.add(remote);
                }
            }
        }

        // Section headers need ordering and fake rows to exist, so all three flags must hold; for
        // example, sections on but ordered off arranges the rows without headers.
        boolean sections = in.sections() && in.ordered() && in.fakesAvailable();
        List<TabLayout.Row> rows = TabLayout.arrange(players, in.localServer(), config, sections);

        List<Local> listed = new ArrayList<>();
        List<TabDiff.Fake> fakes = new ArrayList<>();
        for (TabLayout.Row row : rows) {
            switch (row.kind()) {
                case PLAYER -> {
                    TabEntry entry = row.entry();
                    if (entry.remote()) {
                        // Remote players exist only as fakes; their name uses remoteFormat and the
                        // label the label function gives for their server.
                        fakes.add(new TabDiff.Fake(row.fakeId(), sortName(in.ordered(), row),
                                TabText.name(config.remoteFormat(), entry, config,
                                        in.label().apply(entry.server())),
                                row.order(), entry.ping()));
                    } else {
                        // With names off the local gets a null name, and with ordering off its
                        // order is -1 instead of the row's order.
                        Component name = in.names() ? TabText.name(config.nameFormat(),
                                entry, config, in.label().apply(entry.server())) : null;
                        listed.add(new Local(entry.id(), name, in.ordered() ? row.order() : -1));
                    }
                }
                // Server and world headers become fakes with ping 0, rendered by TabText.section
                // with the label for the row's own server.
                case SERVER, WORLD -> fakes.add(new TabDiff.Fake(row.fakeId(),
                        sortName(in.ordered(), row),
                        TabText.section(row, config, in.label().apply(row.server())),
                        row.order(), 0));
                // Any other row kind produces nothing here but still stays in the returned rows.
                default -> {
                }
            }
        }
        return new Plan(listed, fakes, rows);
    }

    /**
     * When ordered, the sort name is a tilde plus the first eight characters of the fake id's
     * string form, so an id 123e4567-e89b-... gives "~123e4567"; unordered, TabLayout.sortName
     * derives it from the row's order.
     */
    private static String sortName(boolean ordered, TabLayout.Row row) {
        return ordered
                ? "~" + row.fakeId().toString().substring(0, 8)
                : TabLayout.sortName(row.order());
    }
}
