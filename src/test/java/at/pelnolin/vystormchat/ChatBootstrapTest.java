/*
 * The Core version rule that picks the full chat or Lite mode.
 */
package at.pelnolin.vystormchat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ChatBootstrapTest {

    @Test
    void supportsComparesMajorMinorPatchAndAcceptsASuffix() {
        // From 0.65 on means full chat; -SNAPSHOT or +build suffixes are ignored, two parts
        // suffice, and an oversized major still counts.
        String[] full = {"0.65", "0.65.0-SNAPSHOT", "0.65.1+build7", "0.100.0", "1.0", "99999999999999999999.0"};
        // Lite: anything lower, a v prefix, one part, a non-numeric patch or empty text.
        String[] lite = {"0.64.9", "0.64.99-SNAPSHOT", "v1.2", "1", "0.65.x", ""};
        for (String version : full) assertEquals(true, ChatBootstrap.supports(version), version);
        for (String version : lite) assertEquals(false, ChatBootstrap.supports(version), version);
    }
}
