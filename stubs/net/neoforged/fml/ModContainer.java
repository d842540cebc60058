// Stand-in for NeoForge (not the real loader): only what NightCore and the stand-in server call.
package net.neoforged.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;

public class ModContainer {
    private final List<ModConfig> configs = new CopyOnWriteArrayList<>();

    public void registerConfig(ModConfig.Type type, IConfigSpec spec, String fileName) {
        configs.add(new ModConfig(type, spec, fileName));
    }

    /** (stand-in) The configs registered so far, which the server loads. */
    public List<ModConfig> getConfigs() {
        return configs;
    }
}
