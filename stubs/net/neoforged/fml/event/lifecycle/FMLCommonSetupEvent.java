// Stand-in for NeoForge (not the real loader): only what NightCore and the stand-in server call.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

public class FMLCommonSetupEvent extends Event {
}
