// Stand-in for Minecraft (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /** (stand-in) This part's own text, without its siblings. */
    public String getText() {
        return text;
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(text);
        siblings.forEach(s -> sb.append(s.getString()));
        return sb.toString();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text).setStyle(style);
        c.siblings.addAll(siblings);
        return c;
    }

    /**
     * Gives the plain text, while the game's toString gives a debug form with contents, style and
     * siblings.
     */
    @Override
    public String toString() {
        return getString();
    }
}
