/*
 * Mentions: @name always, bare names with the broad setting from three letters, none in addresses, @here.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MentionsTest {

    @Test
    void resolvesNamesAndEveryoneByTheRules() {
        // Each UUID is built from two fixed longs, so expected hits can be compared by equality;
        // the map keys are lower case while the text below writes @Steve.
        UUID steve = new UUID(0, 1), al = new UUID(0, 2);
        Map<String, UUID> online = Map.of("steve", steve, "al", al);
        // Traced against the expected hits: @Steve gives steve, bare steve gives steve because the
        // third argument is true and the name has at least three letters, @al gives al, mail@steve
        // gives nothing, and the bare two-letter al gives nothing.
        List<Mentions.Hit> hits = Mentions.find("@Steve, steve and @al; mail@steve al", online, true, false);
        assertEquals(List.of(steve, steve, al), hits.stream().map(Mentions.Hit::player).toList());
        // players collapses the hits steve, steve, al to steve, al, keeping first-seen order.
        assertEquals(List.of(steve, al), List.copyOf(Mentions.players(hits)));
        // With the third argument false, a bare name without @ is no mention.
        assertTrue(Mentions.find("hi steve", online, false, false).isEmpty());
        assertTrue(Mentions.everyone(Mentions.find("@here", online, false, true)));
        // @here only counts when the fourth argument is true.
        assertTrue(Mentions.find("@here", online, false, false).isEmpty());
    }
}
