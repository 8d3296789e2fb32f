// Stand-in for Simple Voice Chat's server side: loads the voice plugin, fires its events, and is the players' microphones.
package standin;

import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.opus.OpusEncoder;
import de.maxhenkel.voicechat.api.packets.MicrophonePacket;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class VoiceHost {
    private static final VoicechatServerApi API = new VoicechatServerApi();
    private static final Map<Class<?>, List<Consumer<Object>>> HANDLERS = new ConcurrentHashMap<>();

    private VoiceHost() {
    }

    public static void load(VoicechatPlugin plugin) {
        plugin.initialize(API);
        plugin.registerEvents(new EventRegistration() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> void registerEvent(Class<T> type, Consumer<T> handler) {
                HANDLERS.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) handler);
            }
        });
    }

    public static void serverStarted() {
        fire(new VoicechatServerStartedEvent(API));
    }

    private static void fire(Object event) {
        for (Consumer<Object> h : HANDLERS.getOrDefault(event.getClass(), List.of())) h.accept(event);
    }

    /**
     * Streams a 48 kHz mono 16-bit WAV as the player's microphone: 960-sample packets, 20 ms apart,
     * on a background thread, which is returned.
     */
    public static Thread mic(net.minecraft.server.level.ServerPlayer player, Path wav) throws IOException {
        short[] pcm = readWav(wav);
        VoicechatConnection from = new VoicechatConnection(new de.maxhenkel.voicechat.api.ServerPlayer(player.getUUID()));
        OpusEncoder encoder = API.createEncoder();
        // The packets come from a WAV file on a timer, not from a connected client, and go only to
        // the handlers this host has registered.
        Thread t = new Thread(() -> {
            long start = System.nanoTime();
            for (int i = 0; i * 960 < pcm.length; i++) {
                short[] frame = new short[960];
                System.arraycopy(pcm, i * 960, frame, 0, Math.min(960, pcm.length - i * 960));
                long wait = start + i * 20_000_000L - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                fire(new MicrophonePacketEvent(API, from, new MicrophonePacket(encoder.encode(frame))));
            }
        }, "mic-" + player.getName().getString());
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static short[] readWav(Path wav) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN);
        if (b.remaining() < 12 || b.getInt(0) != 0x46464952 || b.getInt(8) != 0x45564157) {
            throw new IOException(wav + " is not a WAV file");
        }
        boolean format = false;
        b.position(12);
        while (b.remaining() >= 8) {
            int id = b.getInt();
            int size = b.getInt();
            if (id == 0x20746d66) { // "fmt "
                format = b.getShort(b.position()) == 1 && b.getShort(b.position() + 2) == 1
                        && b.getInt(b.position() + 4) == 48000 && b.getShort(b.position() + 14) == 16;
            } else if (id == 0x61746164) { // "data"; a streamed WAV may give a size past the end
                if (!format) break;
                short[] pcm = new short[Math.min(size < 0 ? Integer.MAX_VALUE : size, b.remaining()) / 2];
                b.asShortBuffer().get(pcm);
                return pcm;
            }
            b.position(b.position() + size + (size & 1));
        }
        throw new IOException(wav + " is not a 48 kHz mono 16-bit PCM WAV (sox in.wav -r 48000 -c 1 -b 16 out.wav)");
    }
}
