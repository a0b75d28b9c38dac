/*
 * Stand-in for Vystorm Core's chat channels: the client's chat tabs a line can be tagged for.
 */
package Vystorm.vystorm_core.chat;

import net.kyori.adventure.text.Component;

/** Tags chat lines for Core's client chat tabs. */
public interface ChatChannels {
    /** Marks the line as belonging to the channel's tab. */
    Component tag(Channel channel, Component line);

    /** Core's chat channels. */
    enum Channel { GLOBAL, PARTY, TRADE, SYSTEM }
}
