/*
 * Exercises MochiActions directly. run takes an order name, an optional argument and the ordering
 * player, and returns a result text, or null when the order is refused. fromSpeech picks an order
 * out of a spoken sentence. Robin is configured as the first player and opens the gift box at (20,
 * 63, 20) so Mochi exists. Before each test, look puts Mochi at that block's centre and Robin
 * three blocks back facing it along +z, and resets the act to 1, because orders, their targets and
 * their refusals depend on position, gaze and act.
 */
package com.fenrivex.mochi.brain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrivex.mochi.Boot;
import com.fenrivex.mochi.entity.Expression;
import com.fenrivex.mochi.entity.MochiEntity;
import com.fenrivex.mochi.story.StoryDirector;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import standin.Host;

/** Job 6: the spoken orders, run as the brain runs them, and the rules they rest on. */
class OrdersTest {
    /**
     * A bare mob of the test's own, so the attack order has a living target.
     */
    static class Sheep extends PathfinderMob {
        static final EntityType<Sheep> TYPE = EntityType.Builder.of(Sheep::new, MobCategory.CREATURE).build(null);

        Sheep(EntityType<Sheep> type, Level level) {
            super(type, level);
        }
    }

    static ServerPlayer robin;
    static ServerLevel level;
    MochiEntity mochi;

    @BeforeAll
    static void boot() throws Exception {
        Boot.start(", \"finnUsername\": \"Robin\"");
        robin = Host.join("Robin");
        level = robin.level();
        StoryDirector.openGiftBox(level, new BlockPos(20, 63, 20), robin);
    }

    @BeforeEach
    void look() {
        mochi = StoryDirector.mochi();
        // snapTo takes x, y, z, yaw and pitch; yaw 0 for Robin looks along +z toward Mochi.
        mochi.snapTo(20.5, 63, 20.5, 0, 0);
        robin.snapTo(20.5, 63, 17.5, 0, 0);
        StoryDirector.state().act = 1;
    }

    private List<ItemEntity> drops() {
        // An 8-block margin around the gift box block catches whatever the orders drop.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(new BlockPos(20, 63, 20)).inflate(8));
    }

    @Test
    void everyOrderActsOnTheWorld() throws Exception {
        // A non-null result means the order was accepted.
        assertNotNull(MochiActions.run("stay", null, robin));
        assertTrue(mochi.isStaying());
        assertNotNull(MochiActions.run("follow", null, robin));
        assertFalse(mochi.isStaying());

        // The cute form digs the block looked at, crack by crack, and it drops.
        BlockPos dirt = new BlockPos(20, 64, 19);
        // The dirt sits at eye height one block short of Mochi, in Robin's line of sight; flag 3
        // is the usual notify-neighbours-and-clients update.
        level.setBlock(dirt, Blocks.DIRT.defaultBlockState(), 3);
        assertTrue(MochiActions.run("mine", null, robin).contains("Dirt"));
        assertEquals(dirt, mochi.mineTarget());
        assertTrue(Boot.until(() -> level.getBlockState(dirt).isAir(), 5));
        // The crack log shows Mochi's own id and stage 5, the last stage before the block breaks.
        assertTrue(Boot.logged("[crack] " + dirt + " by #" + mochi.getId() + " stage 5"));
        assertNull(mochi.mineTarget());
        assertTrue(drops().stream().anyMatch(d -> d.getItem().getItem() == Blocks.DIRT.asItem()));

        // The sheep stands at z 24.5, past Mochi, and Robin's pitch of 5 tilts his gaze down
        // toward it.
        Sheep sheep = Sheep.TYPE.create(level, null);
        sheep.snapTo(20.5, 63, 24.5, 0, 0);
        level.addFreshEntity(sheep);
        robin.snapTo(20.5, 63, 17.5, 0, 5);
        assertTrue(MochiActions.run("attack", null, robin).contains("killed"));
        assertFalse(sheep.isAlive());
        assertEquals(Expression.ANGRY, mochi.getExpression());

        MochiActions.run("face", "crying", robin);
        assertEquals(Expression.CRYING, mochi.getExpression());
        MochiActions.run("tilt", null, robin);
        assertTrue(Boot.logged("action/head_tilt"));

        // Moves Mochi 40 blocks off; come must bring it within 3 blocks (squared distance under
        // 9).
        mochi.snapTo(60.5, 63, 60.5, 0, 0);
        MochiActions.run("come", null, robin);
        assertTrue(mochi.distanceToSqr(robin) < 9);

        // The argument is trimmed before it is stored as the first note.
        MochiActions.run("remember", "  Robin hates spiders  ", robin);
        assertEquals("Robin hates spiders", StoryDirector.state().notes.get(0));
    }

    @Test
    void giveDropsFromTheKitWithCountRulesAndACooldown() {
        // Clears the give cooldown so the first give is not refused for timing.
        StoryDirector.state().lastGiveMs = 0;
        assertNull(MochiActions.run("give", "diamond 3", robin), "not in the kit");
        // The colon form is accepted, and the asked count of 64 torches drops as 16.
        assertNotNull(MochiActions.run("give", "torches:64", robin));
        assertTrue(drops().stream().anyMatch(d -> d.getItem().is(Items.TORCH) && d.getItem().getCount() == 16));
        // Asked right after a successful give, bread is refused by the cooldown.
        assertNull(MochiActions.run("give", "bread", robin), "20 s cooldown");
        StoryDirector.state().lastGiveMs = 0;
        // Asked for 3, water buckets drop as a single one.
        MochiActions.run("give", "water_bucket 3", robin);
        assertTrue(drops().stream().anyMatch(d -> d.getItem().is(Items.WATER_BUCKET) && d.getItem().getCount() == 1));
    }

    @Test
    void lateOrdersWaitForTheirActAndUnbreakableBlocksAreRefused() {
        // A lit torch two blocks to Robin's +x, for lights_out to put out.
        BlockPos torch = robin.blockPosition().offset(2, 0, 0);
        level.setBlock(torch, Blocks.TORCH.defaultBlockState(), 3);
        // In act 1 all three late orders are refused.
        assertNull(MochiActions.run("lights_out", null, robin));
        assertNull(MochiActions.run("behind", null, robin));
        assertNull(MochiActions.run("scare", null, robin));
        StoryDirector.state().act = 3;
        // Clears the scare timer so the first scare is allowed.
        StoryDirector.state().lastJumpscareMs = 0;
        assertTrue(MochiActions.run("lights_out", null, robin).contains("1 lights"));
        assertTrue(level.getBlockState(torch).isAir());
        assertNotNull(MochiActions.run("behind", null, robin));
        assertEquals(Expression.STARE, mochi.getExpression());
        assertNotNull(MochiActions.run("scare", "", robin));
        // A second scare right after the first is refused.
        assertNull(MochiActions.run("scare", "face", robin), "90 s between scares");

        // Bedrock goes where the dirt was, and Robin's gaze is reset onto it.
        level.setBlock(new BlockPos(20, 64, 19), Blocks.BEDROCK.defaultBlockState(), 3);
        robin.snapTo(20.5, 63, 17.5, 0, 0);
        assertTrue(MochiActions.run("mine", null, robin).contains("can't break"));
    }

    @Test
    void speechPicksTheFirstMatchingOrder() {
        mochi.setStaying(false);
        // The order word may sit anywhere in the sentence.
        assertTrue(MochiActions.fromSpeech(robin, "please stay here for a bit").contains("staying put"));
        // A sentence with no order word returns null and runs nothing.
        assertNull(MochiActions.fromSpeech(robin, "mind you, that was fun"));
        assertTrue(MochiActions.fromSpeech(robin, "ok follow me now").contains("following"));
        assertNull(MochiActions.fromSpeech(robin, "what a lovely day"));
    }
}
