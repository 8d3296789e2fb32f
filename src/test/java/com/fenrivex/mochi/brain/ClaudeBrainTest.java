/*
 * Drives the installed brain end to end against a model server of the test's own. A loopback HTTP
 * server on the port in OPENROUTER_BASE_URL answers chat-completion requests with the text in
 * answer, or a 500 when answer is null. It queues each parsed request body together with its
 * Authorization header so tests can inspect what was sent. Each test triggers speech through
 * StoryDirector, MochiBrain or ClaudeBrain, then ticks the server with until, because replies take
 * effect on server ticks and show up as Mochi lines in Host's log. keys resets the keys, the
 * request queue and the log before every test.
 */
package com.fenrivex.mochi.brain;

import static org.junit.jupiter.api.Assertions.*;

import com.fenrivex.mochi.entity.Expression;
import com.fenrivex.mochi.entity.MochiEntity;
import com.fenrivex.mochi.story.Dossier;
import com.fenrivex.mochi.story.LineBook;
import com.fenrivex.mochi.story.StoryDirector;
import com.fenrivex.mochi.story.StoryState;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The brain as Mochi.onInitialize installs it, against a model answered by this test's own loopback server. */
class ClaudeBrainTest {
	@TempDir static Path dir;
	static HttpServer model;
	/**
	 * The HTTP handler runs on the server's own threads, so a blocking queue passes requests to
	 * the test thread, which polls them with a timeout.
	 */
	static final BlockingQueue<JsonObject> REQUESTS = new LinkedBlockingQueue<>();
	/** The model's answer; null answers 500. */
	static volatile String answer;
	static ServerPlayer finn, wren;

	@BeforeAll
	static void boot() throws Exception {
		// The test server binds to the host and port this variable names and serves under its
		// path, so requests reach it only if the brain sends them where the variable points.
		String base = System.getenv("OPENROUTER_BASE_URL");
		assertNotNull(base, "surefire must point OPENROUTER_BASE_URL at a loopback port");
		URI uri = URI.create(base);
		assertEquals("127.0.0.1", uri.getHost());
		model = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
		// The context is the base URL's path plus /chat/completions; for a base path of /api/v1,
		// that gives /api/v1/chat/completions.
		model.createContext(uri.getPath() + "/chat/completions", ex -> {
			JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
			req.addProperty("auth", ex.getRequestHeaders().getFirst("Authorization"));
			REQUESTS.add(req);
			// Reading the volatile field once keeps the status code and the body in agreement,
			// even if a test changes answer while a request is in flight.
			String a = answer;
			// JsonPrimitive prints as a quoted, escaped JSON string, so answers containing quotes
			// or backslashes still make valid JSON.
			byte[] out = (a == null ? "{}" : "{\"choices\":[{\"message\":{\"role\":\"assistant\",\"content\":"
					+ new JsonPrimitive(a) + "}}]}").getBytes(StandardCharsets.UTF_8);
			// A null answer gives status 500 with body "{}", which the failure test relies on to
			// force the book fallback.
			ex.sendResponseHeaders(a == null ? 500 : 200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		model.start();
		// The world boots only after the model server is listening, so no brain call can find the
		// port closed.
		Host.boot(dir);
		finn = Host.join("player_one");   // the configured first name: role finn
		wren = Host.join("wren");         // the second joiner: role andrew
		// Placing Mochi here gives every later test a Mochi to order and to inspect through
		// StoryDirector.mochi().
		assertTrue(StoryDirector.placeFromPocket(finn.level(), finn, finn.blockPosition()));
	}

	@AfterAll
	static void stop() {
		model.stop(0);
	}

	@BeforeEach
	void keys() {
		// Tests that blank the key would otherwise leave it blank for the tests that follow.
		Secrets.get().openrouterKey = "test-key";
		Secrets.get().elevenlabsKey = "";   // text only, so lines show in the chat log
		REQUESTS.clear();
		Host.clearLog();
	}

	@Test
	void installedBrainRiffsListedSituationsAndBooksTheRest() throws Exception {
		// act1.chatter is a live situation: the request names it in the system message and sends
		// one filled book line as the user message to riff on.
		assertInstanceOf(ClaudeBrain.class, MochiBrain.Holder.get());
		answer = "A riff on it!";
		StoryDirector.mochiSays("act1.chatter", finn, values(finn), Expression.HAPPY, false);
		JsonObject r = REQUESTS.poll(5, TimeUnit.SECONDS);
		assertNotNull(r);
		assertEquals("Bearer test-key", r.get("auth").getAsString());
		assertEquals(Secrets.get().model, r.get("model").getAsString());
		assertTrue(system(r).contains("Situation: chatter."));
		assertTrue(book(finn).contains(user(r)), "the book's line is the base of the riff");
		// The reply arrives on the HTTP client's schedule, so until ticks the server until the
		// riff is spoken.
		until(() -> said("A riff on it!"));

		Host.clearLog();
		// box.open is not live, so a book line is spoken at once and no request follows, even
		// after 20 ticks.
		StoryDirector.mochiSays("box.open", finn, values(finn), Expression.HAPPY, false);
		assertTrue(Host.log().stream().anyMatch(l -> l.contains("<Mochi> ")), "the book answers at once");
		Host.tick(20);
		// poll without a timeout returns null at once when the queue is empty.
		assertNull(REQUESTS.poll(), "box.open is not a live situation");
	}

	@Test
	void heardOrderAndReplyTagsRunAndLeaveTheLine() throws Exception {
		MochiEntity mochi = StoryDirector.mochi();
		mochi.setStaying(false);
		// The reply carries action tags (give and face) and a giggles tag; the transcript keeps
		// only the giggles, and the chat line drops it as well.
		answer = "Here you go! [give:bread 2] [face:angry] [giggles]";
		// hear runs the spoken order before the model replies, so staying is already true on the
		// next line.
		MochiBrain.Holder.get().hear("player_one", "stay here");
		assertTrue(mochi.isStaying(), "the heard order runs");
		JsonObject r = REQUESTS.poll(5, TimeUnit.SECONDS);
		assertEquals("stay here", user(r));
		// The order's result text, here containing "staying put", rides along in the system
		// message.
		assertTrue(system(r).contains("staying put"), "the order's context line goes along");
		List<String> transcript = StoryDirector.state().transcript;
		until(() -> transcript.get(transcript.size() - 1).equals("Mochi: Here you go! [giggles]"));
		assertEquals(Expression.ANGRY, mochi.getExpression());
		// Looks within 3 blocks of Mochi's bounding box for the dropped stack of exactly 2 bread.
		assertTrue(finn.level().getEntitiesOfClass(ItemEntity.class, mochi.getBoundingBox().inflate(3))
				.stream().anyMatch(e -> e.getItem().is(Items.BREAD) && e.getItem().getCount() == 2));
		assertTrue(said("Here you go!"));
	}

	@Test
	void bookAnswersWhenTheCallFails() throws Exception {
		// A null answer makes the model return 500, so the brain must fall back to a line from the
		// book.
		answer = null;
		StoryDirector.mochiSays("act1.chatter", finn, values(finn), Expression.HAPPY, false);
		assertNotNull(REQUESTS.poll(5, TimeUnit.SECONDS));
		// Book lines may start with lowercase bracket tags and a space, e.g. "[giggles] hi" is
		// spoken as "hi", so the pattern strips them before matching the chat log.
		until(() -> book(finn).stream().anyMatch(l -> said(l.replaceAll("\\[[a-z ]+] ", ""))));
	}

	@Test
	void withoutKeyOrdersRunAndNothingIsRequested() throws Exception {
		// With no key, orders still run but nothing should reach the model.
		Secrets.get().openrouterKey = "";
		StoryDirector.mochi().setStaying(true);
		MochiBrain.Holder.get().hear("player_one", "follow me");
		assertFalse(StoryDirector.mochi().isStaying());
		// A weight-3 event would get its own request when a key is set, as the next test shows.
		ClaudeBrain.event(finn, "player_one just died", 3);
		// chatter reports false when it starts no request.
		assertFalse(ClaudeBrain.chatter(finn));
		Host.tick(40);
		// 40 ticks and a further second of waiting give any stray request time to arrive.
		assertNull(REQUESTS.poll(1, TimeUnit.SECONDS));
		assertFalse(Host.log().stream().anyMatch(l -> l.contains("<Mochi>")));
	}

	@Test
	void smallEventsWaitForTheNextRequestAndBigOnesGetOne() throws Exception {
		answer = "Oh no!";
		// A weight-1 event is only queued, so nothing arrives within half a second.
		ClaudeBrain.event(finn, "a sheep wandered by", 1);
		assertNull(REQUESTS.poll(500, TimeUnit.MILLISECONDS));
		// The weight-3 event sends a request of its own, and the queued small event goes along in
		// its system message.
		ClaudeBrain.event(finn, "player_one just died", 3);
		JsonObject r = REQUESTS.poll(5, TimeUnit.SECONDS);
		assertEquals("player_one just died", user(r));
		assertTrue(system(r).contains("a sheep wandered by"));
		until(() -> said("Oh no!"));
	}

	@Test
	void talkCountsUnlockDossierFacts() throws Exception {
		StoryState state = StoryDirector.state();
		// StoryState is shared by the whole class, so the act is restored in finally whether or
		// not the assertions pass.
		int act = state.act;
		state.act = 2;
		try {
			// Keyless, so each hear is counted without calling the model.
			Secrets.get().openrouterKey = "";
			assertEquals(1, Dossier.unlocked("andrew", state).size());
			// wren joined second and holds the andrew role, so five talks count under "andrew",
			// and the unlocked facts go from 1 to 2.
			for (int i = 0; i < 5; i++) MochiBrain.Holder.get().hear("wren", "hello there number " + i);
			assertEquals(5, state.talksBy.get("andrew"));
			assertEquals(2, Dossier.unlocked("andrew", state).size());
			Secrets.get().openrouterKey = "test-key";
			answer = "Hi wren.";
			assertTrue(ClaudeBrain.chatter(wren));
			String system = system(REQUESTS.poll(5, TimeUnit.SECONDS));
			// The newly unlocked second fact's value must appear after "lives: " in the system
			// prompt.
			assertTrue(system.contains("lives: " + Dossier.unlocked("andrew", state).get(1).value()), system);
			until(() -> said("Hi wren."));
		} finally {
			state.act = act;
		}
	}

	/**
	 * Template values for LineBook.fill; the other player is fixed as "wren" and reported as
	 * online.
	 */
	static Map<String, String> values(ServerPlayer p) {
		Map<String, String> v = new HashMap<>();
		v.put("player", p.getName().getString());
		v.put("other", "wren");
		v.put("other_online", "1");
		return v;
	}

	/**
	 * Every act1.chatter line filled for p: the set that a riff's base or a fallback line must
	 * come from.
	 */
	static List<String> book(ServerPlayer p) {
		return LineBook.all("act1.chatter").stream().map(l -> LineBook.fill(l, values(p))).toList();
	}

	/**
	 * The system message is the first entry in messages.
	 */
	static String system(JsonObject r) {
		return r.getAsJsonArray("messages").get(0).getAsJsonObject().get("content").getAsString();
	}

	/**
	 * The user text is the last entry, after any history the brain includes.
	 */
	static String user(JsonObject r) {
		JsonArray m = r.getAsJsonArray("messages");
		return m.get(m.size() - 1).getAsJsonObject().get("content").getAsString();
	}

	/**
	 * endsWith ignores whatever the log puts before "<Mochi> ", such as the recipient.
	 */
	boolean said(String text) {
		return Host.log().stream().anyMatch(l -> l.endsWith("<Mochi> " + text));
	}

	/** Ticks the server, which runs the brain's answers, until done. */
	static void until(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds of one tick plus 10 ms, so at least five seconds of wall time, before
		// the final assertion fails.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Host.tick(1);
			Thread.sleep(10);
		}
		assertTrue(done.getAsBoolean());
	}
}
