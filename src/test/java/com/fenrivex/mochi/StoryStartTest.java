/*
 * Drives one shared server through the opening of the story in the order fixed by @Order: boot
 * with an old config, two joins, the courier delivering the box, the box opening, carrying Mochi,
 * hitting her, the delivery watchdog and a reset. Every test shares the booted Host, its log and
 * the StoryState, and each relies on what the earlier ones left behind, such as the players, the
 * base and Mochi herself. Progress is awaited in real time with Boot.until and checked through log
 * lines and state flags.
 */
package com.fenrivex.mochi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrivex.mochi.brain.Secrets;
import com.fenrivex.mochi.config.MochiConfig;
import com.fenrivex.mochi.entity.Expression;
import com.fenrivex.mochi.entity.Form;
import com.fenrivex.mochi.entity.MochiEntity;
import com.fenrivex.mochi.entity.ParcelPeteEntity;
import com.fenrivex.mochi.registry.MochiRegistry;
import com.fenrivex.mochi.story.BaseBuilder;
import com.fenrivex.mochi.story.StoryDirector;
import com.fenrivex.mochi.story.StoryState;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.phys.AABB;
import standin.Host;

/** Jobs 1 to 5: mod start, first join, delivery, the box, and Mochi as a companion, in the order a world sees them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StoryStartTest {
    /**
     * Fetched anew on each call rather than cached, so the helpers see whichever StoryState the
     * director holds at that moment.
     */
    private static StoryState state() { return StoryDirector.state(); }

    /**
     * basePos holds x, y and z and is set when the base is built, so this helper only makes sense
     * from the join test on.
     */
    private static BlockPos base() { return new BlockPos(state().basePos[0], state().basePos[1], state().basePos[2]); }

    @Test
    @Order(1)
    void modStartMigratesAndWritesTheFilesAndRegistersEverything() throws Exception {
        // A fresh directory, so no file from an earlier run affects the migration.
        Path dir = Files.createTempDirectory("mochi");
        Files.createDirectories(dir.resolve("config/mochi"));
        Files.writeString(dir.resolve("config/mochi.json"),
                "{\"configVersion\": 3, \"courierDelaySeconds\": 0, \"finnUsername\": \"Robin\", \"dayScale\": 0}");
        Files.writeString(dir.resolve("config/mochi/secrets.json"),
                "{\"openrouterKey\": \"  \", \"voiceId\": \"EXAVITQu4vr4xnSDxMaL\", \"sttModel\": \"scribe_v1\"}");
        Host.boot(dir);

        String config = Files.readString(dir.resolve("config/mochi.json"));
        assertTrue(config.contains("\"configVersion\": 5") && config.contains("\"idleChatterMinSeconds\": 240"), config);
        assertEquals("Robin", MochiConfig.get().finnUsername);
        assertEquals(1.0, MochiConfig.get().dayScale);
        String secrets = Files.readString(dir.resolve("config/mochi/secrets.json"));
        assertTrue(secrets.contains("\"version\": 3") && secrets.contains("iTQrhRL8jcge7wz4qsR4")
                && secrets.contains("scribe_v2"), secrets);
        assertFalse(Secrets.get().hasBrain());
        // Truncated JSON that cannot be parsed; loading it must leave the file untouched.
        String broken = "{\"courierDelaySeconds\": 0, \"finnUsername\": \"Robin\",";
        Files.writeString(dir.resolve("config/mochi.json"), broken);
        MochiConfig.load();
        assertEquals(broken, Files.readString(dir.resolve("config/mochi.json")), "a file that can't be read is left alone");
        // Puts the migrated config back so later tests run on version-5 settings.
        Files.writeString(dir.resolve("config/mochi.json"), config);
        MochiConfig.load();

        assertEquals("mochi:gift_box", BuiltInRegistries.BLOCK.getKey(MochiRegistry.GIFT_BOX).toString());
        assertEquals("mochi:mochi", BuiltInRegistries.ITEM.getKey(MochiRegistry.MOCHI_ITEM).toString());
        assertEquals("mochi:parcel_pete", BuiltInRegistries.ENTITY_TYPE.getKey(MochiRegistry.PARCEL_PETE).toString());
        assertNotNull(BuiltInRegistries.SOUND_EVENT.getValue(Mochi.id("scream")));
        assertNotNull(state());
    }

    @Test
    @Order(2)
    void firstJoinGivesRolesBuildsTheBaseAndSendsTheFamilyToTheDoor() {
        // Sasha joins first, yet Robin becomes Finn because finnUsername names Robin; Sasha takes
        // the other role.
        ServerPlayer sasha = Host.join("Sasha");
        ServerPlayer robin = Host.join("Robin");
        assertEquals("Robin", state().finnName);
        assertEquals("Sasha", state().andrewName);
        assertTrue(state().baseBuilt);
        assertEquals(-8, base().getZ(), "the base is sought 8 blocks north");
        int built = 0;
        // Searches a 13×6×13 box around the base; more than 50 built blocks shows a whole cabin
        // rather than a few markers.
        for (BlockPos p : BlockPos.betweenClosed(base().offset(-6, 0, -6), base().offset(6, 5, 6))) {
            if (BaseBuilder.isBuilt(Host.server().overworld().getBlockState(p))) built++;
        }
        assertTrue(built > 50, "cabin blocks: " + built);
        BlockPos step = BaseBuilder.doorstep(base());
        // Both players end up at the centre of the block just south of the doorstep.
        assertEquals(step.getZ() + 1.5, robin.getZ());
        assertEquals(step.getZ() + 1.5, sasha.getZ());
        // One tick is needed before the music cue shows up in the log.
        Host.tick(1);
        assertTrue(Boot.logged("[sound] mochi:music_cozy"), "the client got the music phase");
    }

    @Test
    @Order(3)
    void peteWalksUpKnocksLeavesTheBoxAndWavesGoodbye() throws Exception {
        // courierDelaySeconds is 0, so Pete sets out at once; the 60 seconds cover his walk.
        assertTrue(Boot.until(() -> state().boxPlaced, 60));
        assertTrue(Boot.logged("action/knock"));
        assertEquals(3, Host.log().stream().filter(l -> l.contains("block.wooden_door.close")).count());
        assertTrue(Boot.logged("[chat -> Robin] <Parcel Pete>"));
        assertTrue(Boot.until(() -> Boot.logged("action/wave"), 10));
    }

    @Test
    @Order(4)
    void theBoxPopsOpenWhenTheFamilyIsNearAndMochiFacesTheOpener() throws Exception {
        // The players still stand at the doorstep, which is what sets the box off.
        assertTrue(Boot.until(() -> state().boxOpened, 15));
        MochiEntity mochi = StoryDirector.mochi();
        assertNotNull(mochi);
        assertFalse(Host.server().overworld().getBlockState(BaseBuilder.boxPos(base())).is(MochiRegistry.GIFT_BOX));
        assertTrue(state().nextGiftMs > 0 && state().nextChatterMs > 0);
        assertTrue(Boot.until(() -> Boot.logged("action/pop_out") && Boot.logged("<Mochi>"), 3));
        // The count is taken before waiting, so only a line logged afterwards counts as the
        // follow-up.
        int lines = (int) Host.log().stream().filter(l -> l.startsWith("[chat -> Robin] <Mochi>")).count();
        assertTrue(Boot.until(() -> Host.log().stream().filter(l -> l.startsWith("[chat -> Robin] <Mochi>")).count() > lines, 7),
                "the follow-up line");
    }

    @Test
    @Order(5)
    void mochiIsCarriedSetDownAndGoesHomeWhenTheCarrierLeaves() throws Exception {
        MochiEntity mochi = StoryDirector.mochi();
        ServerPlayer robin = Host.player("Robin");
        // Two blocks north of Mochi, looking south and down by 30 degrees, so "use" hits her.
        robin.snapTo(mochi.getX(), mochi.getY(), mochi.getZ() - 2, 0, 30);
        Host.console("use Robin");
        assertTrue(robin.getInventory().getSelectedItem().is(MochiRegistry.MOCHI_ITEM));
        assertEquals("Robin", state().carriedBy);
        assertNull(StoryDirector.mochi());

        // Looking straight down at block (10, 62, 10); she is set beside its top face, at (10, 63,
        // 10).
        robin.snapTo(10.5, 63, 10.5, 0, 90);
        Host.console("use Robin");
        assertNotNull(StoryDirector.mochi());
        assertEquals(new BlockPos(10, 63, 10), StoryDirector.mochi().blockPosition());
        assertTrue(robin.getInventory().getSelectedItem().isEmpty());

        // Mochi two blocks south and Robin looking at her again, so the next "use" picks her up.
        StoryDirector.mochi().snapTo(10.5, 63, 12.5, 0, 0);
        robin.snapTo(10.5, 63, 10.5, 0, 30);
        Host.console("use Robin");
        assertEquals("Robin", state().carriedBy);
        // Leaving while carrying her clears carriedBy to an empty string and sends her to the
        // cabin centre.
        Host.console("leave Robin");
        assertEquals("", state().carriedBy);
        assertEquals(BaseBuilder.cabinCenter(base()), StoryDirector.mochi().blockPosition());
    }

    @Test
    @Order(6)
    void mochiFollowsAndShrugsOffHitsButTheSkinwalkerSlowsItsHitter() throws Exception {
        ServerPlayer sasha = Host.player("Sasha");
        MochiEntity mochi = StoryDirector.mochi();
        // Ten blocks east; a squared distance under 9 means she came within 3 blocks.
        sasha.snapTo(mochi.getX() + 10, mochi.getY(), mochi.getZ(), 0, 0);
        assertTrue(Boot.until(() -> mochi.distanceToSqr(sasha) < 9, 5), "she follows");
        ServerLevel level = sasha.level();
        assertFalse(mochi.hurtServer(level, level.damageSources().playerAttack(sasha), 5));
        assertEquals(Expression.BLUSH, mochi.getExpression());
        assertEquals(mochi.getMaxHealth(), mochi.getHealth());
        // In the skinwalker form the hitter is slowed and she is not; the form is set back to CUTE
        // afterwards so later tests don't run with it.
        mochi.setForm(Form.SKINWALKER);
        assertFalse(mochi.hurtServer(level, level.damageSources().playerAttack(sasha), 5));
        assertTrue(sasha.hasEffect(MobEffects.SLOWNESS));
        assertFalse(mochi.hasEffect(MobEffects.SLOWNESS));
        mochi.setForm(Form.CUTE);
    }

    @Test
    @Order(7)
    void theWatchdogDropsTheBoxWhenPeteIsStuck() throws Exception {
        Host.console("/mochi deliver");
        assertTrue(state().courierSpawned);
        // Backdates the private static spawn time by 76 seconds so the watchdog sees Pete as stuck
        // and places the box itself.
        var watchdog = StoryDirector.class.getDeclaredField("peteSpawnedMs");
        watchdog.setAccessible(true);
        watchdog.setLong(null, System.currentTimeMillis() - 76_000L);
        assertTrue(Boot.until(() -> state().boxPlaced, 3));
        assertTrue(Host.server().overworld().getEntitiesOfClass(ParcelPeteEntity.class, new AABB(base()).inflate(96)).isEmpty());
        assertTrue(Host.server().overworld().getBlockState(BaseBuilder.boxPos(base())).is(MochiRegistry.GIFT_BOX));
    }

    @Test
    @Order(8)
    void aResetWhileTheBoxKnocksLeavesTheNextBoxFreeToOpen() throws Exception {
        // The box from the watchdog test still stands; clearing boxOpened and placing Sasha 2.5
        // blocks south, facing it, makes it knock.
        state().boxOpened = false;
        BlockPos box = BaseBuilder.boxPos(base());
        Host.player("Sasha").snapTo(box.getX() + 0.5, box.getY(), box.getZ() + 2.5, 180, 0);
        // Clearing the log makes sure the knock found is a new one.
        Host.clearLog();
        assertTrue(Boot.until(() -> Boot.logged("block.wood.hit"), 5), "the box knocks");
        // Resets mid-knock and rejoins both players to restart the story; the last wait checks
        // that the interrupted knock does not stop the next box from opening.
        Host.console("/mochi reset");
        Host.leave("Sasha");
        Host.join("Sasha");
        Host.join("Robin");
        assertTrue(Boot.until(() -> state().courierSpawned, 3));
        var watchdog = StoryDirector.class.getDeclaredField("peteSpawnedMs");
        watchdog.setAccessible(true);
        watchdog.setLong(null, System.currentTimeMillis() - 76_000L);
        assertTrue(Boot.until(() -> state().boxPlaced, 3));
        assertTrue(Boot.until(() -> state().boxOpened, 10));
    }
}
