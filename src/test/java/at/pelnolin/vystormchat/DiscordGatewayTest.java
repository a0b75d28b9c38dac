/*
 * DiscordGateway's session rules on a scripted socket and a hand-moved clock: Identify after Hello, heartbeats,
 * a missing ACK resuming at READY's resume URL, stale callbacks, close codes choosing Identify or stop.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class DiscordGatewayTest {

    private long now;
    private final List<String> opened = new ArrayList<>();
    private final List<String> out = new ArrayList<>();
    private final List<Object> messages = new ArrayList<>();
    private DiscordGateway.Events events;
    private final DiscordGateway gateway = new DiscordGateway((uri, ev) -> {
        opened.add(uri.toString());
        events = ev;
        ev.opened(new DiscordGateway.Socket() {
            @Override public void send(String text) { out.add(text); }

            @Override public void close(int code, String reason) { out.add("close " + code); }
        });
    }, () -> now, Logger.getAnonymousLogger(), "tok", URI.create("ws://gw"), messages::add, () -> 0.5);

    /** Hello arrives; returns the op (and session id, when resuming) the gateway answers with. */
    private String hello() {
        events.text("{\"op\":10,\"d\":{\"heartbeat_interval\":1000}}");
        var sent = JsonParser.parseString(out.getLast()).getAsJsonObject();
        var d = sent.getAsJsonObject("d");
        return sent.get("op") + (d.has("session_id") ? " " + d.get("session_id").getAsString() + " " + d.get("seq") : "");
    }

    private void pulseAt(long time) {
        now = time;
        gateway.pulse();
    }

    @Test
    void identifyBeatResumeAndStop() {
        String base = "ws://gw/?v=10&encoding=json", resume = "ws://resume/?v=10&encoding=json";
        gateway.start();
        assertEquals("2", hello());
        events.text("{\"op\":0,\"t\":\"READY\",\"s\":1,\"d\":{\"session_id\":\"S\","
                + "\"resume_gateway_url\":\"ws://resume/\",\"user\":{\"id\":\"42\"}}}");
        assertEquals("42", gateway.selfId());
        events.text("{\"op\":0,\"t\":\"MESSAGE_CREATE\",\"s\":2,\"d\":{}}");
        pulseAt(500);                       // first beat at half the interval (random 0.5)
        assertEquals("{\"op\":1,\"d\":2}", out.getLast());
        events.text("{\"op\":11}");
        pulseAt(1500);
        assertEquals(3, out.size());
        pulseAt(2500);                      // the last beat got no ACK: the link counts as dead
        assertEquals("close 4000", out.getLast());
        events.text("{\"op\":0,\"t\":\"MESSAGE_CREATE\",\"s\":3,\"d\":{}}");    // stale: dropped
        pulseAt(3624);
        pulseAt(3625);                      // 1000 ms plus a quarter of jitter at 0.5
        assertEquals(List.of(base, resume), opened);
        assertEquals("6 S 2", hello());

        events.closed(4009, "");            // session timed out: identify again, backoff doubled
        assertEquals(3625 + 2250, gateway.reconnectAt());
        pulseAt(5875);
        assertEquals(base, opened.getLast());
        assertEquals("2", hello());
        events.closed(4004, "");            // a refused token stops for good
        assertEquals(DiscordGateway.State.STOPPED, gateway.state());
        pulseAt(100_000);
        assertEquals(3, opened.size());
        assertEquals(1, messages.size());
    }
}
