/*
 * Stand-in for Vystorm Core's atomic file writer: a file is replaced whole or not at all.
 */
package Vystorm.vystorm_core._coreMethods.dataStorage;

import java.io.IOException;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;

/** Atomic file writes. */
public interface AtomicFilesInterface {
    void write(Path file, byte[] content) throws IOException;

    void write(Path file, YamlConfiguration yaml) throws IOException;
}
