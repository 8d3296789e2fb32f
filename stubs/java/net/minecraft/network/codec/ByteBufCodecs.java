// Stand-in for Minecraft's ByteBufCodecs: the field codecs the mod's payloads use.
package net.minecraft.network.codec;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;

public final class ByteBufCodecs {
    public static final StreamCodec<RegistryFriendlyByteBuf, Integer> VAR_INT =
            StreamCodec.of(RegistryFriendlyByteBuf::writeVarInt, RegistryFriendlyByteBuf::readVarInt);
    public static final StreamCodec<RegistryFriendlyByteBuf, Boolean> BOOL =
            StreamCodec.of((buf, v) -> buf.writeByte(v ? 1 : 0), buf -> buf.readByte() != 0);
    /**
     * Bytes go out lowest first, whereas Minecraft's FLOAT, through Netty, writes big-endian.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Float> FLOAT = StreamCodec.of(
            (buf, v) -> {
                int bits = Float.floatToIntBits(v);
                for (int i = 0; i < 4; i++) buf.writeByte(bits >>> (i * 8));
            },
            buf -> {
                int bits = 0;
                for (int i = 0; i < 4; i++) bits |= (buf.readByte() & 0xFF) << (i * 8);
                return Float.intBitsToFloat(bits);
            });
    /**
     * No length limit is checked, unlike Minecraft's string codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, String> STRING_UTF8 = StreamCodec.of(
            (buf, v) -> {
                byte[] bytes = v.getBytes(StandardCharsets.UTF_8);
                buf.writeVarInt(bytes.length);
                for (byte b : bytes) buf.writeByte(b);
            },
            buf -> {
                byte[] bytes = new byte[buf.readVarInt()];
                for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) buf.readByte();
                return new String(bytes, StandardCharsets.UTF_8);
            });

    private ByteBufCodecs() {}
}
