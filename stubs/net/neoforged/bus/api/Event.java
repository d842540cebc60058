// Stand-in for NeoForge (not the real loader): only what NightCore and the stand-in server call.
package net.neoforged.bus.api;

public abstract class Event {
    boolean canceled;
}
