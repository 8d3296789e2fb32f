package com.fenrivex.mochi.story;

import com.fenrivex.mochi.brain.MochiActions;
import com.fenrivex.mochi.config.MochiConfig;
import com.fenrivex.mochi.entity.Expression;
import com.fenrivex.mochi.entity.Form;
import com.fenrivex.mochi.entity.MochiEntity;
import com.fenrivex.mochi.registry.MochiRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.Vec3;

/**
 * The escalating horror: beats come rarely in the early acts and more often later, and each act adds more kinds of
 * beat to the pool, jumpscares included (see {@link StoryDirector#jumpscare}).
 */
public final class HorrorEvents {

    private HorrorEvents() {}

    public static void tick(ServerLevel level, StoryState state, List<ServerPlayer> family, RandomSource random) {
        if (family.isEmpty()) return;
        long now = StoryDirector.now();
        // 0 is the unset mark: the first tick only arms a two-minute timer and runs nothing.
        if (state.nextHorrorMs == 0) {                                        // initial delay before anything stirs
            state.nextHorrorMs = now + 2 * 60_000L;
            return;
        }
        if (now < state.nextHorrorMs) return;
        // Returns without rescheduling, so once the weird line is done a beat runs on the very
        // next tick.
        if (state.act <= 1 && !state.weirdLineDone) return;                   // quiet in the first acts until the weird line
        MochiConfig c = MochiConfig.get();

        // Early acts wait much longer between beats; later acts shorten the gap.
        double scale = switch (state.act) { case 0, 1 -> 2.5; case 2 -> 1.0; case 3 -> 0.6; default -> 0.35; };
        // At least 1 so nextInt never gets zero when the max is not above the min.
        int span = Math.max(1, c.horrorMaxSeconds - c.horrorMinSeconds);
        // Rescheduled before a player is chosen, so a skipped beat still uses up its slot. Worked:
        // min 60, max 180, act 3 gives (60 + 0..119) × 1000 × 0.6, a gap of 36 to about 107
        // seconds.
        state.nextHorrorMs = now + (long) ((c.horrorMinSeconds + random.nextInt(span)) * 1000L * scale);

        ServerPlayer p = family.get(random.nextInt(family.size()));        // caught players are left alone
        // A caught player drawn here costs the whole beat; there is no redraw.
        if (state.caught.contains(p.getName().getString())) return;

        List<Runnable> pool = new ArrayList<>();
        boolean night = StoryDirector.isNight(level);
        // stare is always added, so the pool is never empty for nextInt.
        pool.add(() -> stare(p));
        if (night) pool.add(() -> knock(p, random));
        if (state.act >= 2) {
            pool.add(() -> footsteps(p, random));
            pool.add(() -> sound(p, SoundEvents.WOODEN_DOOR_OPEN, 0.9f, 0.8f, 3));
            pool.add(() -> MochiActions.run("lights_out", null, p));
            pool.add(() -> MochiActions.run("behind", null, p));
            pool.add(() -> fakeJoin(level, "Eli_Varn"));
            pool.add(() -> whisperName(p));
            // Repeated entries weight the draw: the static jumpscare is in twice from act 3, the
            // watcher three times in act 4.
            pool.add(() -> StoryDirector.jumpscare(p, "static"));
            if (night) pool.add(() -> StoryDirector.jumpscare(p, "door"));
        }
        if (state.act >= 3) {
            pool.add(() -> watcher(level, p, random));
            pool.add(() -> watcher(level, p, random));             // weighted: she comes often now
            pool.add(() -> blink(p));
            pool.add(() -> fakeDeath(level, family, random));
            pool.add(() -> sound(p, MochiRegistry.HEARTBEAT, 1.0f, 1.0f, 2));
            pool.add(() -> sound(p, MochiRegistry.SCREAM, 0.35f, 0.5f, 40));
            pool.add(() -> fakeJoin(level, "owner_" + (2 + random.nextInt(5))));
            pool.add(() -> StoryDirector.jumpscare(p, "static"));
            pool.add(() -> StoryDirector.jumpscare(p, "face"));
            pool.add(() -> StoryDirector.jumpscare(p, "bed"));
        }
        if (state.act >= 4) {
            pool.add(() -> watcher(level, p, random));
            pool.add(() -> StoryDirector.jumpscare(p, random.nextBoolean() ? "door" : "bed"));
        }
        pool.get(random.nextInt(pool.size())).run();
        // Counted even when the chosen beat does nothing, such as stare with no cute Mochi.
        state.horrorCount++;
    }

    /** The cute Mochi stops and stares at the player for about eleven seconds. */
    private static void stare(ServerPlayer p) {
        MochiEntity m = StoryDirector.mochi();
        if (m == null || m.getForm() != Form.CUTE) return;
        m.setStaying(true);
        // 220 ticks is 11 seconds, matching the release below.
        m.setExpression(Expression.STARE, 220);
        m.getLookControl().setLookAt(p, 90, 90);
        // Mochi is looked up again because the entity may have gone in the meantime.
        StoryDirector.later(11_000, () -> { MochiEntity again = StoryDirector.mochi(); if (again != null) again.setStaying(false); });
    }

    /** Three quick knocks at a spot behind the player, then one more after a pause. */
    private static void knock(ServerPlayer p, RandomSource random) {
        // The spot is fixed once, so all four knocks land in the same place even if the player
        // turns.
        Vec3 at = behind(p, 4);
        long[] beats = {0, 350, 700, 2_600};
        for (long t : beats) {
            StoryDirector.later(t, () -> p.level().playSound(null, at.x, at.y, at.z, SoundEvents.WOOD_HIT,
                    SoundSource.AMBIENT, 1.0f, 0.6f + random.nextFloat() * 0.2f));
        }
    }

    /** Grass steps walking up behind the player and stopping just short of them. */
    private static void footsteps(ServerPlayer p, RandomSource random) {
        for (int i = 0; i < 7; i++) {
            final int step = i;
            StoryDirector.later(i * 420L, () -> {
                // Recomputed each step from where the player now faces: 5 blocks for the first
                // step, down to 2.6 for the seventh, 420 ms apart.
                Vec3 at = behind(p, 5 - step * 0.4);
                p.level().playSound(null, at.x, at.y, at.z, SoundEvents.GRASS_STEP, SoundSource.HOSTILE,
                        0.8f, 0.85f + random.nextFloat() * 0.1f);
            });
        }
    }

    /** Plays one sound at a spot behind the player. */
    private static void sound(ServerPlayer p, SoundEvent sound,
                              float volume, float pitch, double distance) {
        Vec3 at = behind(p, distance);
        p.level().playSound(null, at.x, at.y, at.z, sound, SoundSource.HOSTILE, volume, pitch);
    }

    /** A point {@code distance} blocks straight behind the player, one block up. */
    private static Vec3 behind(ServerPlayer p, double distance) {
        Vec3 look = p.getLookAngle();
        // Only the horizontal part of the look is used, so looking steeply up or down pulls the
        // point in close to the player.
        return p.position().add(-look.x * distance, 1.0, -look.z * distance);
    }

    /** Mochi whispers the player's name, with a whisper sound from close behind. */
    private static void whisperName(ServerPlayer p) {
        Map<String, String> v = new HashMap<>();
        v.put("player", p.getName().getString());
        v.put("other", "your friend");
        StoryDirector.mochiSays("horror.whisper", p, v, Expression.STARE, true);
        sound(p, MochiRegistry.WHISPER, 0.8f, 0.9f, 1.5);
    }

    /** A blindness and darkness flicker, then Mochi turns up behind the player. */
    private static void blink(ServerPlayer p) {
        // 50 and 80 ticks are 2.5 and 4 seconds; Mochi moves behind at 1.5 seconds while the
        // player is still blind. Both effects are non-ambient and hidden.
        p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 50, 0, false, false), null);
        p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0, false, false), null);
        StoryDirector.later(1_500, () -> MochiActions.run("behind", null, p));
    }

    /** A join/leave pair with a player who isn't there. Nothing in the server list, just the chat lines. */
    private static void fakeJoin(ServerLevel level, String name) {
        Component join = Component.translatable("multiplayer.player.joined", name)
                .withStyle(ChatFormatting.YELLOW);
        Component left = Component.translatable("multiplayer.player.left", name)
                .withStyle(ChatFormatting.YELLOW);
        // Sent to every player on the server, not only the family. The vanilla translation keys
        // make it read like real join text, and the leave line follows 7 to 13 seconds later.
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) p.sendSystemMessage(join);
        StoryDirector.later(7_000 + level.getRandom().nextInt(6_000), () -> {
            for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) p.sendSystemMessage(left);
        });
    }

    /** A fake death message. Chat-only: no death, no item loss. */
    private static void fakeDeath(ServerLevel level, List<ServerPlayer> family, RandomSource random) {
        // Drawn independently of the targeted player, so the victim may be a caught player.
        ServerPlayer victim = family.get(random.nextInt(family.size()));
        String[] ways = {" was kept by Mochi", " didn't log off", " was saved by Mochi", " is staying forever"};
        Component msg = Component.literal(victim.getName().getString() + ways[random.nextInt(ways.length)]);
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) p.sendSystemMessage(msg);
    }

    /** Spawns a watcher Mochi far out, roughly in the direction the player is looking. */
    private static void watcher(ServerLevel level, ServerPlayer p, RandomSource random) {
        if (!StoryDirector.isNight(level) && random.nextBoolean()) return;     // by day only half the time
        Vec3 look = p.getLookAngle();
        // A heading within 0.45 radians either side of the look direction, 28 to 41 blocks out.
        double angle = Math.atan2(look.z, look.x) + (random.nextDouble() - 0.5) * 0.9;
        double dist = 28 + random.nextInt(14);
        int x = (int) (p.getX() + Math.cos(angle) * dist);
        int z = (int) (p.getZ() + Math.sin(angle) * dist);
        BlockPos ground = BaseBuilder.surface(level, x, z);
        MochiEntity w = MochiRegistry.MOCHI.create(level, EntitySpawnReason.EVENT);
        // When create gives null, nothing spawns.
        if (w == null) return;
        w.snapTo(ground.getX() + 0.5, ground.getY(), ground.getZ() + 0.5, 0, 0);
        w.makeWatcher(p);
        level.addFreshEntity(w);
    }
}
