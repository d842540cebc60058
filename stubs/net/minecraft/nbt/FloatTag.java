// Stand-in for Minecraft's net.minecraft.nbt (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class FloatTag extends NumericTag {
    private FloatTag(float value) {
        super(value);
    }

    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public byte getId() {
        return 5;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeFloat(getAsFloat());
    }

    @Override
    public String getAsString() {
        return getAsNumber() + "f";
    }
}
