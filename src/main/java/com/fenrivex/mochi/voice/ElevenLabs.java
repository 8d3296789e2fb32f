/*
 * Turns text into speech, microphone clips into text, and lists the account's voices, each as one
 * asynchronous HTTP call made through a shared client and the request helper, which reads the base
 * URL and the key from Secrets afresh on each call. speak decodes the raw little-endian PCM the
 * service returns; transcribe wraps the clip in a WAV file inside a hand-built multipart body.
 * Errors in building a request or in the future itself become null, or the fixed one-line list for
 * voices, so callers only need to test the result; speech and transcription failures are also
 * logged.
 */
package com.fenrivex.mochi.voice;

import com.fenrivex.mochi.Mochi;
import com.fenrivex.mochi.brain.Secrets;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Mochi's voice and ears over ElevenLabs' HTTP API: text to 24 kHz speech,
 * 48 kHz microphone clips to text, and the list of voices. Every call is
 * asynchronous; a failure completes with null (or, for the voices, a line
 * saying so), never with an exception.
 */
public final class ElevenLabs {

    /**
     * Shared by every call; the 10-second limit covers connecting only, while request() gives each
     * call a 20-second overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private ElevenLabs() {
    }

    /** ELEVENLABS_BASE_URL points runs and tests elsewhere; read on every call. */
    private static String base() {
        String b = System.getenv("ELEVENLABS_BASE_URL");
        if (b == null || b.isBlank()) b = "https://api.elevenlabs.io";
        // Trailing slashes are stripped so appending a path such as "/v1/voices" never gives a
        // double slash; a base ending in "//" loses both.
        return b.strip().replaceAll("/+$", "");
    }

    private static HttpRequest.Builder request(String path) {
        // URI.create throws IllegalArgumentException on a malformed base, and each caller's outer
        // catch turns that into its failed result.
        return HttpRequest.newBuilder(URI.create(base() + path))
                .header("xi-api-key", Secrets.get().elevenlabsKey)
                .timeout(Duration.ofSeconds(20));
    }

    /** The line as 24 kHz mono PCM, or null. */
    public static CompletableFuture<short[]> speak(String line, int act, String voiceId, boolean live) {
        try {
            Secrets s = Secrets.get();
            // The darker the act, the less stable the delivery; eleven_v3 only takes 0, 0.5 and 1.
            JsonObject settings = new JsonObject();
            // Acts 0 and 1 get 1.0, acts 2 and 3 get 0.5, act 4 and up 0.0; negative acts fall
            // through to 1.0.
            settings.addProperty("stability", act >= 4 ? 0.0 : act >= 2 ? 0.5 : 1.0);
            settings.addProperty("similarity_boost", 0.75);
            // Style rises 0.15 per act from 0 and caps at 1.0: act 3 gives 0.45, act 7 would give
            // 1.05 and is clamped; negative acts count as 0.
            settings.addProperty("style", Math.min(1.0, Math.max(0, act) * 0.15));
            JsonObject body = new JsonObject();
            body.addProperty("text", line);
            body.addProperty("model_id", live ? s.ttsModelLive : s.ttsModel);
            body.add("voice_settings", settings);
            // output_format asks for raw 24 kHz samples rather than an encoded file, which is why
            // the body is read straight into shorts below; voiceId goes into the path as given.
            HttpRequest req = request("/v1/text-to-speech/" + voiceId + "?output_format=pcm_24000")
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                    .build();
            return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofByteArray()).thenApply(r -> {
                byte[] b = r.body();
                // A body shorter than one 2-byte sample counts as a failure, just like any status
                // other than 200.
                if (r.statusCode() != 200 || b.length < 2) {
                    Mochi.LOGGER.warn("ElevenLabs speech failed: HTTP {}", r.statusCode());
                    return null;
                }
                // 16-bit little-endian samples; an odd last byte is dropped.
                short[] pcm = new short[b.length / 2];
                // For example 4801 bytes give 2400 samples, with the last byte ignored.
                ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
                return pcm;
            }).exceptionally(e -> {
                Mochi.LOGGER.warn("ElevenLabs speech failed: {}", e.toString());
                return null;
            });
        } catch (Exception e) {
            // Reached only by failures while building the request, before anything is sent.
            Mochi.LOGGER.warn("ElevenLabs speech failed: {}", e.toString());
            return CompletableFuture.completedFuture(null);
        }
    }

    /** What a 48 kHz mono clip says, stripped; null when blank or failed. */
    public static CompletableFuture<String> transcribe(short[] clip) {
        try {
            // A random boundary keeps the delimiter from turning up by chance inside the WAV
            // bytes.
            String boundary = "mochi-" + UUID.randomUUID();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // First the model_id field, then the header of the file part; the WAV bytes follow and
            // the closing "--boundary--" delimiter ends the body.
            out.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"model_id\"\r\n\r\n"
                    + Secrets.get().sttModel + "\r\n--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"clip.wav\""
                    + "\r\nContent-Type: audio/wav\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // The clip is labelled 48 kHz; its true rate is not checked.
            out.writeBytes(wav(clip, 48000));
            out.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            HttpRequest req = request("/v1/speech-to-text")
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(out.toByteArray()))
                    .build();
            return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(r -> {
                if (r.statusCode() != 200) {
                    Mochi.LOGGER.warn("ElevenLabs transcription failed: HTTP {}", r.statusCode());
                    return null;
                }
                JsonElement text = JsonParser.parseString(r.body()).getAsJsonObject().get("text");
                // A missing or JSON-null text field becomes empty and then null, so silence and
                // failure look the same to the caller.
                String t = text == null || text.isJsonNull() ? "" : text.getAsString().strip();
                return t.isEmpty() ? null : t;
            }).exceptionally(e -> {
                Mochi.LOGGER.warn("ElevenLabs transcription failed: {}", e.toString());
                return null;
            });
        } catch (Exception e) {
            Mochi.LOGGER.warn("ElevenLabs transcription failed: {}", e.toString());
            return CompletableFuture.completedFuture(null);
        }
    }

    /** One line per voice, "name: voice_id"; one line saying so when they can't be listed. */
    public static CompletableFuture<List<String>> voices() {
        // Returned for a non-200 status, a parse error or a setup error; unlike the other two
        // calls, nothing is logged.
        List<String> failed = List.of("Could not list the ElevenLabs voices (check the key).");
        try {
            HttpRequest req = request("/v1/voices").GET().build();
            return HTTP.sendAsync(req, HttpResponse.BodyHandlers.ofString()).thenApply(r -> {
                if (r.statusCode() != 200) return failed;
                List<String> lines = new ArrayList<>();
                for (JsonElement v : JsonParser.parseString(r.body()).getAsJsonObject().getAsJsonArray("voices")) {
                    JsonObject o = v.getAsJsonObject();
                    // Every entry needs both name and voice_id; one missing field throws, and the
                    // whole result becomes the failed list.
                    lines.add(o.get("name").getAsString() + ": " + o.get("voice_id").getAsString());
                }
                return lines;
            }).exceptionally(e -> failed);
        } catch (Exception e) {
            return CompletableFuture.completedFuture(failed);
        }
    }

    /** A mono 16-bit PCM WAV file. */
    private static byte[] wav(short[] pcm, int rate) {
        // A 44-byte header plus 2 bytes per sample.
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is the file length minus 8; the fmt chunk is 16 bytes: format 1 (PCM), 1
        // channel, the rate, bytes per second of rate×2 (96000 at 48 kHz), block align 2 and 16
        // bits per sample.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length * 2)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length * 2);
        // The buffer's little-endian order applies to every sample.
        for (short s : pcm) b.putShort(s);
        return b.array();
    }
}
