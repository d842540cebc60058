// Stand-in for Minecraft's net.minecraft.nbt (not the real game): only what NightCore and the stand-in server call.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Binary NBT: a root compound written as type byte 10, an empty name (modified UTF-8) and its payload.
 * The compressed forms wrap that in GZIP and close the given stream.
 */
public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            write(tag, data);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)))) {
            return read(data);
        }
    }

    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(10);
        out.writeUTF("");
        tag.write(out);
    }

    /** @throws IOException if the data is not a well-formed root compound */
    public static CompoundTag read(DataInput in) throws IOException {
        if (in.readByte() != 10) {
            throw new IOException("Root tag must be a named compound tag");
        }
        in.readUTF();
        return (CompoundTag) readPayload(in, (byte) 10, 0);
    }

    private static Tag readPayload(DataInput in, byte type, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        }
        switch (type) {
            case 3: return IntTag.valueOf(in.readInt());
            case 4: return LongTag.valueOf(in.readLong());
            case 5: return FloatTag.valueOf(in.readFloat());
            case 6: return DoubleTag.valueOf(in.readDouble());
            case 8: {
                return StringTag.valueOf(in.readUTF());
            }
            case 9: {
                byte elementType = in.readByte();
                int n = readLength(in);
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) {
                    list.add(readPayload(in, elementType, depth + 1));
                }
                return list;
            }
            case 10: {
                CompoundTag compound = new CompoundTag();
                for (byte t; (t = in.readByte()) != 0; ) {
                    compound.put(in.readUTF(), readPayload(in, t, depth + 1));
                }
                return compound;
            }
            case 11: {
                int n = readLength(in);
                // Grown while reading, so a bogus length fails at end of data, not with a huge allocation.
                int[] a = new int[Math.min(n, 4096)];
                for (int i = 0; i < n; i++) {
                    if (i == a.length) {
                        a = Arrays.copyOf(a, (int) Math.min(n, 2L * a.length));
                    }
                    a[i] = in.readInt();
                }
                return new IntArrayTag(a);
            }
            default:
                throw new IOException("Unknown tag type " + type);
        }
    }

    private static int readLength(DataInput in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            throw new IOException("Negative length " + n);
        }
        return n;
    }
}
