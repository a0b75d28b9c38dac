/*
 * Stand-in for Vystorm Core's static entry point: the published API, the capability list and the
 * network. The Core stand-in plugin (standin.core.CorePlugin) installs them on enable and clears
 * them on disable.
 */
package Vystorm.vystorm_core;

import Vystorm.vystorm_core.network.Network;

import java.util.Optional;
import java.util.Set;

/** Where plugins find the running Core. */
public final class CoreApi {
    private static volatile API api;
    private static volatile Network network;
    private static volatile Set<String> capabilities = Set.of();

    private CoreApi() {}

    /** The API while Core is enabled. */
    public static Optional<API> api() { return Optional.ofNullable(api); }

    /** Whether the running Core offers a capability, e.g. "network" or "hud-dock". */
    public static boolean has(String capability) { return api != null && capabilities.contains(capability); }

    /** Core's server network; throws while Core offers none. */
    public static Network network() {
        Network current = network;
        if (current == null) throw new IllegalStateException("Vystorm Core has no network");
        return current;
    }

    /** Called by the Core plugin: publish (or, with nulls, withdraw) the API. */
    public static void install(API published, Network net, Set<String> offered) {
        api = published;
        network = net;
        capabilities = offered == null ? Set.of() : Set.copyOf(offered);
    }
}
