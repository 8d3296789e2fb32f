package com.fenrivex.mochi.voice;

import com.fenrivex.mochi.Mochi;
import com.fenrivex.mochi.brain.MochiBrain;
import com.fenrivex.mochi.brain.Secrets;
import com.fenrivex.mochi.entity.MochiEntity;
import com.fenrivex.mochi.story.StoryDirector;
import com.fenrivex.mochi.story.StoryState;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatServerApi;
import de.maxhenkel.voicechat.api.audiochannel.AudioPlayer;
import de.maxhenkel.voicechat.api.audiochannel.EntityAudioChannel;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.VoicechatServerStartedEvent;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Gives Mochi a mouth and ears over Simple Voice Chat. Two halves, and Simple
 * Voice Chat never hands us any sound — we read the raw microphone packets
 * ourselves:
 *
 *  - EARS: every audio packet from a player is decoded to PCM per speaker;
 *    once a player stops for ~0.6s their utterance is sent to ElevenLabs
 *    and the transcript reaches the brain as
 *    {@code MochiBrain.hear(...)}. Listening only happens after the box opens
 *    — an opt-out via hearVoice turns it off.
 *  - MOUTH: the brain's speech text goes to ElevenLabs, and the audio is
 *    played as a positional audio channel attached to the Mochi entity, so it
 *    sounds like it comes from her body. One voice at a time (speech
 *    queue) — Mochi never talks over herself.
 *
 * The plugin instance is created by Simple Voice Chat; {@link #init()} is
 * called when Mochi comes up.
 */
public final class MochiVoicePlugin implements VoicechatPlugin {

    /** Per-speaker PCM accumulation. */
    private static final class Buf {
        final OpusDecoder decoder;
        /**
         * 192000 samples is 4 s of mono audio at 48 kHz.
         */
        short[] data = new short[192_000]; // 4s at 48kHz, grows if needed
        int len;
        long lastMs;

        Buf(OpusDecoder decoder) {
            this.decoder = decoder;
        }
    }

    private static volatile VoicechatServerApi api;
    /** Per-speaker accumulators; each holds its own decoder so multi-speaker
     *  stays correctly decoded (one shared decoder garbles PCM). */
    private static final Map<UUID, Buf> BUFFERS = new ConcurrentHashMap<>();
    private static final Set<UUID> LISTENING = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, String> NAMES = new ConcurrentHashMap<>();

    /**
     * A single thread runs one flush at a time; daemon threads don't keep the JVM from exiting.
     */
    private static final ScheduledExecutorService EARS = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "mochi-ears"));
    /**
     * A single thread is what plays lines strictly one after another.
     */
    private static final ExecutorService MOUTH = Executors.newSingleThreadExecutor(r -> daemon(r, "mochi-mouth"));
    private static final AtomicInteger QUEUED = new AtomicInteger();
    private static volatile AudioPlayer current;
    /** Until when Mochi is audibly speaking. */
    private static volatile long speakingUntilMs;

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    // --- plumbing ---

    @Override
    public String getPluginId() {
        return "mochi";
    }

    @Override
    public void initialize(VoicechatApi api) {
        Mochi.LOGGER.info("Mochi found Simple Voice Chat");
    }

    @Override
    public void registerEvents(EventRegistration registration) {
        // api stays null until the voice server starts, and ready() is false until then.
        registration.registerEvent(VoicechatServerStartedEvent.class, e -> api = e.getVoicechat());
        registration.registerEvent(MicrophonePacketEvent.class, MochiVoicePlugin::onMic);
    }

    /** Runs the listening gate on the server tick and the idle flush on the ears thread. */
    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // 10 ticks is half a second at 20 ticks per second.
            if (server.getTickCount() % 10 == 0) updateListening(server);
        });
        // Checked every 100 ms, so a 0.6 s pause is noticed after 0.6 to 0.7 s.
        EARS.scheduleAtFixedRate(MochiVoicePlugin::flushIdle, 100, 100, TimeUnit.MILLISECONDS);
    }

    /** Voice is available: the plugin loaded, voice is enabled and configured. */
    public static boolean ready() {
        return api != null && Secrets.get().voiceEnabled && Secrets.get().hasVoice();
    }

    /** Lines waiting in Mochi's mouth. */
    public static int queued() {
        return QUEUED.get();
    }

    /** Whether her voice is (probably) still playing. */
    public static boolean speaking() {
        return QUEUED.get() > 0 || System.currentTimeMillis() < speakingUntilMs;
    }

    /** True while someone's microphone audio has arrived in the last ~0.6s —
     *  Mochi waits for the room to quiet down before she speaks. */
    public static boolean someoneTalking() {
        long now = System.currentTimeMillis();
        for (Buf b : BUFFERS.values()) {
            if (b.len > 0 && now - b.lastMs < PAUSE_MS) return true;
        }
        return false;
    }

    // --- mouth ---

    /** Queues a line in Mochi's voice, from her body or from whoever carries
     *  her; false if voice isn't available or there is no one to speak from. */
    public static boolean say(String line, boolean whisper, int act, boolean live, Runnable onFail) {
        if (!ready() || line == null || line.isBlank()) return false;
        Supplier<Entity> source = () -> {
            Entity e = StoryDirector.mochi();
            // Over the radio, Mochi has no body — the carrier's ears are hers.
            StoryState s = StoryDirector.state();
            if (e == null && s != null && !s.carriedBy.isEmpty() && StoryDirector.server() != null) {
                e = StoryDirector.server().getPlayerList().getPlayerByName(s.carriedBy);
            }
            return e;
        };
        // A first check on the calling thread so the HTTP call is never started with no one to
        // speak; the supplier runs again at play time, so a new carrier is picked up.
        if (source.get() == null) return false;
        enqueue(source, ElevenLabs.speak(line, act, Secrets.get().voiceId, live), whisper, act, true, onFail);
        return true;
    }

    /** Pete's own voice: spoken FROM the given entity, queued behind Mochi —
     *  this keeps the two from ever overlapping. */
    public static boolean sayAsPete(Entity pete, String line) {
        if (!ready() || pete == null || line == null || line.isBlank()) return false;
        enqueue(() -> pete, ElevenLabs.speak(line, 1, Secrets.get().peteVoiceId, false),
                false, 1, false, null);
        return true;
    }

    /** Bumped by interrupt(); enqueued lines from an older epoch are dropped
     *  instead of queuing behind the current line and speaking late. */
    private static final AtomicInteger EPOCH = new AtomicInteger();

    /** Mochi stopped talking: stop the current line NOW and drop everything
     *  still waiting. */
    public static void interrupt() {
        // Bumped before the cut, so waiting lines are already stale when the mouth thread picks up
        // the next one.
        EPOCH.incrementAndGet();
        cutOff();
    }

    private static void enqueue(Supplier<Entity> source,
                                CompletableFuture<short[]> audio,
                                boolean whisper, int act, boolean shaped, Runnable onFail) {
        // Counted before the task runs, so queued() and speaking() include lines still waiting on
        // their HTTP call; the finally block undoes it on every path, including the stale return.
        QUEUED.incrementAndGet();
        // The epoch is taken when the line is queued, so an interrupt() before it plays makes it
        // stale, even though it still waits up to 25 s for its audio first.
        int epoch = EPOCH.get();
        MOUTH.execute(() -> {
            try {
                // The HTTP call overlaps whatever is playing — await it, but
                // not forever, so a hung request never wedges the mouth.
                short[] pcm24 = audio.get(25, TimeUnit.SECONDS);
                if (epoch != EPOCH.get()) return; // she stopped since — the line is stale
                if (pcm24 == null || api == null) { fail(onFail); return; }
                // Pete's voice only gets the plain conversion;
                // Mochi's gets the uncanny shaping.
                short[] pcm = shaped ? shape(pcm24, act) : shape(pcm24, 0);
                // Sources are resolved on the server thread, bounded; null
                // means the speaker is gone and the line falls back to onFail.
                Entity speaker = callOnServer(source);
                if (speaker == null) { fail(onFail); return; }
                EntityAudioChannel channel = api.createEntityAudioChannel(UUID.randomUUID(), api.fromEntity(speaker));
                if (channel == null) { fail(onFail); return; }
                // 12 blocks for a whisper, 72 from act 4 on, otherwise 40.
                channel.setDistance(whisper ? 12f : act >= 4 ? 72f : 40f);
                channel.setWhispering(whisper);
                // Lines play via AudioPlayer so we know exactly when each one
                // ENDS (setOnStopped) plus how long it is (PCM length).
                long ms = pcm.length * 1000L / RATE;
                CountDownLatch done = new CountDownLatch(1);
                AudioPlayer player = api.createAudioPlayer(channel, api.createEncoder(), pcm);
                player.setOnStopped(done::countDown);
                current = player;
                // Checked again now that cutOff() can reach this line: an interrupt() while the
                // speaker was looked up found nothing playing.
                if (epoch != EPOCH.get()) return;
                // The 250 ms margin keeps speaking() true a little past the computed end.
                speakingUntilMs = System.currentTimeMillis() + ms + 250;
                MinecraftServer server = StoryDirector.server();
                if (server != null && speaker instanceof MochiEntity m) {
                    // A tick is 50 ms, so 2000 ms is 40 ticks of talking animation.
                    server.execute(() -> m.talkFor((int) (ms / 50)));
                }
                player.startPlaying();
                // Wait for THIS line to end (bounded by its duration + margin,
                // so a stop()-raced player can never wedge the mouth), then a
                // small fixed gap.
                done.await(ms + 3000, TimeUnit.MILLISECONDS);
                Thread.sleep(180);
            } catch (Exception e) {
                Mochi.LOGGER.warn("Mochi could not play its voice: {}", e.toString());
                fail(onFail);
            } finally {
                QUEUED.decrementAndGet();
            }
        });
    }

    /** Runs the source resolution on the server thread, bounded — a wedged
     *  server degrades the line instead of jamming Mochi's mouth forever. */
    private static Entity callOnServer(Supplier<Entity> source) throws Exception {
        MinecraftServer server = StoryDirector.server();
        if (server == null) return null;
        CompletableFuture<Entity> f = new CompletableFuture<>();
        server.execute(() -> {
            try {
                f.complete(source.get());
            } catch (Exception e) {
                f.complete(null);
            }
        });
        // A server that doesn't answer in 2 s throws TimeoutException, which the caller's catch
        // turns into onFail.
        return f.get(2, TimeUnit.SECONDS);
    }

    private static void fail(Runnable onFail) {
        MinecraftServer server = StoryDirector.server();
        // onFail always runs on the server thread; with no server it is dropped.
        if (onFail != null && server != null) server.execute(onFail);
    }

    /** Stops the line currently playing. */
    public static void cutOff() {
        var p = current;
        if (p != null && p.isPlaying()) p.stopPlaying();
    }

    /** Converts the 24 kHz speech to 48 kHz. Act 0 is the plain conversion;
     *  acts 1-3 raise the pitch by voicePitch, acts 4 and up slow down and
     *  lower it, louder, soft-clipped and with a shadow voice underneath. */
    private static short[] shape(short[] in, int act) {
        // Clamped to at least 1.0 so acts 1-3 can only raise the pitch, never lower it.
        double up = Math.max(1.0, Secrets.get().voicePitch);
        // The clip is read at 0.5/stretch input samples per output sample.
        double stretch = act == 0 ? 1.0 : act >= 5 ? 1.30 : act >= 4 ? 1.22 : 1.0 / up;
        // The clip is 24 kHz, so act 0 gives step 0.5 and reads each input sample twice, for 48
        // kHz at the same pitch; act 4 gives step about 0.41, about 2.44 output samples per input,
        // which is slower and lower; acts 1-3 with voicePitch 1.2 give step 0.6, which is shorter
        // and higher.
        double step = 0.5 / stretch;
        int outLen = (int) (in.length / step);
        // Rounds up to a multiple of 960, so 1000 becomes 1920 while 1920 stays 1920; the padding
        // stays zero, which is silence.
        outLen += (960 - outLen % 960) % 960; // whole 20ms frames
        short[] out = new short[outLen];
        double gain = act >= 4 ? 1.7 : act == 0 ? 1.0 : 1.15;
        for (int i = 0; i < outLen; i++) {
            double pos = i * step;
            int a = (int) pos;
            // Interpolation reads a + 1, so the loop stops one sample early and the rest of out
            // stays silent.
            if (a >= in.length - 1) break;
            double f = pos - a;
            double v = (in[a] * (1.0 - f) + in[a + 1] * f) / 32768d * gain;
            if (act >= 4) { // tanh soft-clip + a shadow voice an octave down
                v = Math.tanh(v * 1.6) / Math.tanh(1.6);
                int b = (int) (pos * 0.5);
                // Reading at half the position plays the clip at half speed, which puts this voice
                // an octave below.
                if (b < in.length) v += (in[b] / 32768d) * 0.22;
            }
            // The clamp keeps the value inside the short range; a larger value would wrap around
            // in the cast instead of clipping.
            out[i] = (short) Math.max(-31000, Math.min(31000, v * 32767d));
        }
        return out;
    }

    // --- ears ---

    /** Listening gate: every online player is heard from the moment the box
     *  opens, unless hearing is turned off or voice isn't configured. */
    private static void updateListening(MinecraftServer server) {
        // Someone who has left loses their buffer once its last clip is flushed, and its decoder
        // is closed.
        for (Map.Entry<UUID, Buf> e : BUFFERS.entrySet()) {
            if (server.getPlayerList().getPlayer(e.getKey()) != null) continue;
            synchronized (e.getValue()) {
                if (e.getValue().len > 0) continue;
                BUFFERS.remove(e.getKey());
                e.getValue().decoder.close();
            }
        }
        // Rebuilt from scratch on each call, so players who leave, or a closed gate, stop being
        // heard within 10 ticks.
        LISTENING.clear();
        StoryState s = StoryDirector.state();
        if (s == null || !s.boxOpened || !Secrets.get().hearVoice || !Secrets.get().hasVoice()) return;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            UUID id = p.getUUID();
            LISTENING.add(id);
            NAMES.put(id, p.getName().getString());
        }
    }

    /** Voicechat's event pipeline calls this for every microphone packet. */
    private static void onMic(MicrophonePacketEvent event) {
        VoicechatConnection sender = event.getSenderConnection();
        if (sender == null || sender.getPlayer() == null) return;
        UUID id = sender.getPlayer().getUuid();
        if (!LISTENING.contains(id)) return;
        byte[] opus = event.getPacket().getOpusEncodedData();
        if (opus == null || opus.length == 0) return;
        // One decoder per speaker, created on their first packet and kept while they are online.
        Buf buf = BUFFERS.computeIfAbsent(id, k -> new Buf(event.getVoicechat().createDecoder()));
        // The same lock is taken in flushIdle, so a packet is never appended while a clip is
        // copied out and reset.
        synchronized (buf) {
            short[] pcm = buf.decoder.decode(opus);
            if (pcm == null) return;
            if (buf.len + pcm.length > buf.data.length) {
                // 960000 samples is 20 s at 48 kHz; past that, packets are dropped until flushIdle
                // empties the buffer.
                if (buf.data.length >= MAX_SAMPLES) return; // buffer full; finalize comes soon
                // Grows 192000, 384000, 768000, then is capped at 960000.
                short[] bigger = new short[Math.min(MAX_SAMPLES, Math.max(buf.data.length * 2, buf.len + pcm.length))];
                System.arraycopy(buf.data, 0, bigger, 0, buf.len);
                buf.data = bigger;
            }
            // Only part of the packet fits when growth stops at the cap.
            int n = Math.min(pcm.length, buf.data.length - buf.len);
            System.arraycopy(pcm, 0, buf.data, buf.len, n);
            buf.len += n;
            buf.lastMs = System.currentTimeMillis();
        }
    }

    private static final long PAUSE_MS = 600;
    private static final int RATE = 48000;
    private static final int MAX_SAMPLES = RATE * 20;

    /** Any speaker quiet for 0.6s, or close to 20s of audio, gets finalized to ElevenLabs. */
    private static void flushIdle() {
        long now = System.currentTimeMillis();
        for (Map.Entry<UUID, Buf> e : BUFFERS.entrySet()) {
            final short[] clip;
            Buf buf = e.getValue();
            synchronized (buf) {
                if (buf.len == 0) continue;
                // 960000 - 4800 = 955200 samples, within 0.1 s of the 20 s cap, so a speaker who
                // never pauses is still flushed.
                boolean full = buf.len >= MAX_SAMPLES - RATE / 10;
                if (!full && now - buf.lastMs < PAUSE_MS) continue;
                int len = buf.len;
                buf.len = 0;
                // Each utterance decodes as its own packet stream: without this
                // a lost packet corrupts the next one mid-stream and everything
                // decodes as noise after.
                buf.decoder.resetState();
                // The buffer and the decoder are already reset, so a clip under 16800 samples or
                // with loudness under 300 is thrown away, not kept for later.
                if (len < RATE * 35 / 100 || loudness(buf.data, len) < 300) continue; // <0.35s or mic-hiss energy
                clip = new short[len];
                System.arraycopy(buf.data, 0, clip, 0, len);
            }
            // The name is read outside the lock; a speaker with no recorded name is skipped.
            String name = NAMES.get(e.getKey());
            if (name == null) continue;
            ElevenLabs.transcribe(clip).thenAccept(text -> {
                MinecraftServer server = StoryDirector.server();
                if (text == null || server == null) return;
                Mochi.LOGGER.info("Mochi heard {} ({} ms): {}", name, System.currentTimeMillis() - now, text);
                // hear() runs on the server thread, never on the HTTP callback thread.
                server.execute(() -> MochiBrain.Holder.get().hear(name, text));
            });
        }
    }

    /** Mean absolute amplitude sampled every 4th sample — cheap and good
     *  enough to tell speech (lands in the hundreds) from a quiet mic. */
    private static double loudness(short[] d, int len) {
        double sum = 0;
        for (int i = 0; i < len; i += 4) sum += Math.abs(d[i]);
        // Math.max keeps a clip shorter than 4 samples from dividing by zero.
        return sum / Math.max(1, len / 4);
    }
}
