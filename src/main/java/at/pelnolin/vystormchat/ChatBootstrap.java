/*
 * Chooses at enable time between the full chat and the lite listeners, depending on whether the
 * vystorm_core plugin is present, enabled and at least MIN_CORE. In full mode it creates the full
 * plugin, keeps it as delegate and forwards enable and disable to it. In lite mode nothing is
 * stored, so onDisable has nothing to stop.
 */
package at.pelnolin.vystormchat;

import java.util.Objects;
import java.util.regex.Pattern;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point: runs the full chat when a compatible Vystorm Core is enabled,
 * otherwise the {@code LiteMode} listeners.
 */
public final class ChatBootstrap extends JavaPlugin {

    static final String MIN_CORE = "0.65.0";
    /**
     * Accepts major.minor with an optional patch and an optional suffix after - or +, so
     * "0.65.0-SNAPSHOT" and "1.2" match, while "v1.2" does not and is rejected.
     */
    private static final Pattern VERSION = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?(?:[-+].+)?");
    private Object delegate;
    private Runnable stopFull;

    /** The full plugin when it is running, otherwise {@code null}. */
    public Object fullPlugin() {
        return delegate;
    }

    @Override
    public void onEnable() {
        var pm = getServer().getPluginManager();
        var core = pm.getPlugin("vystorm_core");
        if (core == null || !core.isEnabled() || !supports(core.getDescription().getVersion())) {
            pm.registerEvents(new LiteMode(), this);
            getLogger().info("Running in Lite mode. Install Vystorm Core for menus, settings and more: https://www.spigotmc.org/resources/vystorm-core.139848/");
            return;
        }
        var full = new ChatPlugin(this);
        this.delegate = full;
        this.stopFull = full::onDisable;
        full.onEnable();
    }

    /** Whether the installed Core version is at least {@link #MIN_CORE}. */
    static boolean supports(String version) {
        var installed = VERSION.matcher(version);
        if (!installed.matches()) return false;
        String[] minimum = MIN_CORE.split("\\.");
        for (int i = 0; i < minimum.length; i++) {
            // A missing patch counts as zero, and BigInteger avoids overflow on long numbers;
            // "0.65" compares 0=0, 65=65, 0=0 and passes, while "0.64.9" stops at 64<65 and fails.
            var part = new java.math.BigInteger(Objects.requireNonNullElse(installed.group(i + 1), "0"));
            int comparison = part.compareTo(new java.math.BigInteger(minimum[i]));
            if (comparison != 0) return comparison > 0;
        }
        return true;
    }

    @Override
    public void onDisable() {
        this.delegate = null;
        if (stopFull != null) {
            stopFull.run();
            // Clearing the reference makes a repeated disable a no-op.
            stopFull = null;
        }
    }
}
