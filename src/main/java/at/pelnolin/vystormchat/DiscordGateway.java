/*
 * Keeps one Discord gateway session alive over a pluggable transport. The transport reports socket
 * events, possibly on its own threads, into the synchronized opened, received, closed and failed
 * methods. Each event carries the generation it was opened under, so callbacks from a replaced
 * connection are dropped. No timer lives here: the owner must call pulse regularly, which sends
 * heartbeats and, in WAITING, opens the next connection once its deadline passes. start, stop and
 * presence are the controls, and the getters read under the same lock except lastError; jdk adapts
 * the JDK WebSocket client to Transport and Socket.
 */
package at.pelnolin.vystormchat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;
import java.util.logging.Logger;

/**
 * Owns the Discord gateway connection: opening the socket, the version 10 protocol
 * (Hello, Identify, Heartbeat, Resume), heartbeats, dropped connections and keeping
 * the presence.
 */
final class DiscordGateway {

    /** Where the connection stands. */
    enum State { OFF, CONNECTING, IDENTIFYING, RESUMING, READY, WAITING, STOPPED }

    /** Intents 9 (guild messages) and the privileged 15 (message content). */
    static final int INTENTS = (1 << 9) | (1 << 15);

    static final URI DEFAULT_URL = URI.create("wss://gateway.discord.gg");

    /**
     * Cap in milliseconds on the reconnect wait before jitter; retryLater reaches it from the
     * seventh attempt, where 1000 << 6 = 64000 is cut to 60000.
     */
    static final long MAX_BACKOFF = 60_000L;

    private final Transport transport;
    /**
     * Every deadline here compares against this clock, and the waits added to it are counted in
     * milliseconds.
     */
    private final LongSupplier clock;
    private final Logger log;
    private final String token;
    private final URI baseUrl;
    private final Consumer<JsonObject> messages;
    /**
     * Expected in [0, 1); it scales the first heartbeat delay and the jitter on every reconnect
     * wait.
     */
    private final DoubleSupplier random;

    private State state = State.OFF;
    private Socket socket;
    /**
     * Bumped by every connect, stop, socket close, retry and fatal stop; callbacks tagged with an
     * older value are ignored.
     */
    private int generation;

    private long interval;
    private long nextBeat;
    /**
     * Starts true so the first beat goes out; a beat clears it and op 11 sets it again, and
     * finding it still false at the next beat counts as a dead link.
     */
    private boolean acked = true;
    /**
     * Last s seen on any payload, null until the first; echoed in heartbeats and Resume, and
     * cleared when a session cannot be resumed.
     */
    private Integer sequence;
    private String sessionId;
    private URI resumeUrl;
    private String selfId;

    /**
     * Consecutive failed tries, reset by READY or RESUMED; it is the backoff exponent.
     */
    private int attempts;
    private long reconnectAt;
    private boolean resumeNext;
    private boolean stopping;

    /** Read without the lock. */
    private volatile String lastError = "";

    /**
     * Last text given to presence(); it outlives reconnects and goes out with Identify and after
     * READY.
     */
    private String presence;
    private long connectedSince;
    private int identifies;
    private int resumes;

    DiscordGateway(Transport transport,
                   LongSupplier clock,
                   Logger log,
                   String token,
                   URI baseUrl,
                   Consumer<JsonObject> messages,
                   DoubleSupplier random) {
        this.transport = transport;
        this.clock = clock;
        this.log = log;
        this.token = token;
        this.baseUrl = baseUrl == null ? DEFAULT_URL : baseUrl;
        this.messages = messages;
        this.random = random;
    }

    /**
     * Only an OFF gateway starts; after a fatal close the state is STOPPED, so stop must run first
     * to bring it back to OFF.
     */
    synchronized void start() {
        if (state != State.OFF) {
            return;
        }
        stopping = false;
        connect(false);
    }

    synchronized void stop() {
        // Set before the socket is closed so the close callback it triggers is ignored instead of
        // scheduling a retry.
        stopping = true;
        state = State.OFF;
        generation++;                 // anything still arriving is now stale
        if (socket != null) {
            try {
                socket.close(1000, "plugin disabled");
            } catch (RuntimeException ignored) {
                // Closing is best effort; the socket is gone either way.
            }
            socket = null;
        }
    }

    // ------------------------------------------------------------------ connect

    private void connect(boolean resume) {
        generation++;
        int mine = generation;
        // A resume needs a session id from an earlier READY; without one the next Hello sends
        // Identify.
        resumeNext = resume && sessionId != null;
        state = State.CONNECTING;

        URI base = resumeNext && resumeUrl != null ? resumeUrl : baseUrl;
        // A resume goes to the host READY named; the protocol version and encoding are appended.
        String glue = base.toString().contains("?") ? "&" : (base.toString().endsWith("/") ? "?" : "/?");
        // A base with a query gets &, one ending in / gets ?, any other gets /?.
        URI uri = URI.create(base + glue + "v=10&encoding=json");

        try {
            transport.open(uri, new Events() {
                @Override public void opened(Socket socket) { DiscordGateway.this.opened(mine, socket); }

                @Override public void text(String message) { received(mine, message); }

                @Override public void closed(int code, String reason) { DiscordGateway.this.closed(mine, code, reason); }

                @Override public void failed(Throwable error) { DiscordGateway.this.failed(mine, error); }
            });
        } catch (RuntimeException failure) {
            lastError = "could not connect (" + failure.getClass().getSimpleName() + ")";
            // A transport that throws at once is treated like a failed connection: backoff, then
            // pulse tries again.
            retryLater(resume);
        }
    }

    private synchronized void opened(int mine, Socket opened) {
        // A socket that opens after stop or after a newer connect is closed here rather than left
        // open.
        if (mine != generation || stopping) {
            opened.close(1000, "old connection");
            return;
        }
        socket = opened;
        connectedSince = clock.getAsLong();
        // Hello comes next; nothing is identified before the heartbeat interval is known.
    }

    // ------------------------------------------------------------------ receive

    private synchronized void received(int mine, String message) {
        // Events from an older generation may still arrive; they are dropped here.
        if (mine != generation || stopping) {
            return;
        }
        JsonObject payload;
        try {
            // Anything that is not a JSON object is logged at fine level and skipped without
            // touching the connection.
            payload = JsonParser.parseString(message).getAsJsonObject();
        } catch (RuntimeException broken) {
            log.fine("Discord gateway: unreadable payload");
            return;
        }
        int op = payload.get("op") != null && payload.get("op").isJsonPrimitive()
                ? payload.get("op").getAsInt() : -1;

        JsonElement s = payload.get("s");
        if (s != null && !s.isJsonNull()) {
            // The sequence updates before the opcode is handled, so a dispatch's own number is
            // already used by later heartbeats.
            sequence = s.getAsInt();
        }
        JsonElement d = payload.get("d");
        long now = clock.getAsLong();

        switch (op) {
            case 10 -> { // Hello: start the heartbeat and enter a session.
                // Example: interval 41250 and random 0.4 put the first beat at now + 16500, which
                // pulse sends.
                interval = d.getAsJsonObject().get("heartbeat_interval").getAsLong();
                // The first beat comes at a random moment within the interval.
                nextBeat = now + (long) (interval * random.getAsDouble());
                acked = true;
                // connect set this only when a session id existed, so Resume carries that id.
                if (resumeNext) {
                    state = State.RESUMING;
                    resumes++;
                    JsonObject resume = new JsonObject();
                    resume.addProperty("token", token);
                    resume.addProperty("session_id", sessionId);
                    if (sequence == null) {
                        // A null seq is written as JSON null rather than left out.
                        resume.add("seq", JsonNull.INSTANCE);
                    } else {
                        resume.addProperty("seq", sequence.intValue());
                    }
                    send(6, resume);
                } else {
                    state = State.IDENTIFYING;
                    identifies++;
                    send(2, identify());
                }
            }
            case 11 -> acked = true;        // Heartbeat ACK
            // Answers at once and restarts the beat schedule from now.
            case 1 -> heartbeat(now);       // Discord asked for a beat out of turn
            // Closes the socket, counts an attempt and waits out the backoff before resuming.
            case 7 -> reconnect(true, "Discord asked for a reconnect");   // Reconnect
            case 9 -> {                      // Invalid Session
                // Without a true d the session is forgotten, so the next Hello sends Identify.
                boolean resumable = d != null && d.isJsonPrimitive() && d.getAsBoolean();
                if (!resumable) {
                    sessionId = null;
                    sequence = null;
                    resumeUrl = null;
                }
                // closeSocket bumps the generation, so the close event this causes is ignored and
                // does not schedule a second retry.
                closeSocket(4000, "invalid session");
                // Unlike retryLater this counts no attempt; random 0.5 gives a wait of 1000 + 2000
                // = 3000 ms.
                state = State.WAITING;
                // Wait one to five seconds before connecting again.
                reconnectAt = now + 1_000L + (long) (4_000 * random.getAsDouble());
                resumeNext = resumable;
            }
            // A missing or non-primitive t becomes the empty string, which dispatch ignores.
            case 0 -> dispatch(payload.get("t") != null && payload.get("t").isJsonPrimitive()
                    ? payload.get("t").getAsString() : "", d, now);
            default -> {
                // Not a protocol message; nothing to do with it.
            }
        }
    }

    /**
     * Runs inside received, so the gateway lock is held throughout.
     */
    private void dispatch(String type, JsonElement d, long now) {
        switch (type) {
            case "READY" -> {
                JsonObject ready = d.getAsJsonObject();
                sessionId = ready.get("session_id").getAsString();
                // Without the field an earlier resumeUrl is kept; connect falls back to baseUrl
                // when none was ever set.
                if (ready.has("resume_gateway_url")) {
                    resumeUrl = URI.create(ready.get("resume_gateway_url").getAsString());
                }
                JsonObject user = ready.getAsJsonObject("user");
                if (user != null) {
                    selfId = user.get("id").getAsString();
                }
                state = State.READY;
                // A working session ends the backoff streak, so the next failure waits 1000 ms
                // again.
                attempts = 0;
                lastError = "";
                // The presence was already part of Identify; it is sent again here as its own
                // update.
                if (presence != null) {
                    send(3, presenceData(presence));
                }
            }
            // RESUMED keeps the session id and sequence; only the error and backoff streak are
            // reset.
            case "RESUMED" -> {
                state = State.READY;
                attempts = 0;
                lastError = "";
            }
            case "MESSAGE_CREATE" -> {
                if (d == null || !d.isJsonObject()) {
                    return;
                }
                try {
                    // The consumer runs on the transport's thread with the gateway lock held, so a
                    // slow consumer delays heartbeats; a throw is logged and the connection stays
                    // up.
                    messages.accept(d.getAsJsonObject());
                } catch (RuntimeException failure) {
                    // One bad message must not take the connection down with it.
                    log.warning("Discord: a message from Discord could not be shown ("
                            + failure.getClass().getSimpleName() + ")");
                }
            }
            default -> {
                // Every other event is ignored.
            }
        }
    }

    // --------------------------------------------------------------- identify

    private JsonObject identify() {
        JsonObject data = new JsonObject();
        data.addProperty("token", token);
        data.addProperty("intents", INTENTS);
        JsonObject properties = new JsonObject();
        // Locale.ROOT keeps the lower-casing independent of the default locale.
        properties.addProperty("os", System.getProperty("os.name", "unknown").toLowerCase(Locale.ROOT));
        properties.addProperty("browser", "VystormChat");
        properties.addProperty("device", "VystormChat");
        data.add("properties", properties);
        if (presence != null) {
            data.add("presence", presenceData(presence));
        }
        return data;
    }

    private static JsonObject presenceData(String text) {
        JsonObject data = new JsonObject();
        data.add("since", JsonNull.INSTANCE);
        JsonArray activities = new JsonArray();
        JsonObject activity = new JsonObject();
        activity.addProperty("name", "Custom Status");
        activity.addProperty("type", 4);
        // The text goes in the activity's state field after DiscordText.cut with 128.
        activity.addProperty("state", DiscordText.cut(text, 128));
        activities.add(activity);
        data.add("activities", activities);
        data.addProperty("status", "online");
        data.addProperty("afk", false);
        return data;
    }

    /** Show {@code text} as the custom status. Sent now if connected and repeated on reconnect. */
    synchronized void presence(String text) {
        // Stored even when not READY, so the next Identify and READY send it.
        presence = text;
        if (state == State.READY) {
            send(3, presenceData(text));
        }
    }

    // -------------------------------------------------------------- heartbeat

    private void heartbeat(long now) {
        // Built by hand in the same op and d shape as send, with d the last sequence or null.
        JsonObject beat = new JsonObject();
        beat.addProperty("op", 1);
        if (sequence == null) {
            beat.add("d", JsonNull.INSTANCE);
        } else {
            beat.addProperty("d", sequence.intValue());
        }
        sendRaw(beat.toString());
        // Only op 11 sets it again; pulse checks it when nextBeat comes round.
        acked = false;
        nextBeat = now + interval;
    }

    /** Drive the heartbeat and the reconnect wait. */
    synchronized void pulse() {
        if (stopping) {
            return;
        }
        long now = clock.getAsLong();
        // In WAITING only the reconnect deadline matters; connect resumes only if a session id is
        // still known.
        if (state == State.WAITING) {
            if (now >= reconnectAt) {
                connect(resumeNext);
            }
            return;
        }
        boolean beating = state == State.IDENTIFYING || state == State.RESUMING || state == State.READY;
        // Outside IDENTIFYING, RESUMING and READY nothing beats, and a zero interval means no
        // Hello has ever arrived.
        if (!beating || interval <= 0 || now < nextBeat) {
            return;
        }
        if (acked) {
            heartbeat(now);
        } else {
            // The last beat was never acknowledged; the connection is taken as dead.
            reconnect(true, "no heartbeat answer from Discord");
        }
    }

    // -------------------------------------------------------------- reconnect

    private void reconnect(boolean resume, String why) {
        lastError = why;
        closeSocket(4000, "reconnect");
        retryLater(resume);
    }

    private void retryLater(boolean resume) {
        generation++;               // whatever was in flight no longer exists
        attempts++;
        // Attempt 1 waits 1000 ms, attempt 3 waits 4000, and from attempt 7 the shift gives 64000,
        // capped at 60000; the inner min keeps long streaks from overflowing the shift.
        long wait = Math.min(MAX_BACKOFF, 1_000L << Math.min(6, attempts - 1));
        // Up to 25% jitter is added: wait 4000 with random 0.5 gives 4500.
        reconnectAt = clock.getAsLong() + wait + (long) (wait * 0.25 * random.getAsDouble());
        resumeNext = resume;
        state = State.WAITING;
    }

    private void closeSocket(int code, String reason) {
        Socket old = socket;
        // Cleared first so sendRaw stops using it, and the generation bump makes its close event
        // stale.
        socket = null;
        generation++;
        if (old != null) {
            try {
                old.close(code, reason);
            } catch (RuntimeException ignored) {
                // Best effort; the connection is being replaced.
            }
        }
    }

    private synchronized void closed(int mine, int code, String reason) {
        if (mine != generation || stopping) {
            return;
        }
        // The socket is already gone, so only state and retry scheduling remain.
        socket = null;
        switch (code) {
            // These codes end the gateway: fatal sets STOPPED, which pulse never acts on, so only
            // stop and then start connect again.
            case 4004 -> fatal(
                    "Discord refused the bot token (4004). Put a valid token into discord-token.txt and run /vchat reload.");
            case 4010, 4011, 4012 -> fatal(
                    "Discord closed the connection (" + code + "); the bot cannot connect with these settings.");
            case 4013 -> fatal(
                    "Discord refused the gateway intents (4013).");
            case 4014 -> fatal(
                    "The bot may not read message content (4014): switch on \"Message Content Intent\" for the"
                            + " bot in the Discord developer portal, then run /vchat reload.");
            case 4007, 4009 -> {
                // The session died; only a fresh Identify brings the bot back.
                sessionId = null;
                sequence = null;
                resumeUrl = null;
                lastError = "session expired (" + code + "), connecting again";
                retryLater(false);
            }
            default -> {
                lastError = "connection closed (" + code + "), connecting again";
                // Any other code retries, resuming when a session is known.
                retryLater(sessionId != null);
            }
        }
    }

    private void fatal(String why) {
        lastError = why;
        state = State.STOPPED;
        // Bumped so any late callback from this connection is ignored.
        generation++;
        log.warning("Discord: " + why);
    }

    private synchronized void failed(int mine, Throwable error) {
        if (mine != generation || stopping) {
            return;
        }
        socket = null;
        lastError = "connection failed (" + error.getClass().getSimpleName() + "), connecting again";
        // Same retry path as a non-fatal close, resuming when a session is known.
        retryLater(sessionId != null);
    }

    // ------------------------------------------------------------------- send

    private void send(int op, JsonElement data) {
        JsonObject payload = new JsonObject();
        payload.addProperty("op", op);
        payload.add("d", data);
        sendRaw(payload.toString());
    }

    private void sendRaw(String text) {
        Socket current = socket;
        // With no socket the payload is dropped, e.g. a beat due while none is open.
        if (current == null) {
            return;
        }
        try {
            // A failure is only recorded; the missing ack at the next pulse triggers the
            // reconnect.
            current.send(text);
        } catch (RuntimeException failure) {
            // A dead connection is caught by the missing heartbeat answer.
            lastError = "send failed (" + failure.getClass().getSimpleName() + ")";
        }
    }

    // ------------------------------------------------------------- inspection

    synchronized State state() {
        return state;
    }

    synchronized String selfId() {
        return selfId;
    }

    synchronized String sessionId() {
        return sessionId;
    }

    synchronized Integer sequence() {
        return sequence;
    }

    synchronized long reconnectAt() {
        return reconnectAt;
    }

    synchronized int attempts() {
        return attempts;
    }

    synchronized int identifies() {
        return identifies;
    }

    synchronized int resumes() {
        return resumes;
    }

    synchronized long connectedSince() {
        return connectedSince;
    }

    /**
     * Not synchronized; the volatile field lets status readers skip the lock.
     */
    String lastError() {
        return lastError;
    }

    // --------------------------------------------------------------- transport

    /** Everything the connection reports. */
    interface Events {
        /**
         * The only way the gateway gets the socket, since open returns nothing.
         */
        void opened(Socket socket);

        void text(String message);

        void closed(int code, String reason);

        void failed(Throwable error);
    }

    /** One open connection. */
    interface Socket {
        void send(String text);

        void close(int code, String reason);
    }

    /** How to reach Discord. */
    interface Transport {
        /**
         * May call back on another thread, or throw at once, which connect treats as a failure.
         */
        void open(URI uri, Events events);
    }

    /** The JDK WebSocket client. */
    static Transport jdk() {
        // One client serves every open; its 10 second connect timeout is repeated on each
        // WebSocket builder.
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();
        return (uri, events) -> {
            // Each open gets its own buffer, joining partial text frames until last is true.
            StringBuilder buffer = new StringBuilder();
            WebSocket.Listener listener = new WebSocket.Listener() {
                @Override public void onOpen(WebSocket webSocket) {
                    events.opened(socket(webSocket));
                    // The JDK client delivers only as many messages as requested, so each callback
                    // asks for one more.
                    webSocket.request(1);
                }

                @Override public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                    buffer.append(data);
                    if (last) {
                        String message = buffer.toString();
                        buffer.setLength(0);
                        events.text(message);
                    }
                    webSocket.request(1);
                    return null;
                }

                @Override public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
                    events.closed(statusCode, reason);
                    return null;
                }

                @Override public void onError(WebSocket webSocket, Throwable error) {
                    events.failed(error);
                }
            };
            client.newWebSocketBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .buildAsync(uri, listener)
                    .whenComplete((webSocket, error) -> {
                        // Only a failed handshake is reported here; success already arrived
                        // through onOpen.
                        if (error != null) {
                            events.failed(error);
                        }
                    });
        };
    }

    private static Socket socket(WebSocket webSocket) {
        return new Socket() {
            // Tail of the send chain; the JDK WebSocket allows one outstanding sendText, so each
            // send waits for the previous.
            private CompletableFuture<?> last = CompletableFuture.completedFuture(null);

            @Override public synchronized void send(String text) {
                // handle turns an earlier failed send into null, so one failure does not block
                // every later message.
                last = last.handle((ok, failure) -> null).thenCompose(ignored -> webSocket.sendText(text, true));
            }

            @Override public synchronized void close(int code, String reason) {
                // Waits for queued sends, then sends close; whatever the outcome, or after three
                // seconds, abort drops the connection.
                last.handle((ok, failure) -> null)
                        .thenCompose(ignored -> webSocket.sendClose(code, reason))
                        .orTimeout(3, TimeUnit.SECONDS)
                        .whenComplete((ok, failure) -> webSocket.abort());
            }
        };
    }
}
