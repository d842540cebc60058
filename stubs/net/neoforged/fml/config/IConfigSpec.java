// Stand-in for NeoForge's IConfigSpec (not the real library): only what NightCore and the stand-in server call.
package net.neoforged.fml.config;

import java.nio.file.Path;

/** A config spec the stand-in server can load from and save to a TOML file. */
public interface IConfigSpec {
    /** Reads the file (writing defaults if it is missing) and fixes invalid values. */
    void load(Path file);

    /** Writes the current values to the loaded file; does nothing before load. */
    void save();

    boolean isLoaded();

    /** The file last loaded, or null before load. */
    Path getFile();
}
