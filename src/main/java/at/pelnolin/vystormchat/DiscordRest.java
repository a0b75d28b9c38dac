/*
 * Queues outgoing Discord webhook and bot messages and sends them one at a time from a single
 * drain loop that runs on the injected async executor. submit adds a job and kick starts drain if
 * no loop is running. drain keeps taking the oldest unblocked job through next, sends it with call
 * and passes the answer to handle. handle updates per-route blocks, the global pause, refused
 * routes and the counters under the object lock. pulse must be called periodically, since it is
 * what restarts the loop after blocks expire; routes, reset and close adjust the queue when the
 * configuration changes or the owner shuts down.
 */
package at.pelnolin.vystormchat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Sends Discord messages through a queue, one request at a time, and waits
 * for Discord's answer before the next one goes out.
 *
 * <p>Every response updates the remaining budget of its route. Rate limits,
 * refused routes and network errors are handled per route, so one blocked
 * route does not hold up the others.
 *
 * <p>The HTTP call is injected as {@link Http}, the clock via
 * {@link LongSupplier}. Nothing here touches the Bukkit API.
 */
final class DiscordRest {

    /** What one answer tells: status, headers in lowercase, raw body. */
    record Response(int status, Map<String, String> headers, String body) {
    }

    /** Sends one request. Throws on network errors. */
    interface Http {
        /**
         * Implementations must return header names in lowercase, because bucket, handle and
         * retryAfterMillis look them up by keys such as x-ratelimit-remaining.
         */
        Response send(String method, URI uri, Map<String, String> headers, String body)
                throws IOException, InterruptedException;
    }

    /** One message with the route it contends for. */
    record Job(String route, String label, URI uri, boolean bot, String body, int attempts) {
        /**
         * The queue never changes a job in place; a retry is a copy whose attempts grows by one,
         * and handle compares attempts + 1 against the retry limits.
         */
        Job retry() {
            return new Job(route, label, uri, bot, body, attempts + 1);
        }
    }

    /** Sent with every request. */
    static volatile String userAgent = "DiscordBot (https://chatplugin.example, 1) VystormChat";

    /**
     * With every answer a 429, attempts runs 0 to 4, and on the fifth 429 attempts + 1 reaches 5,
     * so the job is dropped.
     */
    static final int MAX_429_RETRIES = 5;
    /**
     * Network failures and 5xx answers allow three sends in total, waiting 2 s after the first
     * failure and 4 s after the second.
     */
    static final int MAX_ERROR_RETRIES = 3;
    /** Refused requests within INVALID_WINDOW before all sending pauses. */
    static final int INVALID_LIMIT = 100;
    /**
     * Ten minutes in milliseconds, 600000.
     */
    static final long INVALID_WINDOW = 10 * 60 * 1000L;

    private final Http http;
    private final LongSupplier clock;
    private final Consumer<Runnable> async;
    private final Logger log;
    private final Supplier<String> token;
    /**
     * Volatile because cap(int) may be called from another thread while submit reads it; it is
     * always at least 1.
     */
    private volatile int cap;

    private final ArrayDeque<Job> queue = new ArrayDeque<>();
    /** Route id -> millis before which nothing may be sent there. */
    private final Map<String, Long> blockedUntil = new HashMap<>();
    /**
     * Routes revived by reset; their first successful answer logs a recovery and clears lastError.
     */
    private final Set<String> recoveringRoutes = new HashSet<>();
    /** Routes that answered 401/403/404. They stay silent until /vchat reload. */
    private final Set<String> deadRoutes = new HashSet<>();
    /** Refused requests inside the current ten-minute window. */
    private final ArrayDeque<Long> invalid = new ArrayDeque<>();
    /** Set while a drain loop is running. */
    private final AtomicBoolean draining = new AtomicBoolean();

    /**
     * Millis before which next hands out nothing on any route; raised by a global 429 or by
     * countInvalid, and guarded by this.
     */
    private long globalUntil;
    private long droppedTotal;
    private long droppedSinceLog;
    /**
     * Starts far in the past so that now - lastDropLog cannot overflow and the first drop summary
     * is logged at once.
     */
    private long lastDropLog = Long.MIN_VALUE / 2;
    private long sent;
    /**
     * Volatile so lastError() can read it without the lock.
     */
    private volatile String lastError = "";
    private volatile boolean closed;

    DiscordRest(Http http, LongSupplier clock, Consumer<Runnable> async, Logger log,
                int cap, Supplier<String> token) {
        this.http = http;
        this.clock = clock;
        this.async = async;
        this.log = log;
        // A zero or negative setting still lets one job wait.
        this.cap = Math.max(1, cap);
        this.token = token;
    }

    void cap(int cap) {
        this.cap = Math.max(1, cap);
    }

    // Jobs the current configuration still sends. Others are discarded.
    private java.util.function.Predicate<Job> allowed = j -> true;

    /**
     * Jobs removed here count toward droppedTotal but not toward the queue-full summary; a job
     * already in flight is checked against the new filter again in handle.
     */
    synchronized void routes(java.util.function.Predicate<Job> allowed) {
        this.allowed = allowed;
        int before = queue.size();
        queue.removeIf(job -> !allowed.test(job));
        int dropped = before - queue.size();
        droppedTotal += dropped;
        if (dropped > 0) {
            log.warning("Discord configuration changed; discarded " + dropped
                    + " queued messages.");
        }
    }

    /** Labels of the routes that Discord has refused. */
    synchronized String stoppedRoutes() {
        // HashMap order, so the order of the labels is not stable.
        return String.join(", ", deadLabels.values());
    }

    private final Map<String, String> deadLabels = new HashMap<>();

    /** Lets a fixed configuration deliver new messages again. */
    synchronized void reset() {
        // Moving the routes to recoveringRoutes makes each first later success log a recovery.
        recoveringRoutes.addAll(deadRoutes);
        deadRoutes.clear();
        deadLabels.clear();
    }

    /** Returns false, if the queue refused the message. */
    boolean submit(Job job) {
        // Only the queue-full case feeds droppedSinceLog, so the minute summary in pulse covers
        // overflow alone.
        synchronized (this) {
            if (closed || !allowed.test(job)) {
                droppedTotal++;
                return false;
            }
            if (deadRoutes.contains(job.route())) {
                droppedTotal++;
                return false;
            }
            if (queue.size() >= cap) {
                droppedTotal++;
                droppedSinceLog++;
                return false;
            }
            queue.addLast(job);
        }
        // Runs after the lock is released.
        kick();
        return true;
    }

    /** Timer tick: starts the queue and summarizes dropped messages. */
    void pulse() {
        long now = clock.getAsLong();
        long dropped = 0;
        synchronized (this) {
            // Drops are summarised at most once per 60 s, and drops in between accumulate; with
            // drops at 0 s and 30 s, a single line reports both on the first pulse at or after 60
            // s.
            if (droppedSinceLog > 0 && now - lastDropLog >= 60_000L) {
                dropped = droppedSinceLog;
                droppedSinceLog = 0;
                lastDropLog = now;
            }
        }
        if (dropped > 0) {
            log.warning("Discord: dropped " + dropped + " messages because the queue was full"
                    + " (" + cap + " waiting). Discord answers slower than the chat writes.");
        }
        // drain exits when every route is blocked, and this timer call is what restarts it once
        // the blocks expire.
        kick();
    }

    // Starts a drain loop unless one is already running.
    private void kick() {
        if (closed || queued() == 0) {
            return;
        }
        // The compare-and-set allows only one drain loop; if the executor throws, the flag is
        // cleared so a later kick can try again.
        if (draining.compareAndSet(false, true)) {
            try {
                async.accept(this::drain);
            } catch (RuntimeException stopped) {
                draining.set(false);
            }
        }
    }

    /** Sends pending messages until no route may send. */
    void drain() {
        try {
            // The HTTP call runs outside the lock, so submit and the counters stay usable while a
            // request is pending.
            while (!closed) {
                // Null means a global pause or that every queued route is still blocked; the loop
                // then ends, and finally clears the flag.
                Job job = next(clock.getAsLong());
                if (job == null) {
                    return;
                }
                handle(job, call(job));
            }
        } finally {
            draining.set(false);
        }
    }

    /**
     * Scans from the oldest job and returns the first one whose route has no active block, keeping
     * order within each route; with a queue of A1 (blocked), B1, A2 it returns B1. Expired entries
     * in blockedUntil are never removed, only compared.
     */
    private synchronized Job next(long now) {
        if (now < globalUntil) {
            return null;
        }
        Set<String> skipped = new HashSet<>();
        var it = queue.iterator();
        while (it.hasNext()) {
            Job job = it.next();
            if (skipped.contains(job.route())) {
                continue; // older message of this route must go first
            }
            Long until = blockedUntil.get(job.route());
            if (until == null || now >= until) {
                it.remove();
                return job;
            }
            skipped.add(job.route());
        }
        return null;
    }

    /**
     * Builds the request and turns every failure into a Response: status -2 when a bot job has no
     * token, so nothing is sent, and -1 with the exception's simple name as body for network
     * errors.
     */
    private Response call(Job job) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("User-Agent", userAgent);
        if (job.bot()) {
            // The token is read fresh for every call.
            String secret = token.get();
            if (secret == null || secret.isEmpty()) {
                return new Response(-2, Map.of(), "");
            }
            headers.put("Authorization", "Bot " + secret);
        }
        try {
            return http.send("POST", job.uri(), headers, job.body());
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            return new Response(-1, Map.of(), "interrupted");
        } catch (IOException | RuntimeException failure) {
            return new Response(-1, Map.of(), failure.getClass().getSimpleName());
        }
    }

    /** Applies rate-limit state and decides whether the job gets another try. */
    private void handle(Job job, Response response) {
        // Time is taken after the answer arrived, so waits are measured from then.
        long now = clock.getAsLong();
        int status = response.status();
        String warning = null;
        synchronized (this) {
            if (!allowed.test(job)) {
                // The configuration changed while the request was in flight.
                // Neither resend nor mark the route as broken.
                if (status >= 200 && status < 300) {
                    sent++;
                } else {
                    droppedTotal++;
                }
                return;
            }
            // Bucket headers are applied to every allowed answer, including errors, before the
            // status is examined.
            bucket(job.route(), response.headers(), now);
            if (status >= 200 && status < 300) {
                sent++;
                if (recoveringRoutes.remove(job.route())) {
                    log.info("Discord route recovered: " + job.label());
                    lastError = "";
                }
                return;
            }
            // A missing token drops the job, counted, without a retry and without marking the
            // route as refused.
            if (status == -2) {
                droppedTotal++;
                lastError = job.label() + ": no bot token";
                return;
            }
            if (status == 429) {
                countInvalid(now);
                long wait = retryAfterMillis(response);
                // A 429 counts as global if either the header or the body's global field says so.
                boolean global = "true".equalsIgnoreCase(
                        response.headers().getOrDefault("x-ratelimit-global", ""))
                        || bodyFlag(response.body(), "global");
                if (global) {
                    // Math.max keeps a longer pause that is already running.
                    globalUntil = Math.max(globalUntil, now + wait);
                } else {
                    blockedUntil.put(job.route(),
                            Math.max(blockedUntil.getOrDefault(job.route(), 0L), now + wait));
                }
                lastError = job.label() + ": rate limited for " + wait + " ms"
                        + (global ? " (global)" : "");
                if (job.attempts() + 1 >= MAX_429_RETRIES) {
                    droppedTotal++;
                    warning = "Discord: gave up one message for the " + job.label()
                            + " after " + MAX_429_RETRIES + " rate limits.";
                } else {
                    // addFirst makes the retry the oldest job again, so it still goes out before
                    // later messages of its route.
                    queue.addFirst(job.retry());
                }
            } else if (status == 401 || status == 403 || status == 404) {
                countInvalid(now);
                // From now on submit rejects this route until reset.
                deadRoutes.add(job.route());
                deadLabels.put(job.route(), job.label());
                // Pending messages would fail the same way.
                int waitingBefore = queue.size();
                queue.removeIf(waiting -> waiting.route().equals(job.route()));
                // Counts the failing job plus every job removed for its route; with 3 waiting,
                // droppedTotal grows by 4.
                droppedTotal += 1 + (waitingBefore - queue.size());
                lastError = job.label() + ": Discord answered " + status
                        + (status == 404 ? " (deleted or wrong id)" : " (no access)");
                warning = "Discord: the " + job.label() + " answered " + status
                        + "; no more messages go there until /vchat reload. "
                        + (job.bot() ? "Check the bot token, the channel id and the bot's rights in that channel."
                                    : "Check the webhook URL in config.yml.");
            } else if (status >= 400 && status < 500) {
                // Discord refused this message itself; only this one is dropped.
                droppedTotal++;
                lastError = job.label() + ": Discord refused one message (" + status + ")";
                warning = "Discord: the " + job.label() + " refused one message (" + status + ").";
            } else {
                lastError = job.label() + ": "
                        + (status < 0 ? "no connection (" + safe(response.body()) + ")"
                                      : "Discord error " + status);
                if (job.attempts() + 1 >= MAX_ERROR_RETRIES) {
                    droppedTotal++;
                    warning = "Discord: gave up one message for the " + job.label() + ": " + lastError;
                } else {
                    // The backoff doubles per attempt, 2000 ms after attempts 0 and 4000 ms after
                    // attempts 1, and it replaces any earlier block on the route.
                    blockedUntil.put(job.route(), now + 2_000L * (1L << job.attempts()));
                    queue.addFirst(job.retry());
                }
            }
        }
        if (warning != null) {
            log.warning(warning);
        }
    }

    // Blocks the route until its bucket resets once Discord reports no
    // requests left.
    private void bucket(String route, Map<String, String> headers, long now) {
        // Both headers must be present; otherwise the answer leaves the route's block unchanged.
        String remaining = headers.get("x-ratelimit-remaining");
        String resetAfter = headers.get("x-ratelimit-reset-after");
        if (remaining == null || resetAfter == null) {
            return;
        }
        try {
            // remaining "0" with reset-after "1.5" blocks the route for 1500 ms; Math.max never
            // shortens an existing block.
            if (Integer.parseInt(remaining.trim()) <= 0) {
                blockedUntil.put(route, Math.max(blockedUntil.getOrDefault(route, 0L),
                        now + seconds(resetAfter)));
            }
        } catch (NumberFormatException ignored) {
            // an unknown header format is ignored
        }
    }

    /**
     * Keeps a sliding ten-minute window of refusal times. The hundredth refusal inside it pauses
     * all routes for ten minutes and starts a new window.
     */
    private void countInvalid(long now) {
        invalid.addLast(now);
        while (!invalid.isEmpty() && now - invalid.peekFirst() > INVALID_WINDOW) {
            invalid.removeFirst();
        }
        if (invalid.size() >= INVALID_LIMIT) {
            globalUntil = Math.max(globalUntil, now + INVALID_WINDOW);
            invalid.clear();
            log.warning("Discord: " + INVALID_LIMIT + " refused requests within ten minutes;"
                    + " sending pauses for ten minutes so Discord does not block this server.");
        }
    }

    /** Reads retry_after before the header and rounds up to whole milliseconds. */
    static long retryAfterMillis(Response response) {
        String body = response.body();
        if (body != null && body.startsWith("{")) {
            try {
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                if (json.has("retry_after")) {
                    return clampWait((long) Math.ceil(json.get("retry_after").getAsDouble() * 1000));
                }
            } catch (RuntimeException ignored) {
                // fall through to the header
            }
        }
        String header = response.headers().get("retry-after");
        if (header == null) {
            header = response.headers().get("x-ratelimit-reset-after");
        }
        return header == null ? 5_000L : clampWait(seconds(header));
    }

    private static long clampWait(long millis) {
        // Between 100 ms and 3600000 ms.
        return Math.clamp(millis, 100, 60 * 60 * 1000L);
    }

    /**
     * "2.5" gives 2500 and text that does not parse gives 5000; the result is not clamped here.
     */
    private static long seconds(String value) {
        try {
            return (long) Math.ceil(Double.parseDouble(value.trim()) * 1000);
        } catch (NumberFormatException wrong) {
            return 5_000L;
        }
    }

    /**
     * True only when the body parses as a JSON object whose key reads as true; any parse failure
     * gives false.
     */
    private static boolean bodyFlag(String body, String key) {
        if (body == null || !body.startsWith("{")) {
            return false;
        }
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            return json.has(key) && json.get(key).getAsBoolean();
        } catch (RuntimeException notJson) {
            return false;
        }
    }

    /** Error texts must not repeat the webhook URL itself. */
    private static String safe(String text) {
        // Replaces every http or https run up to the next whitespace.
        return text == null ? "" : text.replaceAll("https?://\\S+", "<url>");
    }

    synchronized int queued() {
        return queue.size();
    }

    synchronized long dropped() {
        return droppedTotal;
    }

    synchronized long sent() {
        return sent;
    }

    String lastError() {
        return lastError;
    }

    synchronized boolean dead(String route) {
        return deadRoutes.contains(route);
    }

    /** Ends the loop and drops the queue. */
    synchronized void close() {
        // A request that is already in flight still finishes, and handle still counts it.
        closed = true;
        queue.clear();
    }

    boolean closed() {
        return closed;
    }

    /** Sends one message directly, without queue and pacing. */
    void sendNow(Job job) {
        // The answer never reaches handle, so rate limits, refused routes and counters are not
        // updated.
        Response response = call(job);
        if (response.status() < 200 || response.status() >= 300) {
            log.fine("Discord: the last message (" + job.label() + ") was not sent: " + response.status());
        }
    }

    /** The HTTP call over the JDK client. */
    static Http jdk(java.time.Duration timeout) {
        // Redirects are never followed; the connect timeout is a fixed 5 s, while the whole
        // request uses the given timeout.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(java.time.Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
        return (method, uri, headers, body) -> {
            var request = HttpRequest.newBuilder(uri)
                    .timeout(timeout)
                    .method(method, body == null
                            ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(body));
            headers.forEach(request::header);
            HttpResponse<String> response = client.send(
                    request.build(), HttpResponse.BodyHandlers.ofString());
            Map<String, String> lower = new HashMap<>();
            // Header names are lowercased with Locale.ROOT, and only the first value of each
            // header is kept.
            response.headers().map().forEach(
                    (name, values) -> {
                        if (!values.isEmpty()) {
                            lower.put(name.toLowerCase(Locale.ROOT), values.get(0));
                        }
                    });
            return new Response(response.statusCode(), lower, response.body());
        };
    }
}
