/*
 * Drives game events through a booted server and checks that each reaches the language model as
 * text in a request body. A local HttpServer answers at the port and path of OPENROUTER_BASE_URL,
 * records every body in ASKED and replies with the current answer. Each check goes through
 * asked(): it triggers the event, ticks the game, waits for a new matching request, then waits for
 * ClaudeBrain's private busy flag to clear, so no request is still open when the next step starts.
 * Tests share players and state in order: Robin's events, then Sasha's low-health and ore limits,
 * then nightfall and morning.
 */
package com.fenrivex.mochi.story;

import static com.fenrivex.mochi.story.Story.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrivex.mochi.Boot;
import com.fenrivex.mochi.brain.ClaudeBrain;
import com.fenrivex.mochi.brain.Secrets;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import standin.Host;

/** Job 13, game events to the brain (and job 7's nightfall and morning), against this test's own model server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameEventsTest {
    static HttpServer model;
    /** The request bodies. */
    static final List<String> ASKED = new CopyOnWriteArrayList<>();
    /** The model's answer; empty says nothing, so the silence that lets weight-2 events speak lasts. */
    static volatile String answer = "";
    /**
     * ClaudeBrain's private busy field, opened by reflection; it is read with a null target, so it
     * is a static field.
     */
    static Field busy;

    /**
     * A Runnable that may throw, so a cause can call methods that declare checked exceptions, like
     * mine.
     */
    interface Step { void run() throws Exception; }

    @BeforeAll
    static void boot() throws Exception {
        // OPENROUTER_BASE_URL must be set and carry an explicit port, or URI.create fails on null
        // or the socket address gets no usable port.
        URI uri = URI.create(System.getenv("OPENROUTER_BASE_URL"));
        model = HttpServer.create(new InetSocketAddress("127.0.0.1", uri.getPort()), 0);
        model.createContext(uri.getPath() + "/chat/completions", ex -> {
            ASKED.add(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            // JsonPrimitive prints the answer as a quoted, escaped JSON string, so quotes or
            // newlines in it keep the reply valid JSON.
            byte[] out = ("{\"choices\":[{\"message\":{\"content\":" + new JsonPrimitive(answer) + "}}]}").getBytes(UTF_8);
            // The length sent is the UTF-8 byte count, not the character count.
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        model.start();
        // The username keys map Robin and Sasha to the story's two roles, and a courier delay of
        // 100000 seconds keeps the delivery out of these tests.
        Boot.start(", \"courierDelaySeconds\": 100000, \"finnUsername\": \"Robin\", \"andrewUsername\": \"Sasha\"");
        // The brain is given a key; the local server never checks it.
        Secrets.get().openrouterKey = "k";
        Host.join("Robin");
        Host.join("Sasha");
        busy = ClaudeBrain.class.getDeclaredField("busy");
        busy.setAccessible(true);
    }

    @AfterAll
    static void stop() { model.stop(0); }

    /**
     * Counts recorded bodies containing the text; counts only grow, since nothing removes from
     * ASKED.
     */
    static long asking(String text) { return ASKED.stream().filter(b -> b.contains(text)).count(); }

    /** Makes the event happen, lets the game sample it, and waits until the model is asked about it and has answered. */
    static void asked(String text, Step cause) throws Exception {
        // Taking the count first lets the same text be asked about again, as the low-health test
        // does.
        long before = asking(text);
        cause.run();
        // Forty ticks let the game sample the event before the wait for the request starts.
        Host.tick(40);
        assertTrue(Boot.until(() -> asking(text) > before, 5), "the model hears: " + text);
        assertTrue(Boot.until(GameEventsTest::answered, 3));
    }

    static boolean answered() {
        try {
            // A null target reads the static field; the checked exception is rewrapped so this can
            // serve as a plain method reference in the wait.
            return !busy.getBoolean(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void mine(ServerPlayer p, int x, Block ore) throws Exception {
        // The ore goes at y 62, just under the player's feet at y 63. The player is then turned to
        // look straight down (pitch 90) before the console breaks the block. Flag 3 updates
        // neighbours and sends the change to clients.
        level().setBlock(new BlockPos(x, 62, 20), ore.defaultBlockState(), 3);
        p.snapTo(x + 0.5, 63, 20.5, 0, 90);
        Host.console("break " + p.getName().getString());
    }

    @Test
    @Order(1)
    void undergroundSleepKillOreLowHealthAndDeathReachTheBrain() throws Exception {
        ServerPlayer robin = Host.player("Robin");
        // Y 30 counts as the dark underground here; the match is on the text of the request body.
        asked("Robin went down into the dark, underground", () -> robin.snapTo(0.5, 30, 0.5, 0, 0));
        BlockPos bed = base().offset(-2, 0, -1);
        asked("Robin lay down in bed to sleep", () -> {
            robin.snapTo(bed.getX() + 0.5, 63, bed.getZ() + 1.5, 180, 50);
            Host.console("use Robin");
        });
        Host.console("tp Robin 0.5 63 0.5 0 10");
        // The zombie stands three blocks south of Robin, who faces south (yaw 0) after the
        // teleport, so the console attacks reach it.
        Host.console("summon minecraft:zombie 0.5 63 3.5");
        asked("Robin killed a Zombie", () -> {
            for (int i = 0; i < 20; i++) Host.console("attack Robin");
        });
        asked("Robin just mined diamonds", () -> mine(robin, 5, Blocks.DIAMOND_ORE));
        // Fifteen damage taken from the default 20 health leaves the 5 the text names.
        asked("Robin is about to die, only 5 health left", () -> Host.console("hurt Robin 15"));
        // Only this event gets a non-empty answer, so only the death is spoken aloud in chat; it
        // is cleared afterwards so later events stay silent.
        answer = "Oh no, Robin!";
        asked("Robin just died", () -> Host.console("hurt Robin 100"));
        assertTrue(Boot.until(() -> logged("[chat -> Robin] <Mochi> Oh no, Robin!") > 0, 3), "she answers out loud");
        answer = "";
    }

    @Test
    @Order(2)
    void lowHealthSpeaksOncePerDip() throws Exception {
        asked("Sasha is about to die", () -> Host.console("hurt Sasha 15"));
        // Staying low for 120 more ticks and a further second of running must not ask again.
        Host.tick(120);
        Host.run(1);
        assertEquals(1, asking("Sasha is about to die"), "still low is no new dip");
        // Healing to full ends the dip, so the next 15 damage counts as a new one.
        Host.player("Sasha").setHealth(20);
        Host.tick(40);
        asked("Sasha is about to die", () -> Host.console("hurt Sasha 15"));
    }

    @Test
    @Order(3)
    void oneOreLineAMinuteWhateverTheOre() throws Exception {
        mine(Host.player("Sasha"), 8, Blocks.IRON_ORE);        // a small find: kept for the next request
        mine(Host.player("Sasha"), 9, Blocks.DIAMOND_ORE);     // within the minute: dropped
        // The death forces a request, which must carry the held iron line and not the diamonds.
        asked("Sasha just died", () -> Host.console("hurt Sasha 100"));
        assertEquals(1, asking("Sasha just mined iron"));
        assertEquals(0, asking("Sasha just mined diamonds"));
    }

    @Test
    @Order(4)
    void nightfallAndMorningAreToldToTheBrainOnceMochiIsOut() throws Exception {
        // The box is opened first, since these lines come only once Mochi is out.
        StoryDirector.openGiftBox(level(), BaseBuilder.boxPos(base()), Host.player("Robin"));
        Host.tick(20);
        // Day time 13000 is after sunset; setting 21000 and then 1000 carries the clock through
        // the night into a new morning.
        level().setDayTime(13_000);
        Host.tick(20);
        s().weirdLineDone = true;   // not the first morning, which has its own lines
        level().setDayTime(21_000);
        Host.tick(20);
        level().setDayTime(1_000);
        Host.tick(20);
        // All three texts must appear in one request body.
        assertTrue(Boot.until(() -> ASKED.stream().anyMatch(b -> b.contains("open_followup")
                && b.contains("the sun just went down") && b.contains("it's morning, a new day")), 8));
    }
}
