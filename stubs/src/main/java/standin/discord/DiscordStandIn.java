/*
 * Stands in for Discord on the loopback address: its REST API (webhook executes and bot posts to
 * POST /channels/{id}/messages, with rate-limit headers, 429, 401, 404 and 400 answers) over
 * com.sun.net.httpserver, and its gateway (version 10, JSON: Hello, Identify, Ready, heartbeat
 * ACK, Resume with replay, presence updates, Reconnect) over a small WebSocket server written on a
 * ServerSocket. Lines typed into it become MESSAGE_CREATE dispatches. Everything it receives is
 * printed, one line each. start also sets the two system properties the plugin reads for the API
 * and gateway addresses; install wires it into the stand-in server as the console verb "discord".
 */
package standin.discord;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.server.StandInServer;

/** A local Discord that prints what the plugin sends and sends typed lines back through the gateway. */
public final class DiscordStandIn {

    /** The system properties ChatPlugin reads for the REST and gateway addresses. */
    public static final String API_PROPERTY = "vystormchat.discord.api";
    public static final String GATEWAY_PROPERTY = "vystormchat.discord.gateway";
    /** The bot token the stand-in accepts unless another one is given. */
    public static final String TOKEN = "standin-bot-token";
    /** The bot user the gateway names in READY. */
    public static final String BOT_ID = "1100000000000000001";
    static final String GUILD_ID = "1100000000000000002";
    /** Requests a route may make per window before Discord answers 429. */
    static final int LIMIT = 5;
    static final long WINDOW = 2000L;

    private static final Pattern HOOK = Pattern.compile("/api(?:/v\\d+)?/webhooks/(\\d+)/([\\w-]+)");
    private static final Pattern CHANNEL = Pattern.compile("/api(?:/v\\d+)?/channels/(\\d+)/messages");
    private static final Pattern MENTION = Pattern.compile("<@!?(\\d+)>");
    private static final long EPOCH = 1420070400000L;

    /** The stand-in the console verb works on, and the one install started. */
    private static volatile DiscordStandIn running, owned;

    private final String token;
    private final Consumer<String> out;
    private final HttpServer http;
    private final ServerSocket gate;
    private final List<String> received = new ArrayList<>();
    /** Discord users seen so far, id to name; mentions resolve against it. */
    private final Map<String, String> users = new HashMap<>(Map.of(BOT_ID, "Stand-in Bot"));
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, long[]> buckets = new HashMap<>();
    private final List<Conn> conns = new ArrayList<>();
    /** The newest message, which a reply refers to. */
    private JsonObject last;
    private long sequence;
    /** The next REST answer, forced from the console: status, retry_after seconds, global. */
    private int failStatus;
    private double failAfter;
    private boolean failGlobal;

    private DiscordStandIn(int port, String token, Consumer<String> out) throws IOException {
        this.token = token;
        this.out = out;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, port), 0);
        http.createContext("/", this::rest);
        http.start();
        gate = new ServerSocket(0, 50, loopback);
        Thread accept = new Thread(this::accept, "discord-standin-gateway");
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Starts on the given port (0: a free one) and points the plugin at it through the system
     * properties. The first one running also serves the console verb of a stand-in server started later.
     */
    public static DiscordStandIn start(int port, String token, Consumer<String> out) throws IOException {
        DiscordStandIn standIn = new DiscordStandIn(port, token, out);
        System.setProperty(API_PROPERTY, standIn.api().toString());
        System.setProperty(GATEWAY_PROPERTY, standIn.gateway().toString());
        if (running == null) running = standIn;
        return standIn;
    }

    /**
     * Called by the stand-in server before plugins are enabled: starts a stand-in for --discord[=PORT]
     * (unless one already runs in this JVM) and adds the console verb "discord".
     */
    public static void install(StandInServer server) throws IOException {
        String option = server.option("discord", null);
        if (option != null && running == null) {
            owned = start(option.matches("\\d+") ? Integer.parseInt(option) : 0,
                    server.option("discord-token", TOKEN), text -> StandInServer.print("discord", text));
        }
        DiscordStandIn standIn = running;
        if (standIn == null) return;
        standIn.print("listening: api " + standIn.api() + ", gateway " + standIn.gateway()
                + ", webhooks " + standIn.webhook("<id>"));
        server.verb("discord", (s, args) -> standIn.command(args));
    }

    /** Called by the stand-in server after plugins are disabled: stops what install started. */
    public static void uninstall() {
        DiscordStandIn standIn = owned;
        owned = null;
        if (standIn != null) standIn.stop();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public URI api() {
        return URI.create("http://" + host() + ":" + port() + "/api/v10");
    }

    public URI gateway() {
        return URI.create("ws://" + host() + ":" + gate.getLocalPort());
    }

    /** A webhook URL of this stand-in with the given id. */
    public String webhook(String id) {
        return "http://" + host() + ":" + port() + "/api/webhooks/" + id + "/standin-webhook-token";
    }

    private static String host() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }

    /** Every line printed so far, oldest first. */
    public List<String> received() {
        synchronized (received) {
            return List.copyOf(received);
        }
    }

    public void stop() {
        if (running == this) running = null;
        http.stop(0);
        try {
            gate.close();
        } catch (IOException ignored) {
            // already closed
        }
        synchronized (this) {
            conns.forEach(Conn::drop);
        }
        System.getProperties().remove(API_PROPERTY, api().toString());
        System.getProperties().remove(GATEWAY_PROPERTY, gateway().toString());
    }

    private void print(String text) {
        String line = text.replace("\r", "").replace("\n", "\\n");
        synchronized (received) {
            received.add(line);
        }
        out.accept(line);
    }

    private synchronized String snowflake() {
        // The low 22 bits hold only a running counter. Discord splits them into worker id, process
        // id and a 12-bit increment. The timestamp part still counts from the Discord epoch, as on
        // Discord.
        return Long.toString(((System.currentTimeMillis() - EPOCH) << 22) | (++sequence & 0x3FFFFF));
    }

    // --- console ------------------------------------------------------------------------------

    /** One console line after the verb: say, reply, file, fail, reconnect or status. */
    public void command(String[] a) {
        String verb = a.length == 0 ? "status" : a[0].toLowerCase(Locale.ROOT);
        switch (verb) {
            case "say", "reply" -> {
                if (a.length < 5) { usage(); return; }
                message(a[1], a[2], a[3], String.join(" ", Arrays.copyOfRange(a, 4, a.length)), null, verb.equals("reply"));
            }
            case "file" -> {
                if (a.length < 5) { usage(); return; }
                message(a[1], a[2], a[3], String.join(" ", Arrays.copyOfRange(a, 5, a.length)), a[4], false);
            }
            case "fail" -> {
                if (a.length < 2 || !a[1].matches("\\d{3}")) { usage(); return; }
                fail(Integer.parseInt(a[1]), a.length > 2 ? Double.parseDouble(a[2]) : 1.0,
                        a.length > 3 && a[3].equalsIgnoreCase("global"));
            }
            case "reconnect" -> reconnect();
            case "status" -> status();
            default -> usage();
        }
    }

    private void usage() {
        print("usage: discord say|reply <channelId> <userId> <name> <text> | discord file <channelId> <userId> <name> <url> [text]"
                + " | discord fail <status> [retry-after-seconds] [global] | discord reconnect | discord status");
    }

    private synchronized void status() {
        long live = sessions.values().stream().filter(s -> s.conn != null).count();
        print("status: api " + api() + ", gateway " + gateway() + ", " + live + " of " + sessions.size()
                + " sessions connected");
    }

    /** The next REST request is answered with this status (429: with retry_after seconds). */
    public synchronized void fail(int status, double retryAfter, boolean global) {
        failStatus = status;
        failAfter = retryAfter;
        failGlobal = global;
    }

    /** Asks every connected bot to reconnect (opcode 7), as Discord does before it moves a session. */
    public synchronized void reconnect() {
        for (Session s : sessions.values()) if (s.conn != null) s.conn.send("{\"op\":7,\"d\":null}");
        print("gateway: reconnect asked");
    }

    /**
     * A member writes into a channel: the message is stored and dispatched as MESSAGE_CREATE. A
     * reply refers to the newest message; {@code file} adds one attachment. Returns the message id.
     */
    public synchronized String message(String channel, String userId, String name, String text, String file, boolean reply) {
        users.put(userId, name);
        JsonObject m = new JsonObject();
        String id = snowflake();
        m.addProperty("id", id);
        m.addProperty("channel_id", channel);
        m.addProperty("guild_id", GUILD_ID);
        m.addProperty("type", reply && last != null ? 19 : 0);
        m.addProperty("content", text);
        m.add("author", user(userId, name, false));
        m.add("member", member());
        JsonArray mentions = new JsonArray();
        for (Matcher at = MENTION.matcher(text); at.find(); ) {
            String who = users.get(at.group(1));
            if (who == null) continue;
            JsonObject mentioned = user(at.group(1), who, at.group(1).equals(BOT_ID));
            mentioned.add("member", member());
            mentions.add(mentioned);
        }
        m.add("mentions", mentions);
        JsonArray attachments = new JsonArray();
        if (file != null) {
            JsonObject attachment = new JsonObject();
            attachment.addProperty("id", snowflake());
            attachment.addProperty("filename", file.substring(file.lastIndexOf('/') + 1));
            attachment.addProperty("url", file);
            attachment.addProperty("proxy_url", file);
            attachments.add(attachment);
        }
        m.add("attachments", attachments);
        m.addProperty("timestamp", Instant.now().toString());
        String to = "";
        if (reply && last != null) {
            JsonObject reference = new JsonObject();
            reference.addProperty("message_id", last.get("id").getAsString());
            reference.add("channel_id", last.get("channel_id"));
            m.add("message_reference", reference);
            JsonObject referenced = last.deepCopy();
            referenced.remove("referenced_message");
            m.add("referenced_message", referenced);
            to = " (reply to " + last.getAsJsonObject("author").get("username").getAsString() + ")";
        }
        long live = sessions.values().stream().filter(s -> s.conn != null).count();
        print("message " + id + " in " + channel + " by " + name + to + ": " + text
                + (file == null ? "" : " [file " + file + "]") + (live == 0 ? " (no bot connected)" : ""));
        created(m);
        return id;
    }

    private static JsonObject user(String id, String name, boolean bot) {
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("username", name);
        if (!bot) user.addProperty("global_name", name);
        user.addProperty("discriminator", "0");
        user.addProperty("bot", bot);
        return user;
    }

    private static JsonObject member() {
        JsonObject member = new JsonObject();
        // Every member has a null nick and no roles, whoever the user is, while Discord gives the
        // member's real nickname and roles.
        member.add("nick", JsonNull.INSTANCE);
        member.add("roles", new JsonArray());
        return member;
    }

    /** Stores a channel message and sends it to every session whose intents cover guild messages. */
    private void created(JsonObject m) {
        last = m;
        for (Session s : sessions.values()) {
            if ((s.intents & (1 << 9)) == 0) continue;
            JsonObject seen = m.deepCopy();
            // Without the message content intent, the content and attachments are always emptied
            // here. Discord still sends them for messages the bot itself posted and for messages
            // that mention the bot.
            if ((s.intents & (1 << 15)) == 0) { // without the message content intent
                seen.addProperty("content", "");
                seen.add("attachments", new JsonArray());
            }
            dispatch(s, "MESSAGE_CREATE", seen);
        }
    }

    // --- REST ---------------------------------------------------------------------------------

    private void rest(HttpExchange x) throws IOException {
        try (x) {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Matcher hook = HOOK.matcher(x.getRequestURI().getPath());
            Matcher channel = CHANNEL.matcher(x.getRequestURI().getPath());
            boolean isHook = hook.matches();
            if (!isHook && !channel.matches() || !x.getRequestMethod().equals("POST")) {
                answer(x, 404, error("404: Not Found", 0));
                return;
            }
            String route = isHook ? "webhook " + hook.group(1) : "bot " + channel.group(1);
            JsonObject answer;
            int status;
            synchronized (this) {
                long now = System.currentTimeMillis();
                long[] bucket = buckets.computeIfAbsent(route, k -> new long[2]);
                if (now - bucket[0] >= WINDOW) {
                    bucket[0] = now;
                    bucket[1] = 0;
                }
                double resetAfter = (bucket[0] + WINDOW - now) / 1000.0;
                boolean over = bucket[1] >= LIMIT;
                if (!over && failStatus == 0) bucket[1]++;
                x.getResponseHeaders().add("X-RateLimit-Limit", Integer.toString(LIMIT));
                x.getResponseHeaders().add("X-RateLimit-Remaining", Long.toString(LIMIT - bucket[1]));
                x.getResponseHeaders().add("X-RateLimit-Reset-After", String.format(Locale.ROOT, "%.3f", resetAfter));
                x.getResponseHeaders().add("X-RateLimit-Bucket", Integer.toHexString(route.hashCode()));
                JsonObject json = parse(body);
                String content = json == null ? null : string(json, "content");
                if (failStatus != 0) {
                    status = failStatus;
                    failStatus = 0;
                    answer = status == 429 ? limited(x, failAfter, failGlobal)
                            : status == 401 ? error("401: Unauthorized", 0)
                            : status == 404 ? (isHook ? error("Unknown Webhook", 10015) : error("Unknown Channel", 10003))
                            : error(status + ": stand-in failure", 0);
                } else if (!isHook && !("Bot " + token).equals(x.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                    answer = error("401: Unauthorized", 0);
                } else if (over) {
                    status = 429;
                    answer = limited(x, resetAfter, false);
                } else if (json == null) {
                    status = 400;
                    answer = error("The request body contains invalid JSON.", 50109);
                } else if (content == null || content.isBlank() || content.length() > 2000) {
                    status = 400;
                    answer = content == null || content.isBlank() ? error("Cannot send an empty message", 50006)
                            : error("Invalid Form Body (content: Must be 2000 or fewer in length.)", 50035);
                } else {
                    // A webhook message is stored as the newest message but goes out to no gateway
                    // session. On Discord, a webhook post in a channel reaches bots as
                    // MESSAGE_CREATE with webhook_id set.
                    answer = isHook ? hooked(hook.group(1), json, content) : posted(channel.group(1), content);
                    String query = x.getRequestURI().getQuery();
                    status = isHook && (query == null || !query.matches("(.*&)?wait=true(&.*)?")) ? 204 : 200;
                }
                if (status >= 300) print("answered " + status + " to " + route
                        + (status == 429 ? " (retry after " + answer.get("retry_after") + " s)" : ""));
            }
            answer(x, status, answer);
        }
    }

    /** A webhook execute: the message appears under the given name and avatar. */
    private JsonObject hooked(String id, JsonObject json, String content) {
        String name = string(json, "username");
        String avatar = string(json, "avatar_url");
        JsonObject m = stored(content, user(id, name == null ? "Webhook" : name, true));
        m.addProperty("webhook_id", id);
        print("webhook " + id + (name == null ? "" : " " + name) + (avatar == null ? "" : " (" + avatar + ")")
                + ": " + content);
        last = m;
        return m;
    }

    /** A bot post into a channel; the bot's own gateway sees it too, as on Discord. */
    private JsonObject posted(String channel, String content) {
        JsonObject m = stored(content, user(BOT_ID, "Stand-in Bot", true));
        m.addProperty("channel_id", channel);
        m.addProperty("guild_id", GUILD_ID);
        print("bot " + channel + ": " + content);
        created(m);
        return m;
    }

    private JsonObject stored(String content, JsonObject author) {
        JsonObject m = new JsonObject();
        m.addProperty("id", snowflake());
        m.addProperty("type", 0);
        m.addProperty("content", content);
        m.add("author", author);
        m.add("mentions", new JsonArray());
        m.add("attachments", new JsonArray());
        m.addProperty("timestamp", Instant.now().toString());
        return m;
    }

    private static JsonObject limited(HttpExchange x, double retryAfter, boolean global) {
        JsonObject answer = error("You are being rate limited.", 0);
        answer.addProperty("retry_after", retryAfter);
        answer.addProperty("global", global);
        x.getResponseHeaders().set("Retry-After", Long.toString((long) Math.ceil(retryAfter)));
        x.getResponseHeaders().set("X-RateLimit-Scope", global ? "global" : "user");
        if (global) x.getResponseHeaders().set("X-RateLimit-Global", "true");
        return answer;
    }

    private static JsonObject error(String message, int code) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("code", code);
        return error;
    }

    private static void answer(HttpExchange x, int status, JsonObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        if (status != 204) x.getResponseBody().write(bytes);
    }

    private static JsonObject parse(String text) {
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException notJson) {
            return null;
        }
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    // --- gateway ------------------------------------------------------------------------------

    /** One gateway session: what it was sent, so a Resume can replay what it missed. */
    private static final class Session {
        final String id = UUID.randomUUID().toString().replace("-", "");
        final int intents;
        final List<String> events = new ArrayList<>();
        int seq;
        Conn conn;

        Session(int intents) {
            this.intents = intents;
        }
    }

    private void accept() {
        while (!gate.isClosed()) {
            try {
                Conn conn = new Conn(gate.accept());
                synchronized (this) {
                    conns.add(conn);
                }
                Thread thread = new Thread(conn::run, "discord-standin-socket");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private synchronized void payload(Conn c, String text) {
        try {
            JsonObject p = JsonParser.parseString(text).getAsJsonObject();
            int op = p.get("op").getAsInt();
            JsonElement d = p.get("d");
            if (c.session == null && op != 1 && op != 2 && op != 6) {
                c.close(4003, "Not authenticated.");
                return;
            }
            switch (op) {
                case 1 -> c.send("{\"op\":11}");
                case 2 -> identify(c, d.getAsJsonObject());
                case 3 -> presence(d.getAsJsonObject());
                case 6 -> resume(c, d.getAsJsonObject());
                // Only opcodes 1, 2, 3 and 6 are served. Request Guild Members (8) and Voice State
                // Update (4) close the connection with 4001 here, though Discord accepts both.
                default -> c.close(4001, "Unknown opcode.");
            }
        } catch (RuntimeException broken) {
            c.close(4002, "Error while decoding payload.");
        }
    }

    private void identify(Conn c, JsonObject d) {
        if (!token.equals(string(d, "token"))) {
            print("gateway: identify with a wrong token");
            c.close(4004, "Authentication failed.");
            return;
        }
        sessions.values().removeIf(s -> s.conn == null);
        Session s = new Session(d.get("intents").getAsInt());
        s.conn = c;
        c.session = s;
        sessions.put(s.id, s);
        print("gateway: identify, intents " + s.intents + ", session " + s.id);
        if (d.has("presence")) presence(d.getAsJsonObject("presence"));
        JsonObject ready = new JsonObject();
        ready.addProperty("v", 10);
        ready.add("user", user(BOT_ID, "Stand-in Bot", true));
        ready.addProperty("session_id", s.id);
        ready.addProperty("resume_gateway_url", gateway().toString());
        JsonObject guild = new JsonObject();
        guild.addProperty("id", GUILD_ID);
        guild.addProperty("unavailable", true);
        JsonArray guilds = new JsonArray();
        guilds.add(guild);
        ready.add("guilds", guilds);
        // READY lists the guild as unavailable, and no GUILD_CREATE follows. Discord sends a
        // GUILD_CREATE for each guild after READY.
        dispatch(s, "READY", ready);
    }

    private void resume(Conn c, JsonObject d) {
        Session s = sessions.get(string(d, "session_id"));
        if (s == null || !token.equals(string(d, "token"))) {
            print("gateway: resume refused, no such session");
            c.send("{\"op\":9,\"d\":false}");
            return;
        }
        s.conn = c;
        c.session = s;
        int seq = d.get("seq") == null || d.get("seq").isJsonNull() ? 0 : d.get("seq").getAsInt();
        List<String> missed = List.copyOf(s.events.subList(Math.min(seq, s.events.size()), s.events.size()));
        print("gateway: resume session " + s.id + " from " + seq + ", " + missed.size() + " missed");
        missed.forEach(c::send);
        dispatch(s, "RESUMED", new JsonObject());
    }

    private void presence(JsonObject d) {
        String state = "";
        for (JsonElement activity : d.getAsJsonArray("activities")) {
            String text = string(activity.getAsJsonObject(), "state");
            state = text != null ? text : string(activity.getAsJsonObject(), "name");
        }
        print("presence " + string(d, "status") + ": " + state);
    }

    private void dispatch(Session s, String type, JsonObject d) {
        JsonObject p = new JsonObject();
        p.addProperty("op", 0);
        p.addProperty("t", type);
        p.addProperty("s", ++s.seq);
        p.add("d", d);
        String text = p.toString();
        s.events.add(text);
        if (s.conn != null) s.conn.send(text);
    }

    private synchronized void closed(Conn c, int code) {
        conns.remove(c);
        Session s = c.session;
        if (s != null && s.conn == c) {
            s.conn = null;
            // A normal close ends the session; any other one leaves it resumable.
            if (code == 1000 || code == 1001) sessions.remove(s.id);
        }
        print("gateway: closed " + code);
    }

    /** One WebSocket connection: the handshake, then frames (client frames masked, ours not). */
    private final class Conn {
        final Socket socket;
        final OutputStream os;
        Session session;
        volatile boolean closing;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.os = socket.getOutputStream();
        }

        void run() {
            int code = 1006;
            try (socket) {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                String request = line(in);
                String key = null;
                for (String header = line(in); !header.isEmpty(); header = line(in)) {
                    if (header.regionMatches(true, 0, "Sec-WebSocket-Key:", 0, 18)) key = header.substring(18).strip();
                }
                if (key == null) {
                    os.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                os.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept(key) + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                // The query is checked only for v=10. An encoding or compress parameter is
                // ignored, and frames always go out as plain JSON text, while Discord honours
                // encoding=etf and zlib-stream compression.
                if (request.contains("v=10")) {
                    send("{\"op\":10,\"d\":{\"heartbeat_interval\":41250},\"s\":null,\"t\":null}");
                } else {
                    close(4012, "Invalid API version");
                }
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                while (true) {
                    int b0 = in.read();
                    if (b0 < 0) break;
                    int b1 = in.readUnsignedByte();
                    long length = b1 & 127;
                    if (length == 126) length = in.readUnsignedShort();
                    else if (length == 127) length = in.readLong();
                    byte[] mask = new byte[4];
                    if ((b1 & 128) != 0) in.readFully(mask);
                    byte[] data = new byte[(int) length];
                    in.readFully(data);
                    for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
                    int op = b0 & 15;
                    if (op == 8) {
                        code = data.length >= 2 ? (data[0] & 255) << 8 | data[1] & 255 : 1005;
                        if (!closing) frame(8, Arrays.copyOf(data, Math.min(2, data.length)));
                        break;
                    }
                    if (op == 9) {
                        frame(10, data);
                    } else if (op <= 2) {
                        text.writeBytes(data);
                        if ((b0 & 128) != 0) {
                            payload(this, text.toString(StandardCharsets.UTF_8));
                            text.reset();
                        }
                    }
                }
            } catch (IOException dropped) {
                // the connection is gone; code stays 1006 unless a close frame came
            }
            closed(this, code);
        }

        synchronized void frame(int op, byte[] data) {
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0x80 | op);
            if (data.length < 126) {
                f.write(data.length);
            } else if (data.length < 65536) {
                f.write(126);
                f.write(data.length >> 8);
                f.write(data.length);
            } else {
                f.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) f.write((int) ((long) data.length >> shift));
            }
            f.writeBytes(data);
            try {
                os.write(f.toByteArray());
                os.flush();
            } catch (IOException gone) {
                drop();
            }
        }

        void send(String text) {
            frame(1, text.getBytes(StandardCharsets.UTF_8));
        }

        /** Sends a close frame; the reader ends when the client answers it. */
        void close(int code, String reason) {
            closing = true;
            byte[] why = reason.getBytes(StandardCharsets.UTF_8);
            byte[] data = new byte[why.length + 2];
            data[0] = (byte) (code >> 8);
            data[1] = (byte) code;
            System.arraycopy(why, 0, data, 2, why.length);
            frame(8, data);
        }

        void drop() {
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    private static String line(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) if (c != '\r') line.append((char) c);
        return line.toString();
    }

    private static String accept(String key) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }
}
