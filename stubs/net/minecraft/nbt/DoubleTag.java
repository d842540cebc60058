// Stand-in for Minecraft's net.minecraft.nbt (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class DoubleTag extends NumericTag {
    private DoubleTag(double value) {
        super(value);
    }

    public static DoubleTag valueOf(double value) {
        return new DoubleTag(value);
    }

    @Override
    public byte getId() {
        return 6;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeDouble(getAsDouble());
    }

    @Override
    public String getAsString() {
        return getAsNumber() + "d";
    }
}
