/*
 * Declares four clientbound play payloads, each pairing a Type id made with Mochi.id and a
 * StreamCodec that writes its record fields. init registers every pair with the clientbound play
 * registry, which the send helpers rely on to encode them. The public helpers build a payload and
 * route it through send; jumpscare also clamps the volume against the configured cap first.
 */
package com.fenrivex.mochi.net;

import com.fenrivex.mochi.Mochi;
import com.fenrivex.mochi.config.MochiConfig;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/**
 * The clientbound play payloads the server sends to a player.
 *
 * <p>Each send first asks {@code ServerPlayNetworking.canSend}, so a client
 * without the mod is simply skipped.
 */
public final class MochiNetworking {

    /**
     * Holds only static members and is never instantiated.
     */
    private MochiNetworking() {}

    /** A jumpscare of the given kind, duration and volume. */
    public record JumpscarePayload(String kind, int durationTicks, float volume) implements CustomPacketPayload {
        /**
         * The id is what the receiving side matches the packet against, so renaming it changes the
         * wire channel.
         */
        public static final Type<JumpscarePayload> TYPE =
                new Type<>(Mochi.id("jumpscare"));
        /**
         * Fields are written and read in the listed order: string kind, varint duration, float
         * volume.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, JumpscarePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, JumpscarePayload::kind,
                ByteBufCodecs.VAR_INT, JumpscarePayload::durationTicks,
                ByteBufCodecs.FLOAT, JumpscarePayload::volume,
                JumpscarePayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Carries an entity id for the speaker, the line of text, an expression number and a whisper
     * flag, all sent unchanged.
     */
    public record MochiSayPayload(int entityId, String text, int expression, boolean whisper) implements CustomPacketPayload {
        public static final Type<MochiSayPayload> TYPE =
                new Type<>(Mochi.id("say"));
        /**
         * Wire order is varint id, string, varint expression, boolean whisper.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MochiSayPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, MochiSayPayload::entityId,
                ByteBufCodecs.STRING_UTF8, MochiSayPayload::text,
                ByteBufCodecs.VAR_INT, MochiSayPayload::expression,
                ByteBufCodecs.BOOL, MochiSayPayload::whisper,
                MochiSayPayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * A single integer phase, encoded as a varint.
     */
    public record MusicPhasePayload(int phase) implements CustomPacketPayload {
        public static final Type<MusicPhasePayload> TYPE =
                new Type<>(Mochi.id("music"));
        public static final StreamCodec<RegistryFriendlyByteBuf, MusicPhasePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, MusicPhasePayload::phase,
                MusicPhasePayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Two strings, written in the order finn then andrew.
     */
    public record VirusEpiloguePayload(String finn, String andrew) implements CustomPacketPayload {
        public static final Type<VirusEpiloguePayload> TYPE =
                new Type<>(Mochi.id("virus_epilogue"));
        public static final StreamCodec<RegistryFriendlyByteBuf, VirusEpiloguePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, VirusEpiloguePayload::finn,
                ByteBufCodecs.STRING_UTF8, VirusEpiloguePayload::andrew,
                VirusEpiloguePayload::new);
        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Registers all four type and codec pairs; a payload type missing here could not be encoded by
     * send.
     */
    public static void init() {
        PayloadTypeRegistry.clientboundPlay().register(JumpscarePayload.TYPE, JumpscarePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MochiSayPayload.TYPE, MochiSayPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(MusicPhasePayload.TYPE, MusicPhasePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(VirusEpiloguePayload.TYPE, VirusEpiloguePayload.CODEC);
    }

    private static void send(ServerPlayer player, CustomPacketPayload payload) {
        // When the player cannot receive this type, the payload is dropped with no error or
        // fallback.
        if (ServerPlayNetworking.canSend(player, payload.type())) {
            ServerPlayNetworking.send(player, payload);
        }
    }

    public static void jumpscare(ServerPlayer player, String kind, int durationTicks, float volume) {
        // Limits volume to between 0 and the cap: with a cap of 1.0, 1.5 becomes 1.0 and -0.2
        // becomes 0; kind and duration pass through unchecked.
        float capped = Math.max(0f, Math.min(volume, MochiConfig.get().screamVolumeCap));
        send(player, new JumpscarePayload(kind, durationTicks, capped));
    }

    /**
     * Thin wrapper that packages its arguments as a MochiSayPayload.
     */
    public static void say(ServerPlayer player, int entityId, String text, int expression, boolean whisper) {
        send(player, new MochiSayPayload(entityId, text, expression, whisper));
    }

    /**
     * Thin wrapper that sends the phase number as a MusicPhasePayload.
     */
    public static void music(ServerPlayer player, int phase) {
        send(player, new MusicPhasePayload(phase));
    }

    /**
     * Thin wrapper that sends both strings as a VirusEpiloguePayload.
     */
    public static void virus(ServerPlayer player, String finn, String andrew) {
        send(player, new VirusEpiloguePayload(finn, andrew));
    }
}
