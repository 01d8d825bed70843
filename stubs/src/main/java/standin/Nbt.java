/*
 * The stand-in's reader of the game's binary NBT files (gzip-compressed, as structure files are):
 * a compound becomes a Map, a list a List, numbers their boxed Java types, strings Strings and
 * the array tags Java arrays.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Parses one gzip NBT stream by recursing on each tag's type byte; unlike the game's NbtIo, which
 * counts bytes and nesting depth against an NbtAccounter quota, it reads with no limit.
 */
public final class Nbt {

    private Nbt() {
    }

    /** Reads a gzip-compressed file whose root is a named compound. */
    public static Map<String, Object> readCompressed(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(new GZIPInputStream(in));
        byte type = data.readByte();
        if (type != 10) {
            throw new IOException("The root tag is not a compound but type " + type);
        }
        data.readUTF();
        @SuppressWarnings("unchecked")
        Map<String, Object> root = (Map<String, Object>) read(data, type);
        return root;
    }

    private static Object read(DataInputStream data, byte type) throws IOException {
        return switch (type) {
            case 1 -> data.readByte();
            case 2 -> data.readShort();
            case 3 -> data.readInt();
            case 4 -> data.readLong();
            case 5 -> data.readFloat();
            case 6 -> data.readDouble();
            case 7 -> {
                byte[] bytes = new byte[data.readInt()];
                data.readFully(bytes);
                yield bytes;
            }
            case 8 -> data.readUTF();
            case 9 -> {
                byte element = data.readByte();
                int length = data.readInt();
                List<Object> list = new ArrayList<>(Math.max(0, length));
                for (int i = 0; i < length; i++) list.add(read(data, element));
                yield list;
            }
            case 10 -> {
                Map<String, Object> compound = new LinkedHashMap<>();
                for (byte entry = data.readByte(); entry != 0; entry = data.readByte()) {
                    String name = data.readUTF();
                    compound.put(name, read(data, entry));
                }
                yield compound;
            }
            case 11 -> {
                int[] ints = new int[data.readInt()];
                for (int i = 0; i < ints.length; i++) ints[i] = data.readInt();
                yield ints;
            }
            case 12 -> {
                long[] longs = new long[data.readInt()];
                for (int i = 0; i < longs.length; i++) longs[i] = data.readLong();
                yield longs;
            }
            default -> throw new IOException("Unknown NBT tag type " + type);
        };
    }
}
