// Stand-in for the OpenRouter and ElevenLabs HTTP services on one loopback port, handing on to espeak-ng, sox and pocketsphinx.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class Services {
    private Services() {
    }

    /** The model echoes the last user message. Serves on 127.0.0.1 at the port given (default 18700) until the process ends. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18700;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/chat/completions", guard("Authorization", Services::chat));
        server.createContext("/v1/text-to-speech/", guard("xi-api-key", Services::speech));
        server.createContext("/v1/speech-to-text", guard("xi-api-key", Services::transcribe));
        server.createContext("/v1/voices", guard("xi-api-key", Services::voices));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Stand-in services on http://127.0.0.1:" + port);
    }

    private interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    /** 401 without a key in the header; a bearer key for the model. Errors answer 500 with the message. */
    private static HttpHandler guard(String header, Handler h) {
        return ex -> {
            try {
                String key = ex.getRequestHeaders().getFirst(header);
                if (header.equals("Authorization")) key = key != null && key.startsWith("Bearer ") ? key.substring(7) : null;
                // Any non-blank key is accepted; the real services reject a key they do not know.
                if (key == null || key.isBlank()) {
                    send(ex, 401, "{\"error\":\"missing key\"}");
                    return;
                }
                h.handle(ex);
            } catch (Exception e) {
                send(ex, 500, json("error", String.valueOf(e.getMessage())));
            } finally {
                ex.close();
            }
        };
    }

    /** The model: replies with the text of the last user message, in the chat completions shape. */
    private static void chat(HttpExchange ex) throws IOException {
        // The answer is the last user message echoed back, not generated text, and it carries only
        // object, model and choices, without the id and usage fields of a real chat completion.
        JsonObject req = JsonParser.parseString(body(ex)).getAsJsonObject();
        String text = "";
        for (JsonElement m : req.getAsJsonArray("messages")) {
            JsonObject o = m.getAsJsonObject();
            if ("user".equals(o.get("role").getAsString())) text = o.get("content").getAsString();
        }
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", text);
        JsonObject choice = new JsonObject();
        choice.addProperty("index", 0);
        choice.add("message", message);
        choice.addProperty("finish_reason", "stop");
        JsonObject res = new JsonObject();
        res.addProperty("object", "chat.completion");
        res.add("model", req.get("model"));
        JsonArray choices = new JsonArray();
        choices.add(choice);
        res.add("choices", choices);
        send(ex, 200, res.toString());
    }

    /** Speech: espeak-ng in the named voice (else its default), as 24 kHz 16-bit mono little-endian PCM. */
    private static void speech(HttpExchange ex) throws Exception {
        String voice = ex.getRequestURI().getPath().substring("/v1/text-to-speech/".length());
        // Bracketed delivery cues are read by the real service, not spoken.
        String text = JsonParser.parseString(body(ex)).getAsJsonObject().get("text").getAsString()
                .replaceAll("\\[[^\\]]*]", " ");
        Path wav = Files.createTempFile("tts", ".wav");
        try {
            List<String> cmd = new ArrayList<>(List.of("espeak-ng", "--stdin", "-w", wav.toString()));
            // A variant may follow the voice, as espeak-ng takes it: en-us+f3.
            if (voices().contains(voice.split("\\+")[0])) cmd.addAll(List.of("-v", voice));
            run(cmd, text.getBytes(StandardCharsets.UTF_8));
            byte[] pcm = run(List.of("sox", wav.toString(), "-r", "24000", "-c", "1", "-b", "16",
                    "-e", "signed-integer", "-L", "-t", "raw", "-"), null);
            // The audio is always raw 24 kHz PCM, whatever output_format the request names;
            // ElevenLabs answers with MP3 unless a PCM format is asked for.
            ex.getResponseHeaders().set("Content-Type", "audio/pcm");
            ex.sendResponseHeaders(200, pcm.length);
            ex.getResponseBody().write(pcm);
        } finally {
            Files.deleteIfExists(wav);
        }
    }

    /** Transcription: the multipart `file` WAV at 16 kHz through pocketsphinx_continuous. */
    private static void transcribe(HttpExchange ex) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] file = type == null || !type.contains("boundary=") ? null
                : part(ex.getRequestBody().readAllBytes(), type.substring(type.indexOf("boundary=") + 9), "file");
        if (file == null) {
            send(ex, 400, json("error", "no file part"));
            return;
        }
        Path in = Files.createTempFile("stt", ".wav");
        Path in16 = Files.createTempFile("stt16k", ".wav");
        try {
            Files.write(in, file);
            run(List.of("sox", in.toString(), "-r", "16000", "-c", "1", "-b", "16", in16.toString()), null);
            String out = new String(run(List.of("pocketsphinx_continuous", "-infile", in16.toString(),
                    "-logfn", "/dev/null"), null), StandardCharsets.UTF_8);
            // Only a text field is returned, and other request fields such as model_id are
            // ignored.
            send(ex, 200, json("text", out.strip().replaceAll("\\s+", " ")));
        } finally {
            Files.deleteIfExists(in);
            Files.deleteIfExists(in16);
        }
    }

    /** espeak-ng's voices, as {"voices": [{"name", "voice_id"}]}. */
    private static void voices(HttpExchange ex) throws Exception {
        JsonArray list = new JsonArray();
        for (String line : espeakVoices()) {
            String[] f = line.strip().split("\\s+");
            JsonObject v = new JsonObject();
            v.addProperty("name", f[3].replace('_', ' '));
            v.addProperty("voice_id", f[1]);
            list.add(v);
        }
        JsonObject res = new JsonObject();
        res.add("voices", list);
        send(ex, 200, res.toString());
    }

    private static List<String> espeakVoices() throws Exception {
        String out = new String(run(List.of("espeak-ng", "--voices"), null), StandardCharsets.UTF_8);
        List<String> lines = new ArrayList<>(out.lines().filter(l -> !l.isBlank()).toList());
        lines.remove(0); // the header
        return lines;
    }

    private static List<String> voices() throws Exception {
        return espeakVoices().stream().map(l -> l.strip().split("\\s+")[1]).toList();
    }

    /** The body of the named part of a multipart/form-data request, or null. */
    private static byte[] part(byte[] body, String boundary, String name) {
        byte[] sep = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String marker = new String(sep, StandardCharsets.ISO_8859_1);
        for (int at = text.indexOf(marker); at >= 0; ) {
            int next = text.indexOf(marker, at + sep.length);
            if (next < 0) break;
            int head = text.indexOf("\r\n\r\n", at);
            if (head > 0 && head < next && text.substring(at, head).contains("name=\"" + name + "\"")) {
                // The part ends with the CRLF before the next boundary.
                return Arrays.copyOfRange(body, head + 4, next - 2);
            }
            at = next;
        }
        return null;
    }

    /** Runs a program, feeding it the input if any; its standard output, or an exception naming it on failure. */
    private static byte[] run(List<String> cmd, byte[] input) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = p.getOutputStream()) {
            if (input != null) in.write(input);
        }
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            p.destroyForcibly();
            throw new IOException(cmd.get(0) + " failed");
        }
        return out;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String json(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o.toString();
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
    }
}
