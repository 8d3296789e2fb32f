/*
 * Plays acts 1 to 3 through the story's own timer-driven tick. Each step zeroes or backdates a
 * timer in the shared StoryState, or moves time or players, then waits for the effect, using
 * helpers imported statically from Story. The methods run in @Order sequence on one world, so each
 * one builds on the act, drops, builds and timers the one before left behind. Running one alone or
 * out of order changes what it sees.
 */
package com.fenrivex.mochi.story;

import static com.fenrivex.mochi.story.Story.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrivex.mochi.Boot;
import com.fenrivex.mochi.config.MochiConfig;

import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import standin.Host;

/** Jobs 7 to 9: acts 1, 2 and 3 as the once-a-second story tick plays them, with their timers forced due. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ActsTest {
    @BeforeAll
    static void boot() throws Exception {
        // firstWeirdLineDelaySeconds of 1 lets the first morning's weird line follow within the
        // test's short wait.
        family(", \"firstWeirdLineDelaySeconds\": 1");
    }

    static boolean gift() throws Exception {
        // Zeroing the timer makes a gift due; the story sets a new future time when it gives, so
        // waiting for a positive value detects that the gift tick ran.
        s().nextGiftMs = 0;
        return Boot.until(() -> s().nextGiftMs > 0, 3);
    }

    @Test
    @Order(1)
    void act1GiftsChatterAndTheFirstMorningWithItsWeirdLine() throws Exception {
        assertTrue(gift());
        assertEquals(1, drops().size());
        assertTrue(said("act1.gift") > 0, "the gift's line");
        // The next gift is set 300 to 480 s ahead, but time passes before now() is read, so the
        // lower bound is 295 000 ms.
        long gap = s().nextGiftMs - now();
        assertTrue(gap > 295_000 && gap <= 480_000, "the next gift in 300 to 480 s: " + gap);
        assertTrue(says(() -> s().nextChatterMs = 0, 3, "act1.chatter"), "idle chatter from the line book");
        // Night first, with a tick to see it, so that setting day time 1000 is a fresh morning.
        Host.console("time 21000");
        Host.run(1.1);
        assertTrue(says(() -> level().setDayTime(1000), 3, "act1.morning"));
        assertTrue(Boot.until(() -> said("weird_wake") > 0 && s().weirdLineDone, 4));
    }

    @Test
    @Order(2)
    void theDiamondComesOnceFromDayTwo() throws Exception {
        assertEquals(0, drops(Items.DIAMOND), "none on day 1");
        // Moves the story to day 2; two more gifts make 3 drops in all, exactly one of them a
        // diamond.
        s().dayOffset = 1;
        assertTrue(gift() && gift());
        assertEquals(1, s().act);
        assertEquals(3, drops().size());
        assertEquals(1, drops(Items.DIAMOND));
        assertTrue(said("act1.gift_diamond") > 0);
    }

    @Test
    @Order(3)
    void act2SlipsOddGiftsTorchesOwnerSixAfkAndRejoin() throws Exception {
        Host.console("/mochi act 2");
        // Entering act 2 places a stray pink wool one block to -x and one to +z of the base.
        assertTrue(Boot.until(() -> s().strayWoolPlaced, 3));
        assertTrue(level().getBlockState(base().offset(-1, 0, 1)).is(BaseBuilder.pinkWool()));
        assertTrue(logged("[sound] mochi:music_detuned") > 0);

        // the named wool gift, a bed torch out at night and Owner #6's hut, on one tick
        Host.console("time 14000");
        // The act start is backdated 121 s and the torch timer cleared; lastSlipMs is set to now
        // to hold the slip off this tick.
        s().actStartedMs = now() - 121_000;
        s().lastTorchMs = 0;
        s().lastSlipMs = now();
        assertTrue(gift() && s().owner6Built);
        // The wool gift is named for either player, e.g. "Robin + Mochi".
        assertTrue(drops().stream().anyMatch(st -> st.is(BaseBuilder.pinkWool().asItem())
                && st.get(DataComponents.CUSTOM_NAME).getString().matches("(Robin|Sasha) \\+ Mochi")));
        assertEquals(3, BaseBuilder.bedTorches(base()).stream().filter(t -> level().getBlockState(t).is(Blocks.TORCH)).count(),
                "one bed torch out");
        BlockPos hut = new BlockPos(s().owner6Pos[0], s().owner6Pos[1], s().owner6Pos[2]);
        assertTrue(labelled("Owner #6"));
        var chest = (ChestBlockEntity) level().getBlockEntity(hut.offset(2, 0, 2));
        assertEquals("March 3", chest.getItem(0).get(DataComponents.CUSTOM_NAME).getString());
        assertTrue(chest.getItem(4).is(Items.WRITTEN_BOOK), "the note in the hut's chest");

        assertTrue(says(() -> s().nextChatterMs = 0, 3, "act2.chatter"));
        assertTrue(says(() -> s().lastSlipMs = 0, 3, "act2.slip.default"), "a dossier fact slips out");
        assertTrue(says(() -> { }, 5, "act2.slip_cover", "act2.slip_lie"), "covered up");
        assertTrue(says(() -> {
            // Puts Robin 5 blocks from the hut and makes a hint due.
            put(Host.player("Robin"), hut.offset(0, 0, 5));
            s().lastHintMs = 0;
        }, 3, "act2.owner6"), "murmurs by the hut");
        // An AFK limit of one second triggers the line; it is set back to 600 at once for the
        // tests that follow.
        MochiConfig.get().afkSeconds = 1;
        assertTrue(says(() -> { }, 4, "act2.dont_go"), "standing still too long");
        MochiConfig.get().afkSeconds = 600;

        Host.leave("Robin");
        // Backdated 150 s, so the rejoin line reports 2 whole minutes.
        s().leftAtMs.put("Robin", now() - 150_000);
        assertTrue(says(() -> Host.join("Robin"), 6, "act2.rejoin"));
        assertTrue(logged("2 minutes") > 0, "minutes away");
    }

    @Test
    @Order(4)
    void act3BuildsHintsSlipsUncoveredJealousyLoreAndScaresInTheDark() throws Exception {
        // Midday, so Robin stands in sunlight while Sasha under the cabin roof is the only one in
        // the dark.
        Host.console("time 6000");
        put(Host.player("Sasha"), BaseBuilder.cabinCenter(base()).south());   // under the roof, in the dark
        put(Host.player("Robin"), BaseBuilder.doorstep(base()).south());       // in the sun
        s().lastHintMs = 0;
        Host.console("/mochi act 3");
        // Entering act 3 places the cap, builds Eli's house and one shrine.
        assertTrue(Boot.until(() -> s().capPlaced && s().eliHouseBuilt && s().shrineCount == 1, 3));
        assertTrue(labelled("you said you'd come back"), "Eli's house");
        BlockPos far = base().offset(60, 0, -60);
        // The house build is repeated 200 times at a far spot, each time checking the chest block
        // is still a chest, so any random variation gets many tries.
        for (int i = 0; i < 200; i++) {
            BaseBuilder.buildEliHouse(level(), far, new ItemStack(Items.WRITTEN_BOOK));
            assertTrue(level().getBlockState(far.offset(2, 0, -3)).is(Blocks.CHEST), "no cobweb on the chest");
        }
        assertTrue(level().getBlockState(base().offset(-3, 0, 9)).is(Blocks.OAK_FENCE), "the cap's peg");
        assertTrue(Stream.of(Dossier.finn(), Dossier.andrew()).flatMap(p -> p.hintLines().stream())
                .anyMatch(h -> logged("Mochi whispers: " + h) > 0), "a dossier hint");

        assertTrue(says(() -> s().nextChatterMs = 0, 3, "act3.lore", "act3.chatter"));

        // Counts taken now so later checks can see only new lines.
        long covers = said("act2.slip_cover", "act2.slip_lie");
        long slips = said("act2.slip.default");
        // Robin goes 40 blocks off, the slip, jealousy and lore timers are cleared, and the act
        // start is backdated 301 s.
        put(Host.player("Robin"), base().offset(0, 0, 40));
        s().lastSlipMs = 0;
        s().lastJealousMs = 0;
        s().lastLoreBookMs = 0;
        s().actStartedMs = now() - 301_000;
        assertTrue(Boot.until(() -> said("act3.jealous") > 0 && said("act2.slip.default") > slips
                && drops(Items.WRITTEN_BOOK) > 0, 3), "jealousy, a slip and a lore book");
        long slipped = now();

        // only Sasha is in the dark: her scare may open with the reveal of her town
        while (said("act3.reveal") == 0 && now() < slipped + 30_000) {
            // Each round clears the scare timer and waits for the next scare, until the reveal is
            // said or 30 s have passed since the slip.
            s().lastJumpscareMs = 0;
            Boot.until(() -> s().lastJumpscareMs > 0, 12);
        }
        assertTrue(whispered("Sasha", "Fernhollow"), "the reveal names her town");
        assertTrue(Boot.until(() -> logged("[sound] mochi:scream 1.00 1.00") > 0 && said("act3.after_jumpscare") > 0, 8),
                "the face scare reached Sasha's client, then the after line");
        // Runs the world until at least 4.5 s after the slip, then expects no new cover-up lines
        // in act 3.
        Host.run(Math.max(0, slipped + 4_500 - now()) / 1000.0);
        assertEquals(covers, said("act2.slip_cover", "act2.slip_lie"), "no cover-up from act 3");
    }
}
