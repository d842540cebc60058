// Stand-in for Minecraft's net.minecraft.nbt (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A value in a tag tree. Ids: 1 byte, 3 int, 4 long, 5 float, 6 double, 8 string, 9 list, 10 compound, 11 int array. */
public interface Tag {
    byte TAG_DOUBLE = 6;
    byte TAG_COMPOUND = 10;

    byte getId();

    Tag copy();

    /** SNBT-like text (for a StringTag: its raw value). */
    String getAsString();

    /** Writes the payload only (no type byte, no name). */
    void write(DataOutput out) throws IOException;
}
