/*
 * Holds one player's chat settings in volatile fields and concurrent sets, so game threads and the
 * save thread can read them without a lock. Every setter raises a dirty flag, and takeDirty reads
 * and clears it, which lets the store decide when a save is due. toYaml and fromYaml convert the
 * profile to and from YAML text. fromYaml lowercases channel ids, drops malformed entries and
 * clears dirty at the end, so a freshly loaded profile does not count as changed.
 */
package at.pelnolin.vystormchat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

final class Profile {
    final UUID id;
    private volatile String focus = "";
    /**
     * left holds opt-outs from auto-join channels and joined holds opt-ins to the others;
     * listening picks which set applies to a given channel.
     */
    final Set<String> left = ConcurrentHashMap.newKeySet();
    final Set<String> joined = ConcurrentHashMap.newKeySet();
    final Set<UUID> ignored = ConcurrentHashMap.newKeySet();
    private volatile boolean mentionSound = true;
    /** Chime for received channel messages. */
    private volatile boolean messageSound = true;
    private volatile boolean timestamps = false;
    private volatile boolean allowMessages = true;
    private volatile boolean spy=false;
    /**
     * Each change replaces this list with a new immutable list instead of editing it, so
     * keywords() always returns a complete list. Both writers are synchronized, so two concurrent
     * adds cannot drop each other's entry.
     */
    private volatile List<String> keywords = List.of();
    private volatile boolean keywordAlerts = true;
    List<String>keywords(){return keywords;}
    boolean keywordAlerts(){return keywordAlerts;}
    void keywordAlerts(boolean s){keywordAlerts=s;dirty=true;}
    /**
     * A keyword is rejected if it fails KeywordAlerts.valid, if it duplicates an entry ignoring
     * case, or if the list already holds clamp(max,1,20) entries. For example, max 50 caps the
     * list at 20 and max 0 caps it at 1. Returns true only when the keyword was added.
     */
    synchronized boolean addKeyword(String raw,int max){String k=KeywordAlerts.normalize(raw);if(!KeywordAlerts.valid(k)||keywords.size()>=Math.clamp(max,1,KeywordAlerts.MAX_KEYWORDS)||keywords.stream().anyMatch(known->known.equalsIgnoreCase(k)))return false;ArrayList<String>next=new ArrayList<>(keywords);next.add(k);keywords=List.copyOf(next);dirty=true;return true;}
    /**
     * Removes every entry equal to the normalized keyword ignoring case. When the size is
     * unchanged it returns false and leaves dirty untouched.
     */
    synchronized boolean removeKeyword(String raw){String k=KeywordAlerts.normalize(raw);List<String>next=keywords.stream().filter(known->!known.equalsIgnoreCase(k)).toList();if(next.size()==keywords.size())return false;keywords=next;dirty=true;return true;}
    /**
     * Set by every setter and cleared only by takeDirty and at the end of fromYaml.
     */
    private volatile boolean dirty;

    Profile(UUID id) { this.id = id; }

    String focus() { return focus; }

    void focus(String focus) {
        // Null is stored as "" so focus() never returns null; "" is also the initial value.
        this.focus = focus == null ? "" : focus;
        dirty = true;
    }

    /** Chime for keyword matches. */
    private volatile boolean keywordSound=true;boolean keywordSound(){return keywordSound;}void keywordSound(boolean s){keywordSound=s;dirty=true;}

    /** Whether the chat HUD is shown. */private volatile boolean hud=true;boolean hud(){return hud;}void hud(boolean s){hud=s;dirty=true;}
    private volatile boolean mentionBar=true;boolean mentionBar(){return mentionBar;}void mentionBar(boolean state){mentionBar=state;dirty=true;}

    boolean mentionSound() { return mentionSound; }

    void mentionSound(boolean enabled) {
        mentionSound = enabled;
        dirty = true;
    }

    boolean messageSound() { return messageSound; }

    void messageSound(boolean enabled) {
        messageSound = enabled;
        dirty = true;
    }

    boolean timestamps() { return timestamps; }

    void timestamps(boolean enabled) {
        timestamps = enabled;
        dirty = true;
    }

    /** Whether this player accepts private messages. */
    boolean allowMessages() { return allowMessages; }

    void allowMessages(boolean enabled) {
        allowMessages = enabled;
        dirty = true;
    }

    boolean spy(){return spy;}

    void spy(boolean enabled){spy=enabled;dirty=true;}

    boolean listening(Channel channel) {
        // Channels that are not leavable are always heard. An autoJoin channel is heard until its
        // id enters left; any other channel is heard only once its id is in joined.
        if (!channel.leavable()) return true;
        return channel.autoJoin() ? !left.contains(channel.id()) : joined.contains(channel.id());
    }

    void listen(Channel channel, boolean enabled) {
        // Both sets are updated, so the last choice still holds if the channel's autoJoin flag
        // later changes.
        if (enabled) {
            left.remove(channel.id());
            joined.add(channel.id());
        } else {
            joined.remove(channel.id());
            left.add(channel.id());
        }
        dirty = true;
    }

    /**
     * Maps a channel id to the last route recorded for it. recovery is set by the store when the
     * profile file could not be read.
     */
    private final Map<String,String> disclosedRoutes=new ConcurrentHashMap<>();boolean recovery;
    /**
     * Map.put returns the previous value. If the same route was already stored, the call returns
     * false without marking dirty. Otherwise it stores the route and returns true, so the first
     * post on a channel and every route change both count.
     */
    boolean firstDiscordPost(String channel,String route){if(route.equals(disclosedRoutes.put(channel,route)))return false;markDirty();return true;}

    /** Discord route names this player ignores. */
    final Set<String> ignoredDiscord=ConcurrentHashMap.newKeySet();

    /**
     * While recovery is set, every player counts as ignored.
     */
    boolean ignores(UUID player){return recovery||ignored.contains(player);}

    boolean setIgnore(UUID player, boolean blocked) {
        // Set add and remove report whether membership changed, so repeating the current state
        // returns false and does not set dirty.
        boolean changed = blocked ? ignored.add(player) : ignored.remove(player);
        if (changed) {
            dirty = true;
        }
        return changed;
    }

    boolean toggleIgnore(UUID player) {
        // Marks dirty before acting. Returns true when the player is now ignored and false when
        // they were removed.
        dirty = true;
        if (ignored.remove(player)) return false;
        ignored.add(player);
        return true;
    }

    void markDirty() {
        dirty = true;
    }

    /**
     * Returns whether anything changed since the last call and clears the flag; a caller that gets
     * true is responsible for the save.
     */
    boolean takeDirty() {
        // Cleared only when it was read as set, so a mark raised by a setter on another thread
        // between the read and the clear is not lost.
        if (!dirty) return false;
        dirty = false;
        return true;
    }

    /**
     * left, joined and ignored are written sorted, so equal profiles give equal text. Each discord
     * notice becomes a nested key under discord-notices.
     */
    String toYaml() {
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.set("version", 1);
        yaml.set("focus", focus);
        disclosedRoutes.forEach((c,r)->yaml.set("discord-notices."+c,r));
        yaml.set("left", sorted(left));
        yaml.set("joined", sorted(joined));
        yaml.set("ignored", ignored.stream().map(UUID::toString).sorted().toList());
        yaml.set("keyword-sound", keywordSound);
        yaml.set("mention-bar", mentionBar);
        yaml.set("chat-hud", hud);
        yaml.set("ignored-discord", List.copyOf(ignoredDiscord));
        yaml.set("mention-sound", mentionSound);
        yaml.set("message-sound", messageSound);
        yaml.set("timestamps", timestamps);
        yaml.set("allow-messages", allowMessages);
        yaml.set("spy", spy);
        yaml.set("keywords", keywords);
        yaml.set("keyword-alerts", keywordAlerts);
        return yaml.saveToString();
    }

    private static List<String> sorted(Set<String> values) {
        final List<String> result = new ArrayList<>(values);
        Collections.sort(result);
        return result;
    }

    /**
     * Throws InvalidConfigurationException when the text does not parse. Missing keys fall back to
     * the same defaults as the field initializers.
     */
    static Profile fromYaml(UUID id, String text) throws InvalidConfigurationException {
        final YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString(text);
        final Profile profile = new Profile(id);
        final ConfigurationSection notices=yaml.getConfigurationSection("discord-notices");
        // A notice is kept only if its key is 1 to 32 lowercase letters, digits, underscores or
        // hyphens and its value is a string.
        if(notices!=null)for(String c:notices.getKeys(false)){String r=notices.getString(c);if(c.matches("[a-z0-9_-]{1,32}")&&r!=null)profile.disclosedRoutes.put(c,r);
        }
        profile.focus = yaml.getString("focus", "").toLowerCase(Locale.ROOT);
        for (String channel : yaml.getStringList("left")) profile.left.add(channel.toLowerCase(Locale.ROOT));
        for (String channel : yaml.getStringList("joined"))
            profile.joined.add(channel.toLowerCase(Locale.ROOT));
        // Each entry is trimmed, and entries that UUID.fromString rejects are skipped silently.
        for (String entry : yaml.getStringList("ignored")) {
            try {
                profile.ignored.add(UUID.fromString(entry.trim()));
            } catch (IllegalArgumentException ignored) {
            }
        }
        profile.ignoredDiscord.addAll(yaml.getStringList("ignored-discord"));
        profile.mentionSound = yaml.getBoolean("mention-sound", true);
        // A file without keyword-sound takes the loaded mention-sound value, so mention-sound:
        // false gives keywordSound false.
        profile.keywordSound=yaml.getBoolean("keyword-sound",profile.mentionSound);profile.mentionBar=yaml.getBoolean("mention-bar",true);profile.hud=yaml.getBoolean("chat-hud",true);
        profile.messageSound = yaml.getBoolean("message-sound", true);
        profile.timestamps = yaml.getBoolean("timestamps", false);
        profile.allowMessages = yaml.getBoolean("allow-messages", true);
        profile.spy = yaml.getBoolean("spy", false);
        // Stored keywords go back through addKeyword with max 20, so invalid entries, duplicates
        // and anything past the twentieth are dropped.
        for(String value:yaml.getStringList("keywords"))profile.addKeyword(value,KeywordAlerts.MAX_KEYWORDS);profile.keywordAlerts=yaml.getBoolean("keyword-alerts",true);
        // The setters and addKeyword above set dirty. Clearing it here stops a just-loaded profile
        // from being written back unchanged.
        profile.dirty = false;
        return profile;
    }
}
