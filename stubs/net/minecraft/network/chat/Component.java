// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /** The text of this part and its siblings, with formatting codes kept. */
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();
}
