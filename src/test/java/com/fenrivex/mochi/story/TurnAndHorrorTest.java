/*
 * Checks the horror beats and act 4's turn on one booted family, with ordered tests sharing
 * StoryState. beats() calls HorrorEvents.tick directly n times, forcing the timer due and giving
 * each draw its own seeded RandomSource. It keeps what was printed in log and checks that each new
 * gap falls in that act's window. The tests use it to show which beats each act adds. The last
 * test walks the turn step by step, forcing each step due, then the night call and a hunt scare,
 * and backdates the turn to reach act 5.
 */
package com.fenrivex.mochi.story;

import static com.fenrivex.mochi.story.Story.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrivex.mochi.Boot;
import com.fenrivex.mochi.entity.Form;
import com.fenrivex.mochi.entity.MochiEntity;

import java.util.DoubleSummaryStatistics;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.AABB;
import standin.Host;

/** Job 12, the horror beats (on the story's timer, then each act's pool and gap), and job 10, the turn. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TurnAndHorrorTest {
    @BeforeAll
    static void boot() throws Exception {
        family("");
    }

    /**
     * Sasha first, then Robin; this is the family list handed to the beats.
     */
    static List<ServerPlayer> both() { return List.of(Host.player("Sasha"), Host.player("Robin")); }

    /**
     * Any of these phrases in the log counts as a death beat.
     */
    static final Pattern DEATH = Pattern.compile("was kept by Mochi|didn't log off|was saved by Mochi|is staying forever");
    static String log;

    /** Runs n beats due at once with seeded draws; leaves what they printed in log and checks the gaps after them. */
    static void beats(int act, List<ServerPlayer> family, int n, double minSeconds, double maxSeconds) {
        s().act = act;
        // Clearing the log first leaves log holding only this call's output.
        Host.clearLog();
        var gaps = new DoubleSummaryStatistics();
        for (int i = 0; i < n; i++) {
            // A due time of 1 ms is long past, so each pass runs a beat and reschedules.
            s().nextHorrorMs = 1;
            // Seed i gives each pass a different but repeatable draw.
            HorrorEvents.tick(level(), s(), family, RandomSource.create(i));
            // The new gap, in seconds, is the rescheduled time minus now.
            gaps.accept((s().nextHorrorMs - now()) / 1000.0);
        }
        log = String.join("\n", Host.log());
        // The minimum gets one second of slack for time passing during the loop. With act 2's
        // bounds of 80 and 180, gaps above 79 s and up to 180 s pass.
        assertTrue(gaps.getMin() > minSeconds - 1 && gaps.getMax() <= maxSeconds, "act " + act + ": " + gaps);
    }

    /**
     * Counts Mochi entities within 200 blocks of the base, so a watcher spawned by a beat raises
     * it.
     */
    static int mochis() { return level().getEntitiesOfClass(MochiEntity.class, new AABB(base()).inflate(200)).size(); }

    @Test
    @Order(1)
    void aBeatRunsWhenTheStoryTimerIsDue() throws Exception {
        Host.console("/mochi act 2");
        // Forcing the timer due lets the server's own tick run the beat.
        s().nextHorrorMs = 1;
        assertTrue(Boot.until(() -> s().horrorCount == 1, 2));
        long gap = s().nextHorrorMs - now();
        assertTrue(gap > 79_000 && gap <= 180_000, "act 2 waits 80 to 180 s: " + gap);
    }

    @Test
    @Order(2)
    void eachActAddsItsBeatsAndShortensTheGap() {
        level().setDayTime(6_000);
        beats(1, both(), 40, 200, 450);
        assertFalse(log.contains("[chat") || log.contains("[sound]"), "act 1 by day only stares: " + log);
        // Night is set for acts 2 and on, and the Mochi count is taken before any watcher can
        // spawn.
        level().setDayTime(14_000);
        int mochis = mochis();
        beats(2, both(), 80, 80, 180);
        for (String beat : List.of("Eli_Varn joined the game", "block.wooden_door.open", "Mochi whispers:",
                "mochi:jumpscare_sting at")) {
            assertTrue(log.contains(beat), beat);
        }
        assertFalse(log.contains("owner_") || log.contains("mochi:heartbeat") || log.contains("mochi:scream at")
                || DEATH.matcher(log).find() || mochis() > mochis, "nothing from act 3 yet");
        // With these fixed seeds, 120 draws bring up every act 3 beat checked below at least once.
        beats(3, both(), 120, 48, 108);
        assertTrue(log.contains("mochi:heartbeat at") && log.contains("mochi:scream at") && log.contains("owner_")
                && DEATH.matcher(log).find() && mochis() > mochis, "heartbeat, scream, fake join and death, a watcher");
        assertTrue(both().stream().anyMatch(p -> p.hasEffect(MobEffects.BLINDNESS)), "a blink");
        // Act 4 is checked only for its shorter window of 28 to 63 s.
        beats(4, both(), 20, 28, 63);
    }

    @Test
    @Order(3)
    void caughtPlayersAreLeftAloneAndAct1WaitsForTheWeirdLine() {
        // With only Robin in the family and Robin caught, thirty act 3 beats must print nothing.
        s().caught.add("Robin");
        beats(3, List.of(Host.player("Robin")), 30, 48, 108);
        s().caught.clear();
        assertFalse(log.contains("[chat") || log.contains("[sound]"), log);
        // Until the weird line is done, act 1 runs no beat and leaves the timer as it was.
        s().weirdLineDone = false;
        int count = s().horrorCount;
        s().act = 1;
        s().nextHorrorMs = 1;
        HorrorEvents.tick(level(), s(), both(), RandomSource.create(0));
        assertEquals(count, s().horrorCount);
        assertEquals(1, s().nextHorrorMs, "not rescheduled either");
    }

    @Test
    @Order(4)
    void theTurnPlaysOutThenTheHuntAndAct5() throws Exception {
        // Ten minutes out, so no beat interrupts the turn.
        s().nextHorrorMs = now() + 600_000;   // no beats in the way
        level().setDayTime(6_000);
        // The count of music stops is taken first so the cut can be told from earlier ones.
        long music = logged("[sound] stop mochi:music");
        Host.console("/mochi act 4");
        String[] steps = {"act4.cut", "act4.turn", "act4.reveal"};
        for (int i = 0; i < 3; i++) {
            int step = i + 1;
            // Each step waits for turnStep to reach its number and for its line to be said.
            // Zeroing turnStepDueMs then makes the next step due at once.
            assertTrue(Boot.until(() -> s().turnStep == step, 3) && said(steps[i]) > 0, steps[i]);
            s().turnStepDueMs = 0;
        }
        assertTrue(logged("[sound] stop mochi:music") > music, "the music cuts");
        assertTrue(whispered("Sasha", "Fernhollow"), "the reveal of Sasha's town");
        BlockPos o = base();
        // Counted before step 4 so the breakage shows as a drop.
        int built = built(o);
        assertTrue(Boot.until(() -> s().turnStep == 4, 2));
        assertEquals(Form.SKINWALKER, StoryDirector.mochi().getForm());
        assertTrue(logged("[sound] mochi:scream 1.00 0.70") > 0, "the transform scare on Sasha's client");
        assertTrue(logged("minecraft:entity.warden.roar") > 0);
        assertTrue(Boot.until(() -> logged("[sound] mochi:music_drone") > 0 && built(o) < built
                && said("act4.near") > 0, 3), "builds break, and she is near");

        MochiEntity m = StoryDirector.mochi();
        // Mochi is frozen, and the players are put 45 blocks either side of the base along z, away
        // from home when she calls.
        m.setNoAi(true);
        put(Host.player("Sasha"), o.offset(0, 0, 45));
        put(Host.player("Robin"), o.offset(0, 0, -45));
        level().setDayTime(14_000);
        // nextCallMs is a private static field; zeroing it makes the call due now.
        var call = StoryDirector.class.getDeclaredField("nextCallMs");
        call.setAccessible(true);
        call.setLong(null, 0);
        assertTrue(Boot.until(() -> said("act4.call") > 0, 3), "she calls them home at night");

        long stings = logged("[sound] mochi:jumpscare_sting at");
        // Clearing the last jumpscare time lets a hunt scare come; up to 20 seconds are allowed
        // for it.
        s().lastJumpscareMs = 0;
        assertTrue(Boot.until(() -> logged("[sound] mochi:jumpscare_sting at") > stings, 20), "a hunt scare");

        // Backdating the turn by 241 seconds carries it past four minutes, which moves the story
        // to act 5 with the keepsake room built.
        s().turnStartedMs = now() - 241_000;
        assertTrue(Boot.until(() -> s().act == 5, 2));
        assertTrue(s().keepsakeBuilt);
    }

    /**
     * Scans the 25 by 8 by 25 box around the base; BaseBuilder.isBuilt decides which block states
     * count.
     */
    static int built(BlockPos o) {
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-12, 0, -12), o.offset(12, 7, 12))) {
            if (BaseBuilder.isBuilt(level().getBlockState(p))) n++;
        }
        return n;
    }
}
