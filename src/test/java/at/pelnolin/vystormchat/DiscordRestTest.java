/*
 * DiscordRest's queue on scripted answers and a hand-moved clock: 5xx backoff and give-up, a 429 or an empty
 * rate-limit bucket blocking only its own route while order within the route holds.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class DiscordRestTest {

    private long now = 1_000_000L;
    private final ArrayDeque<DiscordRest.Response> answers = new ArrayDeque<>();
    private final List<String> sent = new ArrayList<>();
    /**
     * Records each body, then answers with the next scripted Response, or with 204 once the script
     * is empty.
     */
    private final DiscordRest rest = new DiscordRest((method, uri, headers, body) -> {
        sent.add(body);
        DiscordRest.Response answer = answers.poll();
        return answer == null ? new DiscordRest.Response(204, Map.of(), "") : answer;
    }, () -> now, Runnable::run, Logger.getAnonymousLogger(), 10, () -> "t");

    private void submit(String route, String body) {
        rest.submit(new DiscordRest.Job(route, route, URI.create("http://127.0.0.1:1/" + route), false, body, 0));
    }

    /**
     * Moves the hand-set clock forward, pulses the queue once, and checks the total number of
     * sends so far.
     */
    private void at(long plus, int expectSent) {
        now += plus;
        rest.pulse();
        assertEquals(expectSent, sent.size(), sent.toString());
    }

    @Test
    void errorsAndRateLimitsHoldBackOnlyTheirRoute() {
        answers.add(new DiscordRest.Response(500, Map.of(), ""));
        answers.add(new DiscordRest.Response(502, Map.of(), ""));
        answers.add(new DiscordRest.Response(503, Map.of(), ""));
        submit("a", "a1");
        // a1 fails with 500 at the start time. Nothing is sent after 1999 ms, and the retry goes
        // at 2000 ms. The 502 then doubles the wait to 4000 ms.
        at(1_999, 1);
        at(1, 2);
        at(3_999, 2);
        at(1, 3);
        // The 503 is the third failure. No retry follows within 60 s, and the job counts as
        // dropped.
        at(60_000, 3);
        assertEquals(1, rest.dropped());

        answers.add(new DiscordRest.Response(429, Map.of(), "{\"retry_after\":1.5}"));
        submit("b", "b1");
        submit("b", "b2");
        submit("c", "c1");
        // b1 gets a 429 with retry_after 1.5, and b2 waits behind it, while c1 on its own route is
        // sent in the same pulse. That makes 5 sends, and exactly 1500 ms later b1 and b2 go out,
        // making 7.
        at(1_499, 5);
        at(1, 7);
        // c2 succeeds but leaves 0 remaining with a reset of 2.5 s, so c3 is held until 2500 ms
        // after it.
        answers.add(new DiscordRest.Response(200, Map.of("x-ratelimit-remaining", "0",
                "x-ratelimit-reset-after", "2.5"), ""));
        submit("c", "c2");
        submit("c", "c3");
        at(2_499, 8);
        at(1, 9);
        assertEquals(List.of("b1", "c1", "b1", "b2", "c2", "c3"), sent.subList(3, 9));
        assertEquals(0, rest.queued());
    }
}
