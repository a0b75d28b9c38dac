/*
 * Text rules for both directions of the Discord bridge. Outbound: escapeMarkdown backslash-escapes
 * Discord's markdown outside links (a > only where it starts a quote), neutralise puts a zero-width
 * space into @everyone, @here, role mentions and (unless user mentions are allowed) user mentions
 * so they read as text, cut keeps to Discord's limits by code points with an ellipsis, webhookName
 * follows the webhook name rules and fill expands {name} and {uuid}. Inbound: fromDiscord turns
 * <@id>, <@&id>, <#id> and custom emoji into plain words, and displayName picks the name a member
 * is known by.
 */
package at.pelnolin.vystormchat;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Plain-text helpers between chat lines and Discord message content. */
final class DiscordText {

    private static final Pattern URL = Pattern.compile("https?://\\S+");
    private static final Pattern MARKDOWN = Pattern.compile("[\\\\*_~`|#\\-\\[\\]]|(?m:^>)");
    private static final Pattern EVERYONE = Pattern.compile("@(?=(?:everyone|here)\\b)", Pattern.CASE_INSENSITIVE);
    private static final Pattern ROLE = Pattern.compile("<@(?=&)");
    private static final Pattern USER = Pattern.compile("<@(?=!?\\d)");
    private static final Pattern RESERVED = Pattern.compile("(?i)(?<=d)(?=iscord)|(?<=c)(?=lyde)");
    private static final Pattern INBOUND = Pattern.compile("<@!?(\\d+)>|<@&\\d+>|<#\\d+>|<a?:(\\w+):\\d+>");
    private static final String ZWSP = "\u200B";

    private DiscordText() {
    }

    /** A chat line as message content: escaped, neutralised and at most 2000 characters. */
    static String content(String plain, boolean users) {
        return cut(neutralise(escapeMarkdown(plain), users), 2000);
    }

    /** Mentions that would ping, made harmless; user mentions stay when {@code users} is set. */
    static String neutralise(String text, boolean users) {
        if (text == null) return "";
        String out = EVERYONE.matcher(text).replaceAll("@" + ZWSP);
        out = ROLE.matcher(out).replaceAll("<@" + ZWSP);
        return users ? out : USER.matcher(out).replaceAll("<@" + ZWSP);
    }

    /** Markdown characters escaped with a backslash; links are left whole so they still work. */
    static String escapeMarkdown(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder(text.length() + 8);
        Matcher url = URL.matcher(text);
        int from = 0;
        while (url.find()) {
            out.append(MARKDOWN.matcher(text.substring(from, url.start())).replaceAll("\\\\$0")).append(url.group());
            from = url.end();
        }
        return out.append(MARKDOWN.matcher(text.substring(from)).replaceAll("\\\\$0")).toString();
    }

    /** At most {@code max} code points; a longer text ends in "…" within the limit. */
    static String cut(String text, int max) {
        if (text == null) return "";
        if (text.codePointCount(0, text.length()) <= max) return text;
        return text.substring(0, text.offsetByCodePoints(0, max - 1)) + "…";
    }

    /** {name} and {uuid} filled in; URL-encoded when the result is a link. */
    static String fill(String template, UUID player, String name, boolean url) {
        String value = url ? URLEncoder.encode(name, StandardCharsets.UTF_8) : name;
        return template.replace("{uuid}", player.toString()).replace("{name}", value);
    }

    /**
     * A webhook username Discord accepts: no @, #, : or ```, "discord" and "clyde" broken by a
     * zero-width space, 80 characters at most; null (the webhook's own name) when nothing is left.
     */
    static String webhookName(String name) {
        if (name == null) return null;
        String clean = name.replace("```", "").replaceAll("[@#:]", "").strip();
        clean = cut(RESERVED.matcher(clean).replaceAll(ZWSP), 80);
        return clean.isEmpty() || clean.equalsIgnoreCase("everyone") || clean.equalsIgnoreCase("here") ? null : clean;
    }

    /** Server nickname, else global name, else username; "" when none is set. */
    static String displayName(String nick, String globalName, String username) {
        for (String name : new String[]{nick, globalName, username}) {
            if (name != null && !name.isBlank()) return name.strip();
        }
        return "";
    }

    /** Discord content as plain text: user mentions by name, roles, channels and custom emoji as words. */
    static String fromDiscord(String content, Map<String, String> users) {
        if (content == null) return "";
        return INBOUND.matcher(content).replaceAll(match -> {
            String text = match.group(1) != null ? "@" + users.getOrDefault(match.group(1), "user")
                    : match.group(2) != null ? ":" + match.group(2) + ":"
                    : match.group().startsWith("<#") ? "#channel" : "@role";
            return Matcher.quoteReplacement(text);
        });
    }
}
