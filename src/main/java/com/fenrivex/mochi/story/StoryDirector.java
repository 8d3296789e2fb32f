/*
 * Runs a server-side scripted story around one companion entity, moving through acts 1 to 5 with a
 * persisted StoryState saved as mochi_story.json in the world folder. init hooks server start,
 * stop, tick, join and disconnect. Every tick drains the LATER queue of timed tasks, and every
 * 20th tick runs the courier and gift box steps, the act check and the tick method for the current
 * act. Acts 1 to 4 come from story days read off the overworld clock, while act 5 follows act 4
 * after a real-time duration. All spoken output goes through mochiSays, which asks the brain for a
 * line and passes it to deliver and showText for voice, chat and the overlay. Players get the finn
 * or andrew role by name, and most methods read it through roleOf, so state must be loaded before
 * any of them run.
 */
package com.fenrivex.mochi.story;

import com.fenrivex.mochi.Mochi;
import com.fenrivex.mochi.brain.ClaudeBrain;
import com.fenrivex.mochi.brain.MochiBrain;
import com.fenrivex.mochi.brain.Secrets;
import com.fenrivex.mochi.config.MochiConfig;
import com.fenrivex.mochi.entity.Expression;
import com.fenrivex.mochi.entity.Form;
import com.fenrivex.mochi.entity.MochiEntity;
import com.fenrivex.mochi.entity.ParcelPeteEntity;
import com.fenrivex.mochi.net.MochiNetworking;
import com.fenrivex.mochi.registry.MochiRegistry;
import com.fenrivex.mochi.voice.MochiVoicePlugin;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Drives Mochi's five-act story: gifts and chatter in ACT 1, slips and
 * odd gifts in ACT 2, hauntings in ACT 3, the turn in ACT 4 and the
 * keepsake hunt in ACT 5.
 *
 * Acts follow story days, counted from the world clock since the first
 * join and scaled by the configured day scale.
 */
public final class StoryDirector {

    /**
     * Length of one day in game ticks; time of day is the clock value modulo this.
     */
    private static final long DAY_TICKS = 24_000L;

    /**
     * Set on server start and nulled on stop; onTick compares against it, so ticks from any other
     * server instance are ignored.
     */
    private static MinecraftServer server;
    /**
     * Persisted story progress. It is null before server start and after stop, which is why the
     * event handlers return early on null.
     */
    private static StoryState state;

    /** One-shot tasks scheduled a few ms out (knock sequences, stages). */
    private record Delayed(long dueMs, Runnable task) {}

    /**
     * Not synchronized, so later() must be called from the thread that runs the server tick.
     * Cleared on server stop and on reset, so pending tasks are dropped rather than run against a
     * new world. boxShaking is cleared with them, as the task that would clear it is gone.
     */
    private static final List<Delayed> LATER = new ArrayList<>();

    // time of day last seen (for morning and nightfall detection)
    private static long lastTimeOfDay = -1;
    // hunt-mode scheduling
    private static long nextNearLineMs, nextCallMs;
    /**
     * Counts every server tick. Story work runs when it reaches a multiple of 20, and a save runs
     * when it reaches a multiple of 600.
     */
    private static int tickCounter;

    // Parcel Pete's stuck-watchdog: when he was first seen alive.
    private static long peteSpawnedMs;

    /**
     * Static-only holder; never instantiated.
     */
    private StoryDirector() {
    }

    /**
     * Must be called once at mod init; the handlers registered here are the only entry points that
     * move the story forward.
     */
    public static void init() {
        ServerLifecycleEvents.SERVER_STARTED.register(StoryDirector::onServerStarted);
        // On stop the state is written, then every in-memory piece is dropped, so a later server
        // start in the same process begins from the file alone.
        ServerLifecycleEvents.SERVER_STOPPING.register(s -> {
            if (state != null) {
                state.save();
            }
            state = null;
            server = null;
            LATER.clear();
            boxShaking = false;
        });
        ServerTickEvents.END_SERVER_TICK.register(StoryDirector::onTick);
        ServerPlayConnectionEvents.JOIN.register((h, s, ms) -> onJoin(h.player));
        ServerPlayConnectionEvents.DISCONNECT.register((h, ms) -> onLeave(h.player));
    }

    /**
     * Dossier and LineBook are loaded before the state so lines and facts are ready when the first
     * join arrives.
     */
    private static void onServerStarted(MinecraftServer srv) {
        server = srv;
        Dossier.load();
        LineBook.load();
        state = StoryState.load(srv.getWorldPath(LevelResource.ROOT).resolve("mochi_story.json"));
        Mochi.LOGGER.info("Mochi story loaded: act {}, base built {}", state.act, state.baseBuilt);
    }

    public static StoryState state() {
        return state;
    }

    public static MinecraftServer server() {
        return server;
    }

    /** Reloads the dossier and the line book. */
    public static void reloadWords() {
        Dossier.load();
        LineBook.load();
    }

    // -- time and acts ---------------------------------------------------

    public static long now() {
        return System.currentTimeMillis();
    }

    private static ServerLevel overworld() {
        return server.overworld();
    }

    public static boolean isNight(ServerLevel level) {
        // floorMod keeps the value in 0..23999 even for a negative clock. Night is 13000 to 22999,
        // so t = 12999 is day and t = 23000 is day again.
        long t = Math.floorMod(level.getOverworldClockTime(), DAY_TICKS);
        return t >= 13_000 && t < 23_000;
    }

    /** Story days since the first join, 1-based, scaled by the configured day scale. */
    public static int storyDay() {
        if (state == null || !state.started) {
            return 1;
        }
        // Example: with dayScale 0.5 a story day is 12000 ticks, so 30000 elapsed ticks give 1 + 2
        // = 3, plus any dayOffset set by setAct.
        double ticksPerDay = DAY_TICKS * MochiConfig.get().dayScale;
        // Clamped at zero, so a clock set back before startClock reads as day 1 rather than a
        // negative day.
        long elapsed = Math.max(0, overworld().getOverworldClockTime() - state.startClock);
        return 1 + (int) (elapsed / ticksPerDay) + state.dayOffset;
    }

    /**
     * Maps a story day to acts 1 to 4 only; act 5 is never produced here and is reached from act 4
     * in onTick. Days up to act1EndDay give 1, days up to act2EndDay give 2, days before turnDay
     * give 3, and turnDay onward gives 4.
     */
    private static int actForDay(int day) {
        MochiConfig.DaysPerAct d = MochiConfig.get().daysPerAct;
        if (day <= d.act1EndDay) {
            return 1;
        }
        if (day <= d.act2EndDay) {
            return 2;
        }
        if (day < d.turnDay) {
            return 3;
        }
        return 4;
    }

    /** Shifts the story day to the start of the given act and enters it. */
    public static void setAct(int act) {
        if (state == null) {
            return;
        }
        // Clamped, so setAct(9) behaves like setAct(5) and setAct(0) like setAct(1).
        act = Math.max(1, Math.min(5, act));
        MochiConfig.DaysPerAct d = MochiConfig.get().daysPerAct;
        int targetDay = switch (act) {
            case 1 -> 1;
            case 2 -> d.act1EndDay + 1;
            case 3 -> d.act2EndDay + 1;
            default -> d.turnDay;   // acts 4 and 5 start at the turn
        };
        // Shifts the offset rather than the clock. If storyDay() is 3 and the target is 5,
        // dayOffset grows by 2, so storyDay() reads 5 from now on and onTick's day check agrees
        // with the act.
        state.dayOffset += targetDay - storyDay();
        enterAct(act);
    }

    /** Runs every time the act number changes. */
    private static void enterAct(int act) {
        // Entering the current act again does nothing, so the turn setup and the hunt start run
        // once per change.
        if (state.act == act) {
            return;
        }
        int previous = state.act;
        state.act = act;
        state.actStartedMs = now();
        Mochi.LOGGER.info("Mochi story: act {} -> {}", previous, act);
        if (act >= 2) {
            // Jumping past act 1 marks the first weird line as done, so tickMorning does not play
            // the act 1 morning sequence later.
            state.weirdLineDone = true;  // later acts skip the first weird line
        }
        if (act == 4) {
            // The turn choreography in tickTurn starts one second after entry. turnStartedMs is
            // what onTick measures the act 4 duration against.
            state.turnStartedMs = now();
            state.turnStep = 0;
            state.turnStepDueMs = now() + 1000;
            // Mochi must be in the world for the turn, so a carried Mochi is put down next to its
            // carrier.
            forceOutOfPocket();
        }
        if (act == 5) {
            beginHunt();
        }
        for (ServerPlayer p : players()) {
            MochiNetworking.music(p, musicFor(act));
        }
        state.save();
    }

    /**
     * Track numbers sent to clients. Act 0 (not started) shares the act 1 track, and any act above
     * 4 falls to track 3.
     */
    private static int musicFor(int act) {
        return switch (act) {
            case 0, 1 -> 1;
            case 2 -> 2;
            case 3 -> 3;
            case 4 -> 4;
            default -> 3;   // the hunt reuses the act 3 track
        };
    }

    /** The resting expression while Mochi idles around. */
    public static Expression idleFace(boolean night) {
        // Act 3 and later share the default branch, so acts 3, 4 and 5 use the same day and night
        // faces.
        return switch (state == null ? 1 : state.act) {
            case 0, 1 -> night ? Expression.SLEEPY : Expression.HAPPY;
            case 2 -> night ? Expression.TIRED : Expression.HAPPY;
            default -> night ? Expression.WIDE_SMILE : Expression.STARE;
        };
    }

    // -- people and facts ------------------------------------------------

    private static List<ServerPlayer> players() {
        // Empty before the server has started, so loops over players() do nothing then.
        return server == null ? List.of() : server.getPlayerList().getPlayers();
    }

    private static String nameOf(ServerPlayer p) {
        return p.getName().getString();
    }

    /** "finn", "andrew" or null if this is nobody's Mochi. */
    public static String roleOf(ServerPlayer p) {
        // Matches are case-insensitive against the names held in state. A player whose name
        // matches neither gets null and is left out of family().
        String n = nameOf(p);
        if (n.equalsIgnoreCase(state.finnName)) {
            return "finn";
        }
        if (n.equalsIgnoreCase(state.andrewName)) {
            return "andrew";
        }
        return null;
    }

    private static List<ServerPlayer> family() {
        // Online players with a role, in player-list order. The list is new on each call, so
        // callers may filter it in place.
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) {
            if (roleOf(p) != null) {
                out.add(p);
            }
        }
        return out;
    }

    private static ServerPlayer byName(String name) {
        // Null for a missing or empty name and before server start, so callers need only a null
        // check.
        return (name == null || name.isEmpty() || server == null) ? null
                : server.getPlayerList().getPlayerByName(name);
    }

    /** The family member who is not this player, for {other} in lines. */
    private static String otherName(ServerPlayer p) {
        // Falls back to "your friend" when the other role has no name yet, and to "them" for
        // players with no role.
        String role = roleOf(p);
        if ("finn".equals(role)) {
            return state.andrewName.isEmpty() ? "your friend" : state.andrewName;
        }
        if ("andrew".equals(role)) {
            return state.finnName.isEmpty() ? "your friend" : state.finnName;
        }
        return "them";
    }

    private static Dossier.Person personOf(ServerPlayer p) {
        String role = roleOf(p);
        if ("finn".equals(role)) {
            return Dossier.finn();
        }
        if ("andrew".equals(role)) {
            return Dossier.andrew();
        }
        return null;
    }

    private static void assignRole(ServerPlayer p) {
        // Config usernames fill empty role slots first. After that, a joiner with no role takes
        // the first empty slot, finn before andrew. Example: with both config names empty, the
        // first joiner becomes finn, the second andrew, and a third gets no role.
        MochiConfig c = MochiConfig.get();
        if (state.finnName.isEmpty()) {
            state.finnName = c.finnUsername;
        }
        if (state.andrewName.isEmpty()) {
            state.andrewName = c.andrewUsername;
        }
        if (roleOf(p) != null) {
            return;
        }
        String n = nameOf(p);
        if (state.finnName.isEmpty()) {
            state.finnName = n;
        } else if (state.andrewName.isEmpty()) {
            state.andrewName = n;
        }
        state.save();
    }

    /** Token values always available to lines for this player. */
    private static Map<String, String> values(ServerPlayer p) {
        // The map is new and mutable on every call, so callers can add tokens such as fact or
        // minutes without affecting others. A null player gets the "friend" and "your friend"
        // placeholders.
        Map<String, String> v = new HashMap<>();
        v.put("player", p == null ? "friend" : nameOf(p));
        v.put("other", p == null ? "your friend" : otherName(p));
        v.put("finn", state.finnName.isEmpty() ? "friend" : state.finnName);
        v.put("andrew", state.andrewName.isEmpty() ? "friend" : state.andrewName);
        // Counts online players other than p. With p null every player counts, so other_online is
        // "1" whenever anyone is online.
        long others = players().stream().filter(o -> p == null || o != p).count();
        v.put("other_online", others > 0 ? "1" : "0");
        return v;
    }

    // -- join / leave -----------------------------------------------------

    private static void onJoin(ServerPlayer player) {
        // Joins before server start or after stop are ignored.
        if (state == null) {
            return;
        }
        assignRole(player);
        ServerLevel level = player.level();
        // The first join starts the story, and its clock reading becomes day 1 for storyDay().
        if (!state.started) {
            state.started = true;
            state.startClock = overworld().getOverworldClockTime();
            state.act = 1;
            state.actStartedMs = now();
        }
        // Only a player with a role triggers the base, which is built eight blocks north of where
        // they stand. The courier is then scheduled courierDelaySeconds out.
        if (!state.baseBuilt && roleOf(player) != null) {
            BlockPos origin = BaseBuilder.findLand(level, player.getBlockX(), player.getBlockZ() - 8);
            BaseBuilder.buildStarterBase(level, origin);
            state.basePos = new int[]{origin.getX(), origin.getY(), origin.getZ()};
            state.baseBuilt = true;
            state.courierDueMs = now() + MochiConfig.get().courierDelaySeconds * 1000L;
        }
        if (state.baseBuilt && !state.boxOpened && roleOf(player) != null) {
            // Until the box is opened, family members join at the door.
            BlockPos step = BaseBuilder.doorstep(base());
            // Lands them one and a half blocks south of the doorstep block, facing north (yaw 180)
            // toward the door.
            player.teleportTo(level, step.getX() + 0.5, step.getY(), step.getZ() + 1.5,
                    Set.of(), 180.0F, 0.0F, true);
        }
        MochiNetworking.music(player, musicFor(state.act));
        // ACT 2: missing someone gets noticed.
        Long left = state.leftAtMs.remove(nameOf(player));
        if (left != null && state.act >= 2 && state.act <= 3 && state.boxOpened) {
            // Whole minutes away, at least 1: a player gone 150 seconds gets minutes = 2, and one
            // gone 20 seconds gets 1.
            long minutes = Math.max(1, (now() - left) / 60_000L);
            // Delayed four seconds so the line arrives after the client has loaded in.
            later(4000, () -> {
                Map<String, String> v = values(player);
                v.put("minutes", Long.toString(minutes));
                mochiSays("act2.rejoin", player, v, Expression.STARE, false);
            });
        }
        // ACT 5: a caught player goes back into their keepsake jar.
        if (state.act == 5 && state.caught.contains(nameOf(player)) && state.keepsakePos != null) {
            // Caught players stay caught across reconnects and are put back in their jar.
            putInJar(player, state.caught.indexOf(nameOf(player)));
        }
        state.save();
    }

    private static void onLeave(ServerPlayer player) {
        if (state == null) {
            return;
        }
        // onJoin reads and removes this entry for the act 2 and 3 rejoin line.
        state.leftAtMs.put(nameOf(player), now());
        // If they were carrying Mochi, Mochi goes back to the cabin.
        if (nameOf(player).equalsIgnoreCase(state.carriedBy)) {
            // Removes up to 64 Mochi items from the leaving carrier, so only the respawned entity
            // remains.
            player.getInventory().clearOrCountMatchingItems(s -> s.is(MochiRegistry.MOCHI_ITEM),
                    false, 64, player.inventoryMenu.getCraftSlots());
            state.carriedBy = "";
            spawnMochi(overworld(), BaseBuilder.cabinCenter(base()));
        }
        state.save();
    }

    private static BlockPos base() {
        int[] b = state.basePos;
        // Before a base exists this falls back to the overworld respawn position, so base-relative
        // code still has an anchor.
        return b == null ? overworld().getRespawnData().pos() : new BlockPos(b[0], b[1], b[2]);
    }

    // -- ACT 1: quiet little routine ---------------------------------------

    private static void tickCourier() {
        // Re-arms the watchdog after a restart. peteSpawnedMs is not persisted and starts at 0
        // while the saved state says the courier is out.
        if (state.courierSpawned && !state.boxPlaced && peteSpawnedMs == 0) {
            peteSpawnedMs = now();
        }
        // Pete took too long to deliver: remove him, drop the box at the
        // door and let the story continue without him.
        if (state.courierSpawned && !state.boxPlaced && peteSpawnedMs > 0
                && now() - peteSpawnedMs > 75_000L) {
            // After 75 seconds without a delivery, every courier within 96 blocks of the base is
            // removed and the box is placed directly, so the story cannot stall on the courier.
            peteSpawnedMs = 0;
            ServerLevel level = overworld();
            for (ParcelPeteEntity p : level.getEntitiesOfClass(
                    ParcelPeteEntity.class, new AABB(base()).inflate(96))) {
                p.discard();
            }
            placeGiftBox(level, BaseBuilder.boxPos(base()));
            Mochi.LOGGER.info("Parcel Pete got stuck, dropped the box at the door instead");
            return;
        }
        // Spawns once, only after the base exists and courierDueMs has passed.
        if (!state.baseBuilt || state.courierSpawned || now() < state.courierDueMs) {
            return;
        }
        int online = family().size();
        boolean bothHere = online >= 2;
        // The courier waits for both family members to be online, but no more than 120 seconds
        // past its due time.
        boolean waitedEnough = now() > state.courierDueMs + 120_000L;
        if (!bothHere && !waitedEnough) {
            return;
        }
        spawnCourier();
    }

    /** The courier: he walks in along a path to the door with the box. */
    public static void spawnCourier() {
        ServerLevel level = overworld();
        BlockPos o = base();
        // Carve a visible path from the house so he can follow it.
        BaseBuilder.carvePath(level, o, 15, 30);
        BlockPos start = o.offset(0, 0, 30);
        ParcelPeteEntity pete = MochiRegistry.PARCEL_PETE.create(level, EntitySpawnReason.EVENT);
        // create can return null; then nothing is marked as spawned and tickCourier tries again
        // next second.
        if (pete == null) {
            return;
        }
        pete.snapTo(start.getX() + 0.5, start.getY(), start.getZ() + 0.5, 180.0F, 0.0F);
        pete.setCustomName(Component.literal("Parcel Pete"));
        // The entity is given the tile south of the doorstep, the box position and its own start
        // point.
        pete.setRoute(BaseBuilder.doorstep(o).south(), BaseBuilder.boxPos(o), Vec3.atBottomCenterOf(start));
        level.addFreshEntity(pete);
        // Starts the stuck watchdog in tickCourier.
        peteSpawnedMs = now();
        state.courierSpawned = true;
        state.save();
    }

    /** Players who don't get the story's lines in chat. */
    public static final Set<UUID> CHAT_OFF = ConcurrentHashMap.newKeySet();

    /**
     * A line in Pete's own voice: voiced if possible, and shown in chat
     * with his name when it isn't voiced or subtitles are on.
     */
    public static void peteSpeaks(ServerLevel level, ParcelPeteEntity pete, String key) {
        // Uses placeholder tokens because the courier speaks to everyone; a key with no line
        // yields null and nothing is said.
        String line = LineBook.fill(LineBook.pick(key, level.getRandom()), values(null));
        if (line == null) {
            return;
        }
        MutableComponent msg = Component.literal("<Parcel Pete> ")
                .withStyle(ChatFormatting.GOLD)
                .append(Component.literal(line).withStyle(ChatFormatting.WHITE));
        // Voice is tried first. Chat is the fallback when it fails, and is sent as well when
        // subtitles are on.
        boolean voiced = MochiVoicePlugin.sayAsPete(pete, line);
        if (!voiced || MochiConfig.get().subtitles) {
            for (ServerPlayer p : players()) {
                if (!CHAT_OFF.contains(p.getUUID())) {
                    p.sendSystemMessage(msg);
                }
            }
        }
    }

    /** Put the gift box by the door. */
    public static void placeGiftBox(ServerLevel level, BlockPos pos) {
        // Does nothing if the box is already placed, since both the stuck watchdog and the courier
        // may try to place it.
        if (state.boxPlaced) {
            return;
        }
        // Flag 3 both updates neighbours and sends the change to clients.
        level.setBlock(pos, MochiRegistry.GIFT_BOX.defaultBlockState(), 3);
        level.playSound(null, pos, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 1.0F, 0.9F);
        state.boxPlaced = true;
        // Saved so tickBox can find the box after a restart.
        state.boxPos = new int[]{pos.getX(), pos.getY(), pos.getZ()};
        state.save();
    }

    /**
     * The gift box is a jack-in-the-box: it waits until someone from the
     * family walks up to it, then shakes and pops open to reveal Mochi.
     */
    private static boolean boxShaking;

    /**
     * Checks each second whether a family member is within 6 blocks of the placed box (squared
     * distance under 36), then queues the knock sequence once. The block check stops it if the box
     * was broken or replaced.
     */
    private static void tickBox() {
        // boxShaking is in memory only. It blocks a second knock sequence while one is queued, and
        // is cleared when the queue is.
        if (!state.boxPlaced || state.boxOpened || boxShaking || state.boxPos == null) {
            return;
        }
        ServerLevel level = overworld();
        BlockPos pos = new BlockPos(state.boxPos[0], state.boxPos[1], state.boxPos[2]);
        if (!level.getBlockState(pos).is(MochiRegistry.GIFT_BOX)) {
            return;
        }
        // If several are near, the last one in family() order becomes the opener.
        ServerPlayer near = null;
        for (ServerPlayer p : family()) {
            if (p.level() == level && p.blockPosition().distSqr(pos) < 36.0) {
                near = p;
            }
        }
        if (near == null) {
            return;
        }
        // Someone is standing at it: build the suspense.
        boxShaking = true;
        final ServerPlayer opener = near;
        // The box keeps knocking for a moment, then pops.
        long[] knocks = {1500, 2300, 2600, 4200, 4400, 4600};
        for (long t : knocks) {
            later(t, () -> {
                level.playSound(null, pos, SoundEvents.WOOD_HIT, SoundSource.BLOCKS,
                        1.0F, 0.6F + level.getRandom().nextFloat() * 0.3F);
                level.sendParticles(ParticleTypes.POOF, pos.getX() + 0.5, pos.getY() + 0.9,
                        pos.getZ() + 0.5, 2, 0.2, 0.05, 0.2, 0.01);
            });
        }
        later(6200, () -> {
            level.playSound(null, pos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.7F, 0.55F);
            level.playSound(null, pos, SoundEvents.BARREL_OPEN, SoundSource.BLOCKS, 1.0F, 0.7F);
        });
        later(6600, () -> {
            boxShaking = false;
            if (state.boxOpened) {
                return;
            }
            // If the opener left during the sequence, a random uncaught family member opens it
            // instead. If nobody is online the box stays, and because boxShaking was cleared first
            // a later tick can start a new sequence.
            ServerPlayer who = opener.isRemoved() ? randomFamily(level.getRandom()) : opener;
            if (who != null) {
                openGiftBox(level, pos, who);
            }
        });
    }

    public static void openGiftBox(ServerLevel level, BlockPos pos, ServerPlayer opener) {
        // Removes the box without drops. The sounds and particles below play even when the box
        // already counts as opened.
        if (level.getBlockState(pos).is(MochiRegistry.GIFT_BOX)) {
            level.destroyBlock(pos, false);
        }
        level.playSound(null, pos, SoundEvents.ITEM_FRAME_BREAK, SoundSource.BLOCKS, 1.0F, 0.6F);
        level.playSound(null, pos, SoundEvents.SLIME_SQUISH_SMALL, SoundSource.NEUTRAL, 1.0F, 1.2F);
        level.sendParticles(ParticleTypes.CLOUD, pos.getX() + 0.5, pos.getY() + 0.6,
                pos.getZ() + 0.5, 12, 0.3, 0.2, 0.3, 0.04);
        // Only the first open spawns Mochi; a second call after boxOpened stops here.
        if (state.boxOpened) {
            return;
        }
        state.boxOpened = true;
        // Mochi appears where the box stood, facing whoever opened it.
        MochiEntity mochi = spawnMochi(level, pos);
        if (mochi != null) {
            // The opener's yaw plus 180 turns Mochi to face them.
            mochi.setYRot(opener.getYRot() + 180.0F);
            mochi.setExpression(Expression.EXCITED, 80);
            // Play the pop-out animation just after he is in the world.
            later(60, () -> mochi.triggerAnim("action", "pop_out"));
        }
        // First gift after the minimum gift interval, first chatter after 45 seconds.
        long gap = MochiConfig.get().giftIntervalMinSeconds * 1000L;
        state.nextGiftMs = now() + gap;
        state.nextChatterMs = now() + 45_000L;
        later(500, () -> mochiSays("box.open", opener, values(opener), Expression.EXCITED, false));
        later(5000, () -> mochiSays("box.open_followup", opener, values(opener), Expression.HAPPY, false));
        state.save();
    }

    /** Mochi by persistent UUID, or null while he is not out in the world. */
    public static MochiEntity mochi() {
        // An empty mochiUuid means Mochi is carried or was never spawned.
        if (server == null || state == null || state.mochiUuid.isEmpty()) {
            return null;
        }
        try {
            // Looks only in the overworld, and a malformed stored UUID counts as no Mochi.
            Entity e = overworld().getEntity(UUID.fromString(state.mochiUuid));
            // A dead or removed entity counts as absent, so callers respawn him or skip.
            return e instanceof MochiEntity m && m.isAlive() ? m : null;
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    private static MochiEntity spawnMochi(ServerLevel level, BlockPos pos) {
        // Keeps a single Mochi: any existing one is removed before the new one is added.
        MochiEntity old = mochi();
        if (old != null) {
            old.discard();
        }
        MochiEntity mochi = MochiRegistry.MOCHI.create(level, EntitySpawnReason.EVENT);
        if (mochi == null) {
            return null;
        }
        mochi.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0.0F, 0.0F);
        mochi.setCustomName(Component.literal("Mochi"));
        // From act 4 on, every respawn keeps the skinwalker form.
        if (state.act >= 4) {
            mochi.setForm(Form.SKINWALKER);
        }
        level.addFreshEntity(mochi);
        // Stored and saved at once so mochi() finds the new entity after a restart.
        state.mochiUuid = mochi.getUUID().toString();
        state.save();
        return mochi;
    }

    /** Mochi was picked up into this player's pocket. */
    public static void onPickedUp(ServerPlayer player) {
        // Clearing mochiUuid makes mochi() return null while Mochi is carried. showText uses that
        // together with carriedBy to send lines only to the carrier.
        state.carriedBy = nameOf(player);
        state.mochiUuid = "";
        player.level().playSound(null, player.blockPosition(), SoundEvents.SLIME_SQUISH_SMALL,
                SoundSource.NEUTRAL, 0.6F, 1.8F);
        state.save();
    }

    /** Mochi is set back down out of a pocket. */
    public static boolean placeFromPocket(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // A false result means no entity was spawned and carriedBy is left as it was.
        if (state == null) {
            return false;
        }
        // spawnMochi also discards any loose Mochi, so placing from a pocket never makes a second
        // one.
        MochiEntity mochi = spawnMochi(level, pos);
        if (mochi == null) {
            return false;
        }
        state.carriedBy = "";
        mochi.setYRot(player.getYRot() + 180.0F);
        mochi.setExpression(Expression.HAPPY, 40);
        state.save();
        return true;
    }

    /** ACT 4 starts with Mochi always loose: fish him out of any pocket. */
    private static void forceOutOfPocket() {
        // Does nothing when the carrier is offline, since onLeave already moved Mochi back to the
        // cabin in that case.
        ServerPlayer carrier = byName(state.carriedBy);
        if (carrier == null) {
            return;
        }
        carrier.getInventory().clearOrCountMatchingItems(s -> s.is(MochiRegistry.MOCHI_ITEM),
                false, 64, carrier.inventoryMenu.getCraftSlots());
        state.carriedBy = "";
        // Placed on the block in front of the carrier, in the direction they face.
        spawnMochi(carrier.level(), carrier.blockPosition().relative(carrier.getDirection()));
    }

    /** The nearest non-spectator, non-caught family member in the level. */
    public static ServerPlayer chooseTarget(ServerLevel level, MochiEntity mochi) {
        if (state == null) {
            return null;
        }
        ServerPlayer best = null;
        double bestDist = Double.MAX_VALUE;
        for (ServerPlayer p : family()) {
            // Skips players in other levels, spectators and caught players; returns null when none
            // qualify.
            if (p.level() != level || p.isSpectator() || state.caught.contains(nameOf(p))) {
                continue;
            }
            // Compares squared distances, which picks the same nearest player without square
            // roots.
            double d = mochi.distanceToSqr(p);
            if (d < bestDist) {
                bestDist = d;
                best = p;
            }
        }
        return best;
    }

    // -- expressive speech --------------------------------------------------

    /**
     * Mochi says something about a situation: the brain picks the line,
     * then it is delivered with the given face. Whispers only reach the
     * focus player (and whoever carries Mochi).
     */
    public static void mochiSays(String situation, ServerPlayer focus, Map<String, String> values,
                                 Expression face, boolean whisper) {
        // The brain decides the wording and calls deliver with it; values supplies tokens such as
        // player and other.
        RandomSource random = overworld().getRandom();
        MochiBrain.Holder.get().speak(situation, values, random, line -> deliver(line, focus, face, whisper));
    }

    /** Push an already-worded line through Mochi (used by the brain). */
    public static void deliver(String line, ServerPlayer focus, Expression face, boolean whisper) {
        deliver(line, focus, face, whisper, false);
    }

    /** As deliver, but marks the line as live for the voice plugin. */
    public static void deliverLive(String line, ServerPlayer focus, Expression face, boolean whisper) {
        deliver(line, focus, face, whisper, true);
    }

    private static void deliver(String line, ServerPlayer focus, Expression face, boolean whisper,
                                boolean live) {
        // Null or blank lines are dropped before anything else happens.
        if (server == null || line == null || line.isBlank()) {
            return;
        }
        // The brain is told about every line Mochi says, whether it was worded locally or by the
        // brain.
        ClaudeBrain.rememberOwn(line);
        MochiEntity mochi = mochi();
        if (mochi != null && face != null) {
            // The face lasts longer for longer lines, up to a cap: a 40-character line holds it
            // for 110, and any line of 85 characters or more for 200.
            mochi.setExpression(face, Math.min(200, 30 + line.length() * 2));
        }
        // The voice plugin gets a callback that shows the text as well.
        boolean voiced = MochiVoicePlugin.say(line, whisper, state.act, live,
                () -> showText(line, focus, face, whisper));
        // When the line is voiced and subtitles are off, only the talking animation starts here
        // and the text is left to the callback given to the voice plugin. Otherwise the text is
        // shown at once.
        if (voiced && !MochiConfig.get().subtitles) {
            if (mochi != null) {
                mochi.startTalking(line);
            }
        } else {
            // No voice (or subtitles wanted): text now.
            showText(line, focus, face, whisper);
        }
    }

    /** The portrait overlay and chat line. */
    private static void showText(String line, ServerPlayer focus, Expression face, boolean whisper) {
        if (server == null || state == null) {
            return;
        }
        // Strips bracketed cues of 2 to 20 letters or spaces and collapses whitespace, so
        // "[softly] hi  there" becomes "hi there". A line made only of cues shows nothing.
        String spoken = line.replaceAll("\\[[a-zA-Z ]{2,20}]", "").replaceAll("\\s+", " ").strip();
        if (spoken.isEmpty()) {
            return;
        }
        MochiEntity mochi = mochi();
        if (mochi != null) {
            mochi.startTalking(spoken);
        }

        boolean dark = state.act >= 4;
        // Pocket mode means Mochi is carried: no entity in the world and a carrier name set.
        boolean pocket = mochi == null && !state.carriedBy.isEmpty();
        ChatFormatting nameColor = dark ? ChatFormatting.DARK_RED : ChatFormatting.LIGHT_PURPLE;
        // Text is white in acts 1 and 2, gray in act 3 and red from act 4.
        ChatFormatting textColor = dark ? ChatFormatting.RED
                : state.act >= 3 ? ChatFormatting.GRAY : ChatFormatting.WHITE;
        MutableComponent msg = Component.literal(whisper ? "Mochi whispers: " : "<Mochi> ")
                .withStyle(nameColor)
                .append(Component.literal(spoken).withStyle(whisper ? ChatFormatting.ITALIC : textColor));

        List<ServerPlayer> hearers = new ArrayList<>();
        // Whispers and pocket lines reach only the focus player and the carrier, with no
        // duplicates.
        if (whisper || pocket) {
            if (focus != null) {
                hearers.add(focus);
            }
            if (pocket) {
                ServerPlayer carrier = byName(state.carriedBy);
                if (carrier != null && !hearers.contains(carrier)) {
                    hearers.add(carrier);
                }
            }
        } else {
            for (ServerPlayer p : players()) {
                // Spoken lines reach everyone when Mochi is not in the world or in acts 4 and 5.
                // Otherwise only players in Mochi's level within 48 blocks hear them (2304 is 48
                // squared).
                if (mochi == null || dark || (p.level() == mochi.level() && p.distanceToSqr(mochi) < 2304.0)) {
                    hearers.add(p);
                }
            }
            // The focus player always hears the line, even out of range.
            if (focus != null && !hearers.contains(focus)) {
                hearers.add(focus);
            }
        }
        // Entity id -1 is sent when Mochi is not in the world.
        int id = mochi == null ? -1 : mochi.getId();
        int faceId = face == null ? Expression.TALKING.ordinal() : face.ordinal();
        for (ServerPlayer p : hearers) {
            // CHAT_OFF hides only the chat message; the overlay packet below is still sent.
            if (!CHAT_OFF.contains(p.getUUID())) {
                p.sendSystemMessage(msg);
            }
            MochiNetworking.say(p, id, spoken, faceId, whisper);
        }
    }

    // -- timed stages -------------------------------------------------------

    public static void later(long delayMs, Runnable task) {
        // Due times are wall-clock milliseconds, so delays keep running while the server lags. A
        // task runs on the first tick at or after its due time.
        LATER.add(new Delayed(now() + delayMs, task));
    }

    /**
     * Called every tick from onTick.
     */
    private static void runLater() {
        if (LATER.isEmpty()) {
            return;
        }
        // Due tasks are collected and removed before any of them runs, so a task may call later()
        // without disturbing the loop. A task queued with zero delay from inside one runs on the
        // next tick.
        List<Runnable> due = new ArrayList<>();
        Iterator<Delayed> it = LATER.iterator();
        while (it.hasNext()) {
            Delayed d = it.next();
            if (d.dueMs <= now()) {
                due.add(d.task);
                it.remove();
            }
        }
        for (Runnable r : due) {
            try {
                r.run();
            } catch (Exception e) {
                Mochi.LOGGER.error("Mochi story task failed", e);
            }
        }
    }

    // -- main loop -----------------------------------------------------------

    private static void onTick(MinecraftServer srv) {
        // Ignores ticks before load, after stop, and from any server other than the one captured
        // at start.
        if (state == null || server != srv) {
            return;
        }
        runLater();
        // runLater above runs every tick; everything below runs every 20 ticks, about once a
        // second.
        if (++tickCounter % 20 != 0) {    // once per second is plenty
            return;
        }
        tickCourier();
        tickBox();
        // The courier and box steps above run first because they are what set boxOpened.
        if (!state.boxOpened || family().isEmpty()) {
            return;          // nothing happens until Mochi is here
        }
        int dayAct = actForDay(storyDay());
        // Days only move the act forward, and only while it is below 4, so acts 4 and 5 are never
        // changed by days.
        if (state.act < 4 && dayAct > state.act) {
            enterAct(dayAct);
        }
        // The turn runs on real time, not on story days.
        if (state.act == 4 && now() - state.turnStartedMs > MochiConfig.get().turnDurationSeconds * 1000L) {
            // Example: with turnDurationSeconds 600, act 5 starts on the first check more than ten
            // minutes after the turn began.
            enterAct(5);
        }

        ServerLevel level = overworld();
        // Morning and nightfall detection runs in every act.
        tickMorning(level);
        switch (state.act) {
            case 1 -> tickAct1(level);
            case 2 -> tickAct2(level);
            case 3 -> tickAct3(level);
            case 4 -> tickTurn(level);
            default -> tickHunt(level);
        }
        // HorrorEvents stops once bedtime begins.
        if (!state.bedtimeStarted) {
            HorrorEvents.tick(level, state, family(), level.getRandom());
        }
        // 600 is a multiple of 20, so this check is reached every 600 ticks, about every 30
        // seconds.
        if (tickCounter % 600 == 0) {
            state.save();
        }
    }

    /** A random family member, avoiding already-caught people in ACT 5. */
    private static ServerPlayer randomFamily(RandomSource random) {
        // family() returns a new list, so filtering it in place affects no one else.
        List<ServerPlayer> f = family();
        f.removeIf(p -> state.caught.contains(nameOf(p)));
        return f.isEmpty() ? null : f.get(random.nextInt(f.size()));
    }

    private static long between(int minSeconds, int maxSeconds, RandomSource random) {
        // The range is inclusive at both ends and returned in ms: min 30 and max 60 give 30 +
        // nextInt(31), so 30 to 60 s. If max is below min the bound becomes 1 and min is returned.
        return (minSeconds + random.nextInt(Math.max(1, maxSeconds - minSeconds + 1))) * 1000L;
    }

    private static void tickMorning(ServerLevel level) {
        long t = Math.floorMod(level.getOverworldClockTime(), DAY_TICKS);
        // Checked once a second against the previous reading. Morning is a wrap from above 20000
        // to below 4000, and nightfall is crossing 13000 from below. lastTimeOfDay starts at -1,
        // so the first reading after load triggers neither.
        boolean becameMorning = lastTimeOfDay >= 0 && lastTimeOfDay > 20_000 && t < 4_000;
        boolean becameNight = lastTimeOfDay >= 0 && lastTimeOfDay < 13_000 && t >= 13_000;
        lastTimeOfDay = t;
        // With no uncaught family member online both events are skipped, though lastTimeOfDay has
        // already been updated.
        ServerPlayer p = randomFamily(level.getRandom());
        if (p == null) {
            return;
        }
        if (becameNight) {
            ClaudeBrain.event(p, "the sun just went down, it's night now", 1);
        }
        if (!becameMorning) {
            return;
        }
        // Only mornings while weirdLineDone is false play this sequence. enterAct sets the flag
        // from act 2 on, so jumping acts skips it.
        if (!state.weirdLineDone) {
            // First morning: a cheerful line, then the first weird line
            // after the configured delay.
            state.firstWakeMs = now();
            mochiSays("act1.morning", p, values(p), Expression.EXCITED, false);
            later(MochiConfig.get().firstWeirdLineDelaySeconds * 1000L, () -> {
                // Checked again when the task runs, since the flag may have been set in the
                // meantime.
                if (state.weirdLineDone) {
                    return;
                }
                state.weirdLineDone = true;
                ServerPlayer q = randomFamily(level.getRandom());
                if (q != null) {
                    mochiSays("weird_wake", q, values(q), Expression.STARE, false);
                }
                state.save();
            });
        } else {
            ClaudeBrain.event(p, "it's morning, a new day", 1);
        }
    }

    /**
     * ACT 1 tick: gifts on a timer (a diamond once, from day 2 on) and
     * idle chatter.
     */
    private static void tickAct1(ServerLevel level) {
        MochiConfig c = MochiConfig.get();
        RandomSource random = level.getRandom();
        ServerPlayer p = randomFamily(random);
        if (p == null) {
            return;
        }
        if (now() >= state.nextGiftMs) {
            // The timer resets before the gift, so a failing gift does not repeat every second.
            state.nextGiftMs = now() + between(c.giftIntervalMinSeconds, c.giftIntervalMaxSeconds, random);
            // The diamond replaces one regular gift the first time the timer fires from day 2 on,
            // and never repeats.
            if (storyDay() >= 2 && !state.diamondGiven) {
                state.diamondGiven = true;
                giveGift(p, new ItemStack(Items.DIAMOND), "act1.gift_diamond", Expression.BLUSH);
            } else {
                giveGift(p, basicGift(random), "act1.gift", Expression.EXCITED);
            }
        }
        // Chatter needs both its timer and 75 seconds of silence; the timer resets only when
        // chatter fires.
        if (now() >= state.nextChatterMs && quietEnough()) {
            state.nextChatterMs = now() + between(c.idleChatterMinSeconds, c.idleChatterMaxSeconds, random);
            // A local line only when the brain didn't chatter and there is no brain.
            if (!ClaudeBrain.chatter(p)
                    && !Secrets.get().hasBrain()) {
                // Reached only when the brain did not chatter and no brain is configured.
                mochiSays("act1.chatter", p, values(p), Expression.HAPPY, false);
            }
        }
    }

    /** Idle lines only after 75 seconds without anything said. */
    private static boolean quietEnough() {
        // Gate for chatter and for act 2 slips: at least 75 seconds of silence, as counted by the
        // brain.
        return ClaudeBrain.silenceSeconds() >= 75;
    }

    /**
     * Who the story picks on: Andrew three times in four when he is online
     * and not caught, otherwise the fallback.
     */
    private static ServerPlayer drewMostly(RandomSource random, ServerPlayer fallback) {
        ServerPlayer drew = byName(state.andrewName);
        // nextInt(4) != 0 holds for 3 of the 4 values, and the roll is only made when that player
        // is online and uncaught.
        if (drew != null && !state.caught.contains(nameOf(drew)) && random.nextInt(4) != 0) {
            return drew;
        }
        return fallback;
    }

    private static void drewReveal(ServerPlayer drew, String key) {
        // Only the first part of where Andrew lives.
        String city = Dossier.say("andrew", "lives");
        Map<String, String> v = values(drew);
        v.put("fact", city == null ? "where you are" : city.split(",")[0]);
        // Sent as a whisper, so only the target and any carrier read it.
        mochiSays(key, drew, v, Expression.WIDE_SMILE, true);
    }

    /** A random everyday gift. */
    private static ItemStack basicGift(RandomSource random) {
        // Nine options, each equally likely; the array is built on each call, so returned stacks
        // are never shared.
        ItemStack[] gifts = {
                new ItemStack(Items.BREAD, 4),
                new ItemStack(Items.TORCH, 8),
                new ItemStack(Items.IRON_INGOT, 3),
                new ItemStack(Items.COOKED_BEEF, 3),
                new ItemStack(Items.COAL, 6),
                new ItemStack(Items.APPLE, 3),
                new ItemStack(Items.OAK_LOG, 8),
                new ItemStack(Items.COOKED_CHICKEN, 2),
                new ItemStack(Items.ARROW, 12)
        };
        return gifts[random.nextInt(gifts.length)];
    }

    /** Drop a gift by Mochi (or by the player), say its line and tell the brain about it. */
    private static void giveGift(ServerPlayer p, ItemStack stack, String line, Expression face) {
        MochiEntity mochi = mochi();
        // Dropped half a block above Mochi, or a block above the player while Mochi is carried or
        // absent.
        Vec3 at = mochi != null ? mochi.position().add(0, 0.5, 0)
                : p.position().add(0, 1, 0);
        ItemEntity item = new ItemEntity(p.level(), at.x, at.y, at.z, stack);
        // The default pickup delay stops the item being grabbed the instant it appears.
        item.setDefaultPickUpDelay();
        p.level().addFreshEntity(item);
        p.level().playSound(null, BlockPos.containing(at), SoundEvents.ITEM_PICKUP,
                SoundSource.NEUTRAL, 0.7F, 1.4F);
        if (mochi != null) {
            mochi.setExpression(face, 60);
        }
        mochiSays(line, p, values(p), face, false);
        // The brain is told the count and item name so later lines can refer to the gift.
        ClaudeBrain.event(p,
                "you just dropped " + stack.getCount() + " "
                        + stack.getHoverName().getString() + " for " + nameOf(p) + " as a little gift", 1);
    }

    /**
     * ACT 2 tick: chatter, slips, wool gifts named for the player and
     * Mochi, a stray pink wool block, bed torches going out at night, the
     * Owner #6 build and AFK lines.
     */
    private static void tickAct2(ServerLevel level) {
        MochiConfig c = MochiConfig.get();
        RandomSource random = level.getRandom();
        ServerPlayer p = randomFamily(random);
        if (p == null) {
            return;
        }
        if (now() >= state.nextChatterMs && quietEnough()) {
            state.nextChatterMs = now() + between(c.idleChatterMinSeconds, c.idleChatterMaxSeconds, random);
            // In act 2, chatter is aimed at the andrew role most of the time.
            ServerPlayer t = drewMostly(random, p);
            if (!ClaudeBrain.chatter(t)
                    && !Secrets.get().hasBrain()) {
                Map<String, String> v = values(t);
                // Three faces, one each for the values 0, 1 and 2.
                Expression face = switch (random.nextInt(3)) {
                    case 0 -> Expression.STARE;
                    case 1 -> Expression.TIRED;
                    default -> Expression.HAPPY;
                };
                mochiSays("act2.chatter", t, v, face, false);
            }
        }
        // Slips, spaced out.
        if (now() - state.lastSlipMs > c.slipCooldownSeconds * 1000L
                && now() - state.actStartedMs > 120_000 && quietEnough()) {
            // A slip needs 120 s in the act, its cooldown and 75 s of silence. The cooldown stamp
            // is set before the slip, which may still say nothing.
            state.lastSlipMs = now();
            slip(p, random);
        }
        // Odd gifts: pink wool named for the player and Mochi.
        if (now() >= state.nextGiftMs) {
            // Gift gaps double in act 2: a 60 to 120 s range becomes 120 to 240 s.
            state.nextGiftMs = now() + between(c.giftIntervalMinSeconds, c.giftIntervalMaxSeconds, random) * 2;
            ItemStack wool = BaseBuilder.named(new ItemStack(BaseBuilder.pinkWool()),
                    nameOf(p) + " + Mochi");
            giveGift(p, wool, "act2.odd_gift", Expression.BLUSH);
        }
        // A stray pink wool block by the base, once.
        if (!state.strayWoolPlaced) {
            // The flag is set before placing, so the block is placed once per story; it is saved
            // with the next state save.
            state.strayWoolPlaced = true;
            BlockPos o = base();
            // Placed one block west and one block south of the base origin.
            level.setBlock(o.offset(-1, 0, 1), BaseBuilder.pinkWool().defaultBlockState(), 3);
        }
        // The torches learn to go out at night, all by themselves.
        if (isNight(level) && now() - state.lastTorchMs > 600_000L) {
            // At most one torch goes out per 10 minutes of night; the first lit one in bedTorches
            // order is removed.
            state.lastTorchMs = now();
            for (BlockPos t : BaseBuilder.bedTorches(base())) {
                if (level.getBlockState(t).is(Blocks.TORCH)) {
                    level.removeBlock(t, false);
                    break;
                }
            }
        }
        // Build Owner #6 a little while in, and murmur about it.
        if (!state.owner6Built && now() - state.actStartedMs > 60_000L) {
            // Built once, a minute after act 2 begins.
            buildOwnerSix(level);
        }
        if (state.owner6Built && state.owner6Pos != null) {
            BlockPos o6 = new BlockPos(state.owner6Pos[0], state.owner6Pos[1], state.owner6Pos[2]);
            for (ServerPlayer f : family()) {
                // Needs the player within 40 blocks (1600 is 40 squared) and 5 minutes since the
                // last hint. lastHintMs is shared with the act 3 dossier hints.
                if (f.blockPosition().distSqr(o6) < 1600
                        && now() - state.lastHintMs > 300_000L) {
                    state.lastHintMs = now();
                    mochiSays("act2.owner6", f, values(f), Expression.BLANK, false);
                }
            }
        }
        // AFK lines, shared with ACT 3.
        tickAfk(random);
    }

    private static void buildOwnerSix(ServerLevel level) {
        BlockPos o = base();
        // A random direction, 60 blocks from the base; surface picks the height there.
        double angle = level.getRandom().nextDouble() * Math.PI * 2;
        BlockPos at = BaseBuilder.surface(level,
                o.getX() + (int) (Math.cos(angle) * 60),
                o.getZ() + (int) (Math.sin(angle) * 60));
        BaseBuilder.buildOwnerSix(level, at, bookFor("books.things_they_said"));
        state.owner6Pos = new int[]{at.getX(), at.getY(), at.getZ()};
        state.owner6Built = true;
        state.save();
    }

    /** One slip: a dossier fact whispered with a glitched face, covered up before ACT 3. */
    private static void slip(ServerPlayer p, RandomSource random) {
        // Usually the andrew role. A target with no role or no unlocked facts gets no slip.
        ServerPlayer target = drewMostly(random, p); // usually about Andrew
        String role = roleOf(target);
        if (role == null) {
            return;
        }
        List<Dossier.Fact> facts = Dossier.unlocked(role, state);
        if (facts.isEmpty()) {
            return;
        }
        // Most slips use the newest unlocked fact.
        Dossier.Fact fact = random.nextInt(3) == 0
                ? facts.get(random.nextInt(facts.size()))       // an old one, for texture
                : facts.get(facts.size() - 1);                  // the freshest
        // One time in three a random unlocked fact is used, which may still be the newest;
        // otherwise the last in the list is used. A fact key with no slip line of its own falls
        // back to act2.slip.default.
        String key = "act2.slip." + fact.key();
        if (!LineBook.has(key)) {
            key = "act2.slip.default";
        }
        Map<String, String> v = values(target);
        v.put("fact", fact.value());
        mochiSays(key, target, v, Expression.GLITCH, true);
        // From ACT 3 on, Mochi no longer covers up a slip.
        if (state.act >= 3) {
            return;
        }
        // In act 2 a cover-up follows 3.5 s later: a blush, then the lie line one time in three
        // and the cover line otherwise.
        later(3500, () -> {
            MochiEntity m = mochi();
            if (m != null) {
                m.setExpression(Expression.BLUSH, 60);
            }
            mochiSays(random.nextInt(3) == 0 ? "act2.slip_lie" : "act2.slip_cover", target, values(target),
                    Expression.BLUSH, false);
        });
    }

    /** Mochi notices people standing still too long and says as much. */
    private static final Map<UUID, Vec3> LAST_POS = new HashMap<>();
    /**
     * Per-player timestamps for the AFK check, keyed by UUID and kept across acts.
     */
    private static final Map<UUID, Long> STILL_SINCE = new HashMap<>();
    /**
     * When each player last got an AFK line; a missing entry means never.
     */
    private static final Map<UUID, Long> LAST_AFK_LINE = new HashMap<>();

    private static void tickAfk(RandomSource random) {
        // Example: afkSeconds 120 gives a line after 2 minutes of standing still, then at most one
        // every 6 minutes.
        long afkMs = MochiConfig.get().afkSeconds * 1000L;
        for (ServerPlayer f : family()) {
            UUID id = f.getUUID();
            Vec3 pos = f.position();
            Vec3 last = LAST_POS.put(id, pos);
            // Moving more than about 0.22 blocks between checks (0.05 is the squared distance)
            // resets the still timer; the first sighting also starts it.
            if (last == null || last.distanceToSqr(pos) > 0.05) {
                STILL_SINCE.put(id, now());
                continue;
            }
            long still = now() - STILL_SINCE.getOrDefault(id, now());
            long lastLine = LAST_AFK_LINE.getOrDefault(id, 0L);
            if (still > afkMs && now() - lastLine > afkMs * 3) {
                LAST_AFK_LINE.put(id, now());
                mochiSays("act2.dont_go", f, values(f), Expression.TIRED, false);
            }
        }
    }

    /**
     * ACT 3 tick: chatter and lore, dossier hints, slips, jealousy when
     * they're apart, jumpscares in the dark, shrines, the cap, Eli's house
     * and lore books. No grabbing yet, that's ACT 4.
     */
    private static void tickAct3(ServerLevel level) {
        MochiConfig c = MochiConfig.get();
        RandomSource random = level.getRandom();
        ServerPlayer p = randomFamily(random);
        if (p == null) {
            return;
        }
        if (now() >= state.nextChatterMs && quietEnough()) {
            state.nextChatterMs = now() + between(c.idleChatterMinSeconds, c.idleChatterMaxSeconds, random);
            ServerPlayer t = drewMostly(random, p);
            // One time in five a lore line, even with a brain.
            if (random.nextInt(5) == 0) {
                mochiSays("act3.lore", t, values(t), Expression.WIDE_SMILE, false);
            } else if (!ClaudeBrain.chatter(t)
                    && !Secrets.get().hasBrain()) {
                mochiSays("act3.chatter", t, values(t), Expression.WIDE_SMILE, false);
            }
        }
        if (now() - state.lastHintMs > c.hintCooldownSeconds * 1000L) {
            Dossier.Person person = personOf(p);
            List<String> hints = person == null ? List.of() : person.hintLines();
            if (!hints.isEmpty()) {
                state.lastHintMs = now();
                // hintIndex advances on each hint and wraps with modulo, so the hints cycle in
                // order; each is whispered to the player.
                deliver(hints.get(state.hintIndex++ % hints.size()), p, Expression.STARE, true);
            }
        }
        // In act 3 slips need only their cooldown, without the silence and act-start gates of act
        // 2.
        if (now() - state.lastSlipMs > c.slipCooldownSeconds * 1000L) {
            state.lastSlipMs = now();
            slip(p, random);
        }
        // Jealousy: the other one is offline or more than 30 blocks away.
        if (family().size() >= 2 && now() - state.lastJealousMs > c.jealousyCooldownSeconds * 1000L) {
            ServerPlayer other = byName(otherName(p));
            // 900 is 30 squared, so this means more than 30 blocks apart.
            if (other == null || other.distanceToSqr(p) > 900) {
                state.lastJealousMs = now();
                mochiSays("act3.jealous", p, values(p), Expression.ANGRY, true);
            }
        }
        // Personal hauntings, in the dark.
        if (now() - state.lastJumpscareMs > c.jumpscareCooldownAct3Seconds * 1000L) {
            // The first family member found in light at or below jumpscareMaxLight who also passes
            // a 1 in 4 roll gets the scare; at most one per pass.
            for (ServerPlayer f : family()) {
                int light = f.level().getMaxLocalRawBrightness(f.blockPosition());
                if (light <= c.jumpscareMaxLight && random.nextInt(4) == 0) {
                    state.lastJumpscareMs = now();
                    // Half the time for the andrew role, a whispered reveal comes first and the
                    // scare follows 4.2 s later.
                    if ("andrew".equals(roleOf(f)) && random.nextBoolean()) {
                        // Andrew sometimes hears the reveal first.
                        drewReveal(f, "act3.reveal");
                        later(4200, () -> jumpscare(f, "face"));
                        later(7000, () -> mochiSays("act3.after_jumpscare", f, values(f), Expression.WIDE_SMILE, false));
                        break;
                    }
                    jumpscare(f, "face");
                    later(2500, () -> mochiSays("act3.after_jumpscare", f, values(f), Expression.WIDE_SMILE, false));
                    break;
                }
            }
        }
        // Shrines near a family member, now and then.
        if (now() - state.lastShrineMs > c.shrineIntervalSeconds * 1000L) {
            state.lastShrineMs = now();
            buildShrineNear(level, p);
        }
        // The cap at the base, once.
        if (!state.capPlaced) {
            // The flag is set first, so the cap is placed once even if the delayed line is lost on
            // stop.
            state.capPlaced = true;
            BaseBuilder.placeCap(level, base());
            later(20000, () -> mochiSays("act3.cap", p, values(p), Expression.WIDE_SMILE, false));
        }
        // Eli's house shows up somewhere far from the base.
        if (!state.eliHouseBuilt) {
            BlockPos o = base();
            // A random direction, 120 blocks from the base; built once and saved with the next
            // state save.
            double angle = random.nextDouble() * Math.PI * 2;
            BlockPos at = BaseBuilder.surface(level,
                    o.getX() + (int) (Math.cos(angle) * 120),
                    o.getZ() + (int) (Math.sin(angle) * 120));
            BaseBuilder.buildEliHouse(level, at, bookFor("books.eli"));
            state.eliHouseBuilt = true;
        }
        // Lore books every so often.
        if (now() - state.lastLoreBookMs > c.loreBookIntervalSeconds * 1000L
                && now() - state.actStartedMs > 300_000L) {
            // Books start after 5 minutes in act 3, then come every loreBookIntervalSeconds.
            state.lastLoreBookMs = now();
            giveGift(p, bookFor("books.things_they_said"), "act3.book_gift", Expression.WIDE_SMILE);
        }
        tickAfk(random);
    }

    /** Build a shrine 16 to 25 blocks from the player. */
    private static void buildShrineNear(ServerLevel level, ServerPlayer p) {
        RandomSource random = level.getRandom();
        // Distance 16 + nextInt(10) gives 16 to 25 blocks in a random direction.
        double a = random.nextDouble() * Math.PI * 2;
        int dist = 16 + random.nextInt(10);
        BlockPos at = BaseBuilder.surface(level,
                p.getBlockX() + (int) (Math.cos(a) * dist),
                p.getBlockZ() + (int) (Math.sin(a) * dist));
        // Post-increment passes the current count, so the first shrine gets 0.
        BaseBuilder.buildShrine(level, at, state.shrineCount++);
        later(8000, () -> mochiSays("act3.shrine", p, values(p), Expression.BLUSH, false));
    }

    /** Build a written book from a LineBook key's title + pages lines. */
    private static ItemStack bookFor(String key) {
        // The title is the first line under key.title, or "..." when there is none. Pages are
        // every line under key.pages, with tokens filled for no particular player.
        String title = LineBook.has(key + ".title")
                ? LineBook.all(key + ".title").get(0) : "...";
        List<String> pages = new ArrayList<>();
        Map<String, String> v = values(null);
        for (String page : LineBook.all(key + ".pages")) {
            pages.add(LineBook.fill(page, v));
        }
        return BaseBuilder.book(title, pages);
    }

    /** Send a jumpscare of the given kind to the player and play the sting. */
    public static void jumpscare(ServerPlayer p, String kind) {
        // The transform scare uses a duration argument of 60 and every other kind 22; the volume
        // cap comes from config.
        MochiNetworking.jumpscare(p, kind, kind.equals("transform") ? 60 : 22,
                MochiConfig.get().screamVolumeCap);
        // With a null player the sting plays at the target's position for everyone nearby.
        p.level().playSound(null, p.blockPosition(), MochiRegistry.JUMPSCARE_STING,
                SoundSource.HOSTILE, 1.0F, 1.0F);
    }

    /**
     * ACT 4 tick. The turn plays out once in four timed steps, then the
     * hunt loop: builds break, Mochi calls out and jumpscares.
     */
    private static void tickTurn(ServerLevel level) {
        RandomSource random = level.getRandom();
        ServerPlayer p = randomFamily(random);
        if (p == null) {
            return;
        }
        // --- turn choreography (steps 0..3) ---
        if (state.turnStep < 4 && now() >= state.turnStepDueMs) {
            switch (state.turnStep) {
                case 0 -> {  // the cut
                    mochiSays("act4.cut", p, values(p), Expression.HAPPY, false);
                    for (ServerPlayer f : players()) {
                        MochiNetworking.music(f, 4);
                    }
                    state.turnStepDueMs = now() + 4000;
                }
                case 1 -> {  // the turn: voice cut off, blank face
                    // The voice plugin is cut off before the blank-face line.
                    MochiVoicePlugin.cutOff();
                    MochiEntity m = mochi();
                    if (m != null) {
                        m.setExpression(Expression.BLANK, 100);
                    }
                    mochiSays("act4.turn", p, values(p), Expression.BLANK, false);
                    state.turnStepDueMs = now() + 5000;
                }
                case 2 -> {  // Andrew's reveal
                    ServerPlayer drew = byName(state.andrewName);
                    // Skipped when the andrew role is offline, but the timer still moves on.
                    if (drew != null) {
                        drewReveal(drew, "act4.reveal");
                    }
                    state.turnStepDueMs = now() + 5500;
                }
                case 3 -> {  // transform
                    MochiEntity m = mochi();
                    // If Mochi is carried or missing, he is respawned at the cabin so he can
                    // transform.
                    if (m == null) {
                        m = spawnMochi(level, BaseBuilder.cabinCenter(base()));
                    }
                    if (m != null) {
                        m.setForm(Form.SKINWALKER);
                    }
                    for (ServerPlayer f : family()) {
                        jumpscare(f, "transform");
                    }
                    for (ServerPlayer f : players()) {
                        MochiNetworking.music(f, 3);
                    }
                    level.playSound(null, base(), SoundEvents.WARDEN_ROAR, SoundSource.HOSTILE, 2.0F, 0.7F);
                }
                default -> { }
            }
            state.turnStep++;
            state.save();
            return;
        }
        if (state.turnStep < 4) {
            // While a step waits for its due time, nothing else runs this tick.
            return;  // mid-choreography
        }
        // --- open-ended hunt ---
        destroyBuilds(level);
        huntLines(level, random);
        MochiConfig c = MochiConfig.get();
        // After the cooldown, a 1 in 6 roll each second picks one of four scare kinds at random.
        if (now() - state.lastJumpscareMs > c.jumpscareCooldownAct4Seconds * 1000L && random.nextInt(6) == 0) {
            state.lastJumpscareMs = now();
            String[] kinds = {"face", "door", "bed", "scream"};
            jumpscare(p, kinds[random.nextInt(kinds.length)]);
        }
    }

    /** Break up to six built blocks around the base every so often. */
    private static void destroyBuilds(ServerLevel level) {
        // Runs at most once per destroyIntervalSeconds.
        if (now() - state.lastDestroyMs < MochiConfig.get().destroyIntervalSeconds * 1000L) {
            return;
        }
        state.lastDestroyMs = now();
        BlockPos o = base();
        RandomSource random = level.getRandom();
        int removed = 0;
        for (int tries = 0; tries < 120 && removed < 6; tries++) {
            // Samples random spots from -12 to 12 blocks around the base horizontally and 0 to 7
            // above it. It makes up to 120 tries and stops after 6 built blocks are broken without
            // drops.
            BlockPos pos = o.offset(random.nextInt(25) - 12, random.nextInt(8), random.nextInt(25) - 12);
            BlockState s = level.getBlockState(pos);
            if (BaseBuilder.isBuilt(s)) {
                level.destroyBlock(pos, false);
                removed++;
            }
        }
        // One pass in four that broke something is followed by a comment.
        if (removed > 0 && random.nextInt(4) == 0) {
            ServerPlayer p = randomFamily(random);
            if (p != null) {
                mochiSays("act4.destroy", p, values(p), Expression.ANGRY, false);
            }
        }
    }

    private static void huntLines(ServerLevel level, RandomSource random) {
        MochiEntity m = mochi();
        if (m == null) {
            return;
        }
        // A near line goes to the first uncaught family member within 14 blocks (196 is 14
        // squared), then waits 20 seconds. nextNearLineMs starts at 0, so the first one is
        // immediate.
        if (now() >= nextNearLineMs) {
            for (ServerPlayer f : family()) {
                if (!state.caught.contains(nameOf(f)) && f.distanceToSqr(m) < 196) {
                    nextNearLineMs = now() + 20_000;
                    mochiSays("act4.near", f, values(f), Expression.WIDE_SMILE, false);
                    break;
                }
            }
        }
        if (now() >= nextCallMs && isNight(level)) {
            // At night, a call every 60 to 120 s. It is whispered and only sent when the chosen
            // player is more than 30 blocks away, though the timer resets either way.
            nextCallMs = now() + 60_000 + random.nextInt(60_000);
            ServerPlayer p = randomFamily(random);
            if (p != null && p.distanceToSqr(m) > 900) {
                mochiSays("act4.call", p, values(p), Expression.BLANK, true);
            }
        }
    }

    // -- ACT 5: the keepsake hunt ----------------------------------------------

    private static void beginHunt() {
        ServerLevel level = overworld();
        if (!state.keepsakeBuilt) {
            BlockPos o = base();
            // The keepsake room sits 28 blocks under the base, but at least 8 above the world
            // floor.
            int y = Math.max(level.getMinY() + 8, o.getY() - 28);
            BlockPos room = new BlockPos(o.getX(), y, o.getZ());
            // Built once; putInJar and startBedtime read its position.
            BaseBuilder.buildKeepsakeRoom(level, room, state.finnName, state.andrewName);
            state.keepsakePos = new int[]{room.getX(), room.getY(), room.getZ()};
            state.keepsakeBuilt = true;
        }
        MochiEntity m = mochi();
        if (m == null) {
            m = spawnMochi(level, BaseBuilder.cabinCenter(base()));
        }
        if (m != null && m.getForm() != Form.SKINWALKER) {
            m.setForm(Form.SKINWALKER);
        }
    }

    private static void tickHunt(ServerLevel level) {
        RandomSource random = level.getRandom();
        MochiEntity m = mochi();
        // Mochi is respawned while the hunt runs; once bedtime has started nothing in this method
        // acts.
        if (m == null && !state.bedtimeStarted) {
            // Mochi is gone from the world: he comes back at the cabin.
            m = spawnMochi(level, BaseBuilder.cabinCenter(base()));
        }
        if (!state.bedtimeStarted) {
            destroyBuilds(level);    // the house still falls apart before the end
            huntLines(level, random);
            if (m != null) {
                // A catch needs the same level and a distance under 2.2 blocks, compared squared.
                for (ServerPlayer f : family()) {
                    if (!state.caught.contains(nameOf(f)) && f.level() == m.level()
                            && f.distanceToSqr(m) < 2.2 * 2.2) {
                        catchPlayer(f);
                    }
                }
            }
            // Bedtime once every online family member is caught.
            List<ServerPlayer> free = family();
            free.removeIf(member -> state.caught.contains(nameOf(member)));
            // Only online family members count, so bedtime can start while an uncaught one is
            // offline; at least one catch is required.
            if (free.isEmpty() && !state.caught.isEmpty()) {
                startBedtime(level);
            }
        }
    }

    private static void catchPlayer(ServerPlayer f) {
        String n = nameOf(f);
        // Catching the same player twice does nothing.
        if (state.caught.contains(n)) {
            return;
        }
        // Jumpscare first; the jar follows after a short delay.
        jumpscare(f, "grab");
        state.caught.add(n);
        mochiSays("act5.caught", f, values(f), Expression.WIDE_SMILE, true);
        // The andrew role takes jar slot 7, any other player slot 6.
        int slot = "andrew".equals(roleOf(f)) ? 7 : 6;
        // The jar teleport waits 1.8 s so the grab scare plays first.
        later(1800, () -> putInJar(f, slot - 6));
        state.save();
    }

    private static void putInJar(ServerPlayer f, int caughtIndex) {
        // Without a keepsake room there is no jar to send them to.
        if (state.keepsakePos == null) {
            return;
        }
        BlockPos room = new BlockPos(state.keepsakePos[0], state.keepsakePos[1], state.keepsakePos[2]);
        int slot = "andrew".equals(roleOf(f)) ? 7 : 6;
        BlockPos inside = BaseBuilder.jarInside(room, slot);
        // Adventure mode stops the caught player breaking blocks.
        f.setGameMode(GameType.ADVENTURE);
        f.teleportTo(overworld(), inside.getX() + 0.5, inside.getY(), inside.getZ() + 0.5,
                Set.of(), 180.0F, 0.0F, true);
        // Amplifier 3 is Slowness IV, and 12000 ticks is ten minutes at 20 ticks per second.
        f.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 12000, 3), null);
        later(3000, () -> mochiSays("act5.keepsake", f, values(f), Expression.BLUSH, false));
    }

    /** Once everyone is caught: Mochi turns cute, drips one fact per player, then the epilogue. */
    private static void startBedtime(ServerLevel level) {
        // Saved first so a restart mid-sequence does not start bedtime again; the tasks queued
        // below live only in memory.
        state.bedtimeStarted = true;
        state.save();
        // Relies on keepsakePos being set by beginHunt, which runs whenever act 5 is entered.
        BlockPos room = new BlockPos(state.keepsakePos[0], state.keepsakePos[1], state.keepsakePos[2]);
        MochiEntity m = mochi();
        if (m != null) {
            m.setForm(Form.CUTE);
            // Moved into the keepsake room, one block up and 1.5 blocks south, facing north.
            m.snapTo(room.getX() + 0.5, room.getY() + 1, room.getZ() + 1.5, 180.0F, 0.0F);
        }
        for (ServerPlayer p : players()) {
            MochiNetworking.music(p, 5);
        }
        // t is a running offset: intro at 4 s, one fact per member 6.5 s apart, then the hint, the
        // end line and the epilogue. With two members, facts come at 10.5 and 17 s, the hint at
        // 23.5, the end at 30.5 and the epilogue at 39.5.
        long t = 4000;
        ServerPlayer anyone = randomFamily(level.getRandom());
        if (anyone == null) {
            // When bedtime starts from tickHunt every online family member is caught, so
            // randomFamily returns null and this fallback is the usual path. first can still be
            // null with nobody online, and values(null) then supplies placeholders.
            anyone = family().isEmpty() ? null : family().get(0);
        }
        final ServerPlayer first = anyone;
        later(t, () -> mochiSays("act5.bedtime_intro", first, values(first), Expression.HAPPY, false));
        // One sayable fact per family member, dripped over time.
        for (ServerPlayer f : family()) {
            Dossier.Person person = personOf(f);
            if (person == null) {
                continue;
            }
            for (Dossier.Fact fact : person.sayable()) {
                // real_name facts are skipped, and the first other sayable fact is used.
                if (fact.key().equals("real_name")) {
                    continue;
                }
                t += 6500;
                // Each scheduled task gets its own map with the fact filled in.
                Map<String, String> v = values(f);
                v.put("fact", describe(fact));
                later(t, () -> mochiSays("act5.bedtime_fact", f, v, Expression.HAPPY, false));
                break;      // one per player
            }
        }
        t += 6500;
        later(t, () -> mochiSays("act5.bedtime_hint", first, values(first), Expression.STARE, false));
        t += 7000;
        later(t, () -> mochiSays("act5.bedtime_end", first, values(first), Expression.BLUSH, false));
        t += 9000;
        later(t, () -> {
            // The epilogue goes to every online player, not only the family.
            state.epilogueSent = true;
            for (ServerPlayer p : players()) {
                MochiNetworking.virus(p, state.finnName, state.andrewName);
            }
            state.save();
        });
    }

    private static String describe(Dossier.Fact fact) {
        // Three known keys become past-tense sentences, so "lives" with value X gives "He lived in
        // X"; any other key gives the raw value.
        return switch (fact.key()) {
            case "lives" -> "He lived in " + fact.value();
            case "loves" -> "He loved " + fact.value();
            case "into" -> "He was into " + fact.value();
            default -> fact.value();
        };
    }

    // -- commands -----------------------------------------------------------------

    public static void reset() {
        // Undoes jar effects and pocketed Mochi items for online family members before wiping the
        // story.
        MochiEntity m = mochi();
        if (m != null) {
            m.discard();
        }
        for (ServerPlayer p : family()) {
            p.setGameMode(GameType.SURVIVAL);
            p.removeAllEffects();
            p.getInventory().clearOrCountMatchingItems(s -> s.is(MochiRegistry.MOCHI_ITEM),
                    false, 64, p.inventoryMenu.getCraftSlots());
        }
        // The file path is read before the state is replaced, so the fresh state uses the same
        // file.
        Path file = state.file();
        state = new StoryState();
        try {
            // The saved file is removed before loading, so the reload does not read the old
            // progress.
            Files.deleteIfExists(file);
        } catch (IOException ignored) {
        }
        state = StoryState.load(file);
        // Queued tasks from the old story are dropped, and boxShaking with them.
        LATER.clear();
        boxShaking = false;
        state.save();
    }

    public static void release() {
        // Frees caught family members into survival with no effects, at the doorstep. caught is
        // cleared, so the hunt can catch them again.
        BlockPos o = base();
        BlockPos step = BaseBuilder.doorstep(o);
        for (ServerPlayer p : family()) {
            p.setGameMode(GameType.SURVIVAL);
            p.removeAllEffects();
            p.teleportTo(overworld(), step.getX() + 0.5, step.getY(), step.getZ() + 1.5,
                    Set.of(), 180.0F, 0.0F, true);
        }
        state.caught.clear();
        state.save();
    }

    public static String status() {
        if (state == null) {
            return "No story loaded.";
        }
        // One-line summary for a command; Mochi is reported as out, in a named player's pocket, or
        // missing.
        return "act " + state.act + ", story day " + storyDay()
                + ", finn=" + state.finnName + ", andrew=" + state.andrewName
                + ", box " + (state.boxOpened ? "opened" : state.boxPlaced ? "waiting" : "not delivered")
                + ", mochi " + (mochi() != null ? "out"
                : state.carriedBy.isEmpty() ? "missing" : "in " + state.carriedBy + "'s pocket")
                + ", caught " + state.caught;
    }
}
