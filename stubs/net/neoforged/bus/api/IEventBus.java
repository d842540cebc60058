// Stand-in for NeoForge (not the real loader): only what NightCore and the stand-in server call.
package net.neoforged.bus.api;

import java.util.function.Consumer;

public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> listener);

    /** Registers the object's public @SubscribeEvent methods that take one event. */
    void register(Object target);

    <T extends Event> T post(T event);
}
