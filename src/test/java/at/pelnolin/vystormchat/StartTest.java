/*
 * J1: the full start with Vystorm Core, and a clean stop.
 */
package at.pelnolin.vystormchat;

import org.junit.jupiter.api.Test;

import standin.server.StandInServer;

class StartTest {

    @Test
    void fullModeStartsWithItsChannels() {
        StandInServer server = Servers.start();
        try {
            server.await("Vystorm Chat \\S+: \\d+ channels");
        } finally {
            server.stop();
        }
    }
}
