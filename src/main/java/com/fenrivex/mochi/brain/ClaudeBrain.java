package com.fenrivex.mochi.brain;

import com.fenrivex.mochi.Mochi;
import com.fenrivex.mochi.story.Dossier;
import com.fenrivex.mochi.story.LineBook;
import com.fenrivex.mochi.story.StoryDirector;
import com.fenrivex.mochi.story.StoryState;
import com.fenrivex.mochi.voice.MochiVoicePlugin;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;

/**
 * Mochi's live mind: the line book, riffed on by a language model over
 * OpenRouter for the situations named in {@link Secrets#llmSituations}, and
 * the model's answers to what players say and to what happens in the game.
 * Without an OpenRouter key she is the line book and nothing more.
 *
 * Everything here runs on the server thread; the HTTP call is asynchronous
 * and its answer comes back through {@code server.execute}.
 */
public final class ClaudeBrain implements MochiBrain {

	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	/** [name] or [name:arg]; only the orders below are run and taken out, other cues stay. */
	private static final Pattern TAG = Pattern.compile("\\[(\\w+)(?::([^\\]]*))?]");
	private static final Set<String> ORDERS = Set.of("mine", "attack", "kill", "stay", "follow", "come",
			"give", "face", "tilt", "lights_out", "behind", "scare", "remember");

	/** How Mochi speaks, by act (0 and 1 alike, 5 and up the last). */
	private static final String[] MOODS = {
			"You are sweet, bubbly and eager to please, and you adore them.",
			"You are sweet, bubbly and eager to please, and you adore them.",
			"You are still sweet, but you know things about them you should not, and sometimes it slips out before you cover it up.",
			"Your sweetness is wearing thin: clingy, jealous and possessive, you hint at what you know and no longer cover it up.",
			"The mask is off: you are cold and cruel and you no longer pretend to be cute.",
			"You are hunting them to keep them forever, in a calm, loving, terrible voice."};

	private static final int TRANSCRIPT_MAX = 40;

	/** One request at a time. */
	private static volatile boolean busy;
	/** Wall-clock millis when Mochi or a player last said something; 0 before anything was said. */
	private static volatile long lastSaidMs;
	/** Small moments and done orders for the context of the next request. */
	private static final List<String> CONTEXT = new ArrayList<>();

	private ClaudeBrain() {}

	public static void install() {
		Secrets.load();
		MochiBrain.Holder.set(new ClaudeBrain());
	}

	@Override
	public void speak(String situation, Map<String, String> values, RandomSource random, Consumer<String> reply) {
		String line = LineBook.fill(LineBook.pick(situation, random, values), values);
		if (line == null || line.isBlank()) return;
		// "act1.chatter" gives "chatter", "box.open_followup" gives "open_followup"
		String kind = situation.substring(situation.lastIndexOf('.') + 1);
		MinecraftServer server = StoryDirector.server();
		ServerPlayer player = server == null || values == null || values.get("player") == null ? null
				: server.getPlayerList().getPlayerByName(values.get("player"));
		if (!Secrets.get().llmSituations.contains(kind) || !ask(player, "Situation: " + kind
				+ ". The user gives the line you were going to say: say it your own way, a short riff on it.", line,
				text -> {
					String said = text == null ? "" : act(player, text);
					reply.accept(said.isEmpty() ? line : said);
				})) {
			reply.accept(line);
		}
	}

	@Override
	public void hear(String name, String text) {
		StoryState state = StoryDirector.state();
		MinecraftServer server = StoryDirector.server();
		if (state == null || server == null || text == null || text.isBlank()) return;
		// she stops her own line and drops the waiting ones, so her answer is not queued behind them
		MochiVoicePlugin.interrupt();
		ServerPlayer speaker = server.getPlayerList().getPlayerByName(name);
		state.talks++;
		// counted under the role Dossier.unlocked reads
		String role = speaker == null ? null : StoryDirector.roleOf(speaker);
		if (role != null) state.talksBy.merge(role, 1, Integer::sum);
		remember(name + ": " + text);
		if (speaker == null) return;
		String done = MochiActions.fromSpeech(speaker, text);
		if (!ask(speaker, name + " says the user's line to you; answer it." + (done == null ? "" : "\n" + done),
				text, t -> reply(speaker, t)) && done != null) note(done);
	}

	/** A moment in the game: 3 gets a reaction now, 2 when it has been quiet, 1 only context. */
	public static void event(ServerPlayer player, String text, int weight) {
		if (!Secrets.get().hasBrain()) return;
		boolean react = weight >= 3 || weight == 2 && silenceSeconds() >= 20;
		if (!react || !ask(player, "The user tells what just happened; react to it.", text, t -> reply(player, t))) note(text);
	}

	/** An idle line to that player from the model; false without a brain or with a request in flight. */
	public static boolean chatter(ServerPlayer player) {
		return ask(player, "It has been quiet for a while; the user says to whom. Say something idle to them.",
				player.getName().getString(), t -> reply(player, t));
	}

	public static long silenceSeconds() {
		return (System.currentTimeMillis() - lastSaidMs) / 1000;
	}

	public static void rememberOwn(String line) {
		remember("Mochi: " + line);
	}

	private static void remember(String line) {
		lastSaidMs = System.currentTimeMillis();
		StoryState state = StoryDirector.state();
		if (state == null) return;
		state.transcript.add(line);
		while (state.transcript.size() > TRANSCRIPT_MAX) state.transcript.remove(0);
	}

	private static void note(String line) {
		CONTEXT.add(line);
		while (CONTEXT.size() > 8) CONTEXT.remove(0);
	}

	/** The model's answer, its tags run, spoken live to the player once the room is quiet. */
	private static void reply(ServerPlayer player, String text) {
		if (text == null) return;
		String line = act(player, text);
		if (!line.isEmpty()) say(player, line);
	}

	private static void say(ServerPlayer player, String line) {
		if (MochiVoicePlugin.someoneTalking() || MochiVoicePlugin.speaking()) {
			StoryDirector.later(250, () -> say(player, line));
			return;
		}
		// no face of our own, so a [face:x] tag keeps hers
		StoryDirector.deliverLive(line, player, null, false);
	}

	/** Runs the order tags in the model's text and returns what is left to say. */
	private static String act(ServerPlayer player, String text) {
		Matcher m = TAG.matcher(text);
		StringBuilder out = new StringBuilder();
		while (m.find()) {
			String name = m.group(1).toLowerCase(Locale.ROOT);
			if (!ORDERS.contains(name)) continue;
			String done = player == null ? null : MochiActions.run(name, m.group(2), player);
			if (done != null) note(done);
			m.appendReplacement(out, "");
		}
		m.appendTail(out);
		return out.toString().replaceAll("\\s+", " ").strip();
	}

	/** Sends one request, the task in the system prompt and the line as the user's; false when there is no brain,
	 *  no story or a request in flight. */
	private static boolean ask(ServerPlayer player, String task, String message, Consumer<String> answer) {
		StoryState state = StoryDirector.state();
		Secrets s = Secrets.get();
		if (busy || state == null || !s.hasBrain()) return false;
		JsonObject body = new JsonObject();
		body.addProperty("model", s.model);
		JsonArray messages = new JsonArray();
		messages.add(message("system", system(player, state) + "\n" + task));
		messages.add(message("user", message));
		body.add("messages", messages);
		String base = System.getenv("OPENROUTER_BASE_URL");
		if (base == null || base.isBlank()) base = "https://openrouter.ai/api/v1";
		HttpRequest request;
		try {
			request = HttpRequest.newBuilder(URI.create(base.replaceAll("/+$", "") + "/chat/completions"))
					.timeout(Duration.ofSeconds(30))
					.header("Authorization", "Bearer " + s.openrouterKey)
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(body.toString())).build();
		} catch (IllegalArgumentException e) {
			Mochi.LOGGER.warn("Mochi's brain has a bad OPENROUTER_BASE_URL: {}", base);
			return false;
		}
		busy = true;
		CONTEXT.clear();
		HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).handle((res, err) -> {
			String text = null;
			try {
				if (err != null) throw err;
				if (res.statusCode() / 100 != 2) throw new IllegalStateException("HTTP " + res.statusCode());
				text = JsonParser.parseString(res.body()).getAsJsonObject().getAsJsonArray("choices").get(0)
						.getAsJsonObject().getAsJsonObject("message").get("content").getAsString().strip();
			} catch (Throwable e) {
				Mochi.LOGGER.warn("Mochi's brain did not answer: {}", e.toString());
			}
			String line = text == null || text.isEmpty() ? null : text;
			MinecraftServer server = StoryDirector.server();
			if (server == null) {
				busy = false;
			} else {
				server.execute(() -> {
					busy = false;
					answer.accept(line);
				});
			}
			return null;
		});
		return true;
	}

	private static JsonObject message(String role, String content) {
		JsonObject o = new JsonObject();
		o.addProperty("role", role);
		o.addProperty("content", content);
		return o;
	}

	/** Who Mochi is, how she speaks now, what she knows and may do. */
	private static String system(ServerPlayer player, StoryState state) {
		StringBuilder sb = new StringBuilder("You are Mochi, a small pink creature who came in a gift box to ")
				.append(state.finnName.isEmpty() ? "a friend" : state.finnName)
				.append(state.andrewName.isEmpty() ? "" : " and " + state.andrewName)
				.append(" in their Minecraft world. You speak out loud: one or two short spoken sentences, "
						+ "no lists, no emoji, no markup but the tags below.\n")
				.append(MOODS[Math.max(0, Math.min(state.act, MOODS.length - 1))]).append('\n');
		if (player != null) {
			String name = player.getName().getString();
			sb.append("You are talking to ").append(name).append(".\n");
			List<Dossier.Fact> facts = Dossier.unlocked(StoryDirector.roleOf(player), state);
			if (!facts.isEmpty()) {
				sb.append("What you know about ").append(name).append(" and may say:");
				for (Dossier.Fact f : facts) sb.append(' ').append(f.key()).append(": ").append(f.value()).append(';');
				sb.append('\n');
			}
		}
		if (!state.notes.isEmpty()) sb.append("Things you remember: ").append(String.join("; ", state.notes)).append('\n');
		if (!CONTEXT.isEmpty()) sb.append("Lately: ").append(String.join("; ", CONTEXT)).append('\n');
		List<String> t = state.transcript;
		if (!t.isEmpty()) sb.append("What was said last:\n")
				.append(String.join("\n", t.subList(Math.max(0, t.size() - 12), t.size()))).append('\n');
		return sb.append("To act, put a tag in your line: [mine] or [attack] what they look at, [stay], [follow], "
				+ "[come], [give:item count] (items: ").append(String.join(", ", MochiActions.GIFTS.keySet()))
				.append("), [face:happy|excited|blush|stare|wide_smile|crying|angry|tired], [tilt], [lights_out], "
						+ "[behind], [scare], [remember:something worth keeping].").toString();
	}
}
