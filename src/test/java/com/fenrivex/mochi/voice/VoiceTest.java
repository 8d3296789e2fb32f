/*
 * Tests the voice path against a local HTTP server on port 18766 that plays the ElevenLabs API. It
 * lists voices, turns speech requests into tones and answers speech-to-text with a fixed
 * transcript. After boot the brain is wrapped: speak still goes to the real brain, while hear only
 * records into HEARD. Tests share the server, the recorded requests and story state, and run in
 * order. The fourth waits out the follow-up to the box opened in the third, and the last relies on
 * lines still queued behind a long one.
 */
package com.fenrivex.mochi.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrivex.mochi.Boot;
import com.fenrivex.mochi.brain.MochiBrain;
import com.fenrivex.mochi.brain.Secrets;
import com.fenrivex.mochi.story.StoryDirector;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import standin.Host;
import standin.VoiceHost;

/** Jobs 16 and 17 and /mochi voices, against an ElevenLabs of the test's own on ELEVENLABS_BASE_URL. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VoiceTest {
    /** Each speech request as "voiceId model stability text". */
    private static final List<String> TTS = new CopyOnWriteArrayList<>();
    /**
     * Each transcript handed to hear, as "name: text".
     */
    private static final List<String> HEARD = new CopyOnWriteArrayList<>();
    private static ServerPlayer robin;
    private static MochiBrain mind;
    /**
     * Wall-clock time the gift box was opened, read by the fourth test.
     */
    private static long opened;

    @BeforeAll
    static void boot() throws Exception {
        // The port is fixed here, so ELEVENLABS_BASE_URL must point at it.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 18766), 0);
        http.createContext("/", VoiceTest::answer);
        http.start();
        Boot.start("");
        Secrets.get().elevenlabsKey = "el-key";
        robin = Host.join("Robin");
        // The real brain is kept before the wrapper replaces it. The wrapper's speak forwards to
        // it, and the last test calls its hear directly.
        mind = MochiBrain.Holder.get();
        MochiBrain.Holder.set(new MochiBrain() {
            @Override
            public void speak(String s, java.util.Map<String, String> v, net.minecraft.util.RandomSource r,
                              java.util.function.Consumer<String> reply) {
                mind.speak(s, v, r, reply);
            }

            @Override
            public void hear(String name, String text) {
                HEARD.add(name + ": " + text);
            }
        });
    }

    private static void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        byte[] out = new byte[0];
        int code = 200;
        // A missing or wrong key gets 401 with no body; the voices test uses this to force a
        // failure.
        if (!"el-key".equals(ex.getRequestHeaders().getFirst("xi-api-key"))) {
            code = 401;
        } else if (path.startsWith("/v1/text-to-speech/")) {
            JsonObject o = JsonParser.parseString(body).getAsJsonObject();
            String text = o.get("text").getAsString();
            // substring(19) drops the 19-character "/v1/text-to-speech/" prefix, leaving the voice
            // id. Stability is printed as the JSON value the request sent.
            TTS.add(path.substring(19) + " " + o.get("model_id").getAsString() + " "
                    + o.getAsJsonObject("voice_settings").get("stability") + " " + text);
            // Marked texts steer the reply: (fail) gives a 500, and (long) gives 24000 samples,
            // one second at 24 kHz, against 2400 otherwise.
            if (text.contains("(fail)")) code = 500;
            else out = tone(text.contains("(long)") ? 24000 : 2400, 24000);
        } else if (path.equals("/v1/speech-to-text")) {
            // The clip comes as a 48 kHz WAV, next to the speech-to-text model.
            code = body.contains("scribe_v2") && body.contains("WAVEfmt") ? 200 : 400;
            // The transcript comes with spaces around it, and the test below expects the trimmed
            // "stay here".
            out = "{\"text\": \" stay here \"}".getBytes(StandardCharsets.UTF_8);
        } else {
            // Every other path, such as the voice list, gets the one-voice list that the voices
            // test reads back.
            out = "{\"voices\": [{\"name\": \"Narrator\", \"voice_id\": \"en-us\"}]}".getBytes(StandardCharsets.UTF_8);
        }
        // A length of -1 tells HttpExchange there is no body; 0 would instead mean a chunked body.
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** A loud 16-bit little-endian sine. */
    private static byte[] tone(int samples, int rate) {
        // Two bytes per sample; a 440 Hz sine at amplitude 8000 out of 32767.
        ByteBuffer b = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) b.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / rate)));
        return b.array();
    }

    private static List<String> played() {
        // Log lines for voice playback that name their source after " from ".
        return Host.log().stream().filter(l -> l.startsWith("[voice] ") && l.contains(" from ")).toList();
    }

    private static long wavBytes(String voiceLine) throws IOException {
        // Takes the file name between the 8-character "[voice] " prefix and " from ", resolved in
        // the run directory.
        return Files.size(Host.runDir().resolve(voiceLine.substring(8, voiceLine.indexOf(" from "))));
    }

    @Test
    @Order(1)
    void voicesCommandPrintsTheListOrSaysItCouldNot() throws Exception {
        Host.console("/mochi voices");
        assertTrue(Boot.until(() -> Boot.logged("Pick one: /mochi voice mochi <id>"), 5));
        assertTrue(Boot.logged("Narrator: en-us"));
        // A wrong key gets 401 from the server, which must produce the could-not message; the
        // right key is restored afterwards.
        Secrets.get().elevenlabsKey = "wrong";
        Host.console("/mochi voices");
        assertTrue(Boot.until(() -> Boot.logged("Could not list the ElevenLabs voices"), 5));
        Secrets.get().elevenlabsKey = "el-key";
    }

    @Test
    @Order(2)
    void peteSpeaksInHisOwnVoiceFromHisBody() throws Exception {
        Host.console("/mochi deliver");
        // Nine hundred ticks are 45 seconds of game time at 20 ticks a second.
        Host.tick(900); // he walks up, knocks and says his line
        assertTrue(Boot.until(() -> played().stream().anyMatch(l -> l.contains("from Parcel Pete")), 5), Host.log().toString());
        // His line is asked for with his own voice id on the eleven_v3 model.
        assertTrue(TTS.stream().anyMatch(t -> t.startsWith("TX3LPaxmHKxFdv7VOQHJ eleven_v3 ")), TTS.toString());
    }

    @Test
    @Order(3)
    void microphoneIsHeardOnlyAfterTheBoxOpensWithHearingOn() throws Exception {
        Path wav = Host.runDir().resolve("said.wav");
        // 24000 samples at 48 kHz make half a second.
        byte[] pcm = tone(24000, 48000);
        // A 44-byte WAV header: mono, 16-bit PCM at 48 kHz, so a byte rate of 96000 and a block
        // align of 2; the RIFF size is 36 plus the data length.
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(48000).putInt(96000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length);
        Files.write(wav, h.array());
        Files.write(wav, pcm, java.nio.file.StandardOpenOption.APPEND);

        // Before the box opens the clip must not be heard. Each clip is followed by 1.2 s of
        // waiting on a condition that never holds, which leaves time for any hearing to arrive.
        VoiceHost.mic(robin, wav).join();
        Boot.until(() -> false, 1.2);
        int[] box = StoryDirector.state().boxPos;
        StoryDirector.openGiftBox(robin.level(), new BlockPos(box[0], box[1], box[2]), robin);
        opened = System.currentTimeMillis();
        // With the box open but hearing off, the clip is still ignored.
        Secrets.get().hearVoice = false;
        Host.tick(10);
        VoiceHost.mic(robin, wav).join();
        Boot.until(() -> false, 1.2);
        assertTrue(HEARD.isEmpty(), HEARD.toString());

        Secrets.get().hearVoice = true;
        Host.tick(10);
        VoiceHost.mic(robin, wav).join();
        assertTrue(Boot.until(() -> !HEARD.isEmpty(), 5));
        assertEquals(List.of("Robin: stay here"), HEARD);
    }

    @Test
    @Order(4)
    void aLineIsShapedByTheActAndFallsBackToTextWhenSpeechFails() throws Exception {
        // box.open_followup comes 5 s after the box opened; let it pass.
        Boot.until(() -> System.currentTimeMillis() > opened + 5500 && !MochiVoicePlugin.speaking(), 12);
        int before = played().size();
        Host.console("/mochi say one little line");
        assertTrue(Boot.until(() -> played().size() > before, 5));
        // Every line but the marked ones gets the same speech back, so its length tells the act alone.
        StoryDirector.state().act = 4;
        Host.console("/mochi say one little line");
        assertTrue(Boot.until(() -> played().size() > before + 1, 5));
        StoryDirector.state().act = 1;
        // played() is in log order, so the two new entries are act 1's and then act 4's.
        String act1 = played().get(before), act4 = played().get(before + 1);
        assertTrue(act1.endsWith("from Mochi, distance 40.0, whisper false"), act1);
        assertTrue(act4.endsWith("from Mochi, distance 72.0, whisper false"), act4);
        assertTrue(wavBytes(act4) > wavBytes(act1));
        // The stability sent differs by act, 1.0 and 0.0 for the same text and voice.
        assertTrue(TTS.contains("iTFwdUS3ydus6ew2xmB9 eleven_v3 1.0 one little line")
                && TTS.contains("iTFwdUS3ydus6ew2xmB9 eleven_v3 0.0 one little line"), TTS.toString());

        // When speech fails, the line still reaches chat as text.
        Host.console("/mochi say this will (fail)");
        assertTrue(Boot.until(() -> Boot.logged("<Mochi> this will (fail)"), 5));
    }

    @Test
    @Order(5)
    void hearingAPlayerDropsTheLinesStillWaiting() throws Exception {
        // Waiting for silence first makes the first long line the one that plays.
        Boot.until(() -> !MochiVoicePlugin.speaking(), 5);
        int before = played().size();
        Host.console("/mochi say (long) one");
        Host.console("/mochi say (long) two");
        Host.console("/mochi say (long) three");
        assertTrue(Boot.until(() -> played().size() > before, 5));
        // The real brain's hear is called, not the recorder, and the lines waiting behind the
        // playing one must be dropped.
        mind.hear("Robin", "hello there");
        assertTrue(Boot.until(() -> MochiVoicePlugin.queued() == 0, 5));
        Boot.until(() -> false, 0.5);
        assertEquals(before + 1, played().size(), TTS.toString());
        // The playing line's entry, with its " from ..." tail replaced by " stopped", must be
        // logged.
        assertTrue(Boot.logged(played().get(before).replaceAll(" from .*", " stopped")), "the line playing is cut off");
        assertFalse(Boot.logged("(long) two") || Boot.logged("(long) three"));
    }
}
