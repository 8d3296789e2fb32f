// Stand-in for Minecraft's RegistryFriendlyByteBuf: a growable byte buffer with a read position.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;

public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] data;
    private int read;

    public void writeByte(int b) { out.write(b); }

    /**
     * The first read freezes the bytes written so far, so later writes are never read, unlike a
     * Netty buffer.
     */
    public int readByte() {
        if (data == null) data = out.toByteArray();
        return data[read++];
    }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
}
