/*
 * Estimates how wide text appears in pixels by summing a fixed advance per code point, and
 * shortens text to a pixel budget with a ".." ending. shortName instead cuts by code point count.
 * Everything is static and keeps no state.
 */
package at.pelnolin.vystormchat;

/**
 * HUD text widths and clamping, measured in pixels.
 *
 * <p>Tab list rows and the action bar use a proportional font, so text is
 * measured by the pixel advance of each character instead of counting
 * characters. The widths of the default font are listed here.
 */
final class HudText {

    /** Default row width in pixels. */
    static final int ROW = 160;

    private HudText() {
    }

    /** Pixel advance of one character in the default font. */
    static int advance(int c) {
        if (c == ' ') {
            return 4;
        }
        // Each group is a string of characters searched with indexOf, so adding a character to a
        // group changes its width.
        if ("!',.:;i|\u00B7".indexOf(c) >= 0) {
            return 2;
        }
        if (c == 'l' || c == '`') {
            return 3;
        }
        if (c == 'I' || c == 't' || c == '[' || c == ']') {
            return 4;
        }
        if ("\"()*<>fk{}".indexOf(c) >= 0) {
            return 5;
        }
        if (c == '@' || c == '~') {
            return 7;
        }
        // Any code point at or above 0x2E80 counts as 9 pixels, whatever its real glyph.
        if (c >= 0x2E80) {
            // CJK and later blocks draw wider.
            return 9;
        }
        return 6;
    }

    static int width(String text) {
        int w = 0;
        // Steps by code points, so a surrogate pair counts as one character.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            w += advance(cp);
            i += Character.charCount(cp);
        }
        return w;
    }

    /** Shortens text to at most pixels pixels. Cuts off with "..". */
    static String fit(String text, int pixels) {
        if (text == null) {
            return "";
        }
        if (width(text) <= pixels) {
            return text;
        }
        // Keeps 4 pixels free for the ".." ending; a budget of 160 leaves 156 for the text, and a
        // budget below 4 leaves only "..".
        int limit = pixels - width("..");
        StringBuilder out = new StringBuilder();
        int w = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int a = advance(cp);
            if (w + a > limit) {
                break;
            }
            out.appendCodePoint(cp);
            w += a;
            i += Character.charCount(cp);
        }
        // Trailing spaces are dropped before the dots are added, so the result never ends in a
        // space before "..".
        return out.toString().stripTrailing() + "..";
    }

    /** First max characters, without tearing apart a surrogate pair. */
    static String shortName(String label, int max) {
        String clean = label == null ? "" : label.strip();
        // A max larger than the text's code point count returns the whole stripped text.
        int end = clean.offsetByCodePoints(0, Math.min(max, clean.codePointCount(0, clean.length())));
        return clean.substring(0, end);
    }
}
