/*
 * Plays act 5 on one booted family. The first test boots, parks Sasha 30 blocks from the base and
 * checks that Robin is caught only within reach, then jarred in the keepsake room and slowed. The
 * second brings Sasha within reach and follows bedtime to the virus screen. Mochi is frozen with
 * setNoAi so the distances set by near() hold. The static m carries her from the first test to the
 * second, so the two only work in this order.
 */
package com.fenrivex.mochi.story;

import static com.fenrivex.mochi.story.Story.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrivex.mochi.Boot;
import com.fenrivex.mochi.client.fx.VirusScreen;
import com.fenrivex.mochi.entity.Form;
import com.fenrivex.mochi.entity.MochiEntity;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.GameType;
import standin.Host;

/** Job 11, act 5: the keepsake room, catching within 2.2 blocks into the jars, bedtime once all are caught, the epilogue. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HuntTest {
    /**
     * Set in the first test and read by near(); null before that.
     */
    static MochiEntity m;

    /**
     * Meaningful only once keepsakeBuilt is true.
     */
    static BlockPos room() { return new BlockPos(s().keepsakePos[0], s().keepsakePos[1], s().keepsakePos[2]); }

    /**
     * Places the player dx blocks along x from Mochi, at her height, so dx is the catch distance.
     */
    static void near(ServerPlayer p, double dx) { p.snapTo(m.getX() + dx, m.getY(), m.getZ(), 0, 0); }

    @Test
    @Order(1)
    void theHuntCatchesOnlyWithinReachAndJarsThePlayer() throws Exception {
        family("");
        m = StoryDirector.mochi();
        m.setNoAi(true);   // she stands still, so the distances below hold
        put(Host.player("Sasha"), base().offset(0, 0, 30));
        ServerPlayer robin = Host.player("Robin");
        // 2.5 blocks is past the 2.2 reach, so the act starts with Robin close but not catchable.
        near(robin, 2.5);
        Host.console("/mochi act 5");
        assertEquals(Form.SKINWALKER, m.getForm());
        assertTrue(s().keepsakeBuilt);
        // The room sits 28 blocks below the base.
        assertEquals(base().getY() - 28, room().getY());
        assertTrue(labelled("Robin") && labelled("Sasha") && labelled("Eli"), "the jars' labels");

        // A second and a half out of reach must catch no one.
        Host.run(1.5);
        assertTrue(s().caught.isEmpty(), "2.5 blocks is out of reach");
        // 2.0 blocks is inside the 2.2 reach, so a caught line must follow within 2 seconds.
        near(robin, 2.0);
        assertTrue(says(() -> { }, 2, "act5.caught"));
        assertEquals(java.util.List.of("Robin"), s().caught);
        assertTrue(Boot.until(() -> robin.gameMode() == GameType.ADVENTURE, 3));
        // Robin is moved into the jar that jarInside gives for index 6 of the room.
        assertEquals(BaseBuilder.jarInside(room(), 6), robin.blockPosition());
        // Amplifier 3 is Slowness level IV.
        assertEquals(3, robin.getEffect(MobEffects.SLOWNESS).getAmplifier());
        Host.run(1.2);
        assertFalse(s().bedtimeStarted, "Sasha is still free");
    }

    @Test
    @Order(2)
    void bedtimeComesWhenAllAreCaughtAndEndsInTheVirusScreen() throws Exception {
        // Sasha is the last one free, so catching her at 1 block starts bedtime.
        near(Host.player("Sasha"), 1.0);
        assertTrue(Boot.until(() -> s().bedtimeStarted, 2));
        assertEquals(Form.CUTE, m.getForm());
        // For bedtime Mochi stands one block above the room's base height.
        assertEquals(room().getY() + 1, m.blockPosition().getY());
        assertTrue(Boot.until(() -> logged("[sound] mochi:music_lullaby") > 0 && said("act5.bedtime_intro") > 0, 6));
        assertTrue(Boot.until(() -> Minecraft.getInstance().gui.screen() instanceof VirusScreen, 40), "the epilogue");
        // The epilogue speaks one fact for each role.
        assertTrue(logged("He lived in Littlebrook, Northshire") > 0 && logged("He lived in Fernhollow, Eastmarch") > 0,
                "one fact each");
        assertTrue(said("act5.bedtime_end") > 0 && s().epilogueSent);
    }
}
