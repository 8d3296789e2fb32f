/*
 * Turns player happenings on the server into story moments by calling ClaudeBrain.event with a
 * sentence and a score from 1 to 3. Deaths and block breaks arrive through Fabric callbacks
 * registered in init, while health, depth and sleep are polled every 40 ticks. Each polled
 * condition is reported only when it changes from false to true, using per-player maps keyed by
 * UUID that hold the last observed value. Ore reports are throttled to one per player per minute.
 */
package com.fenrivex.mochi.brain;

import com.fenrivex.mochi.story.StoryDirector;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Watches what the player does and hands the story director real moments:
 * deaths, kills, good ore, low health, diving underground, bedtime.
 *
 * Deaths and mining come from events; the rest is polled on slow ticks and
 * edge-triggered, so one-off conditions don't spam.
 */
public final class GameEvents {

	private GameEvents() {}

	/**
	 * A missing entry counts as false, so the first poll that finds the condition true reports it.
	 */
	private static final Map<UUID, Boolean> LOW = new HashMap<>();
	private static final Map<UUID, Boolean> UNDER = new HashMap<>();
	private static final Map<UUID, Boolean> SLEEPING = new HashMap<>();
	private static final Map<UUID, Long> LAST_ORE = new HashMap<>();

	public static void init() {
		ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
			if (entity instanceof ServerPlayer p) {
				ClaudeBrain.event(p,
						p.getName().getString() + " just died ("
								+ source.getLocalizedDeathMessage(p).getString() + ")", 3);
			} else if (source.getEntity() instanceof ServerPlayer killer) {
				String mob = entity.getType().getDescription().getString();
				ClaudeBrain.event(killer, killer.getName().getString() + " killed a " + mob,
						entity instanceof Monster ? 2 : 1);
			}
		});

		PlayerBlockBreakEvents.AFTER.register((level, player, pos, state, blockEntity) -> {
			if (!(player instanceof ServerPlayer p)) return;
			String found = ore(state);
			if (found == null) return;
			// throttle — a vein shouldn't trigger a line per block
			long now = System.currentTimeMillis();
			// The default of 0 lets a player's first ore through, because now minus 0 is far above
			// 60000.
			long last = LAST_ORE.getOrDefault(p.getUUID(), 0L);
			if (now - last < 60_000) return;
			LAST_ORE.put(p.getUUID(), now);
			// Only "diamonds" and "ancient debris" contain these words and score 3, while emerald,
			// gold and iron score 1.
			ClaudeBrain.event(p, p.getName().getString() + " just mined " + found,
					found.contains("diamond") || found.contains("debris") ? 3 : 1);
		});

		ServerTickEvents.END_SERVER_TICK.register(GameEvents::tick);
	}

	/**
	 * The tag checks also cover deepslate gold and iron variants, and null tells the break handler
	 * to ignore the block.
	 */
	private static String ore(BlockState s) {
		if (s.is(Blocks.DIAMOND_ORE) || s.is(Blocks.DEEPSLATE_DIAMOND_ORE)) return "diamonds";
		if (s.is(Blocks.ANCIENT_DEBRIS)) return "ancient debris";
		if (s.is(Blocks.EMERALD_ORE) || s.is(Blocks.DEEPSLATE_EMERALD_ORE)) return "an emerald";
		if (s.is(BlockTags.GOLD_ORES)) return "gold";
		if (s.is(BlockTags.IRON_ORES)) return "iron";
		return null;
	}

	private static void tick(MinecraftServer server) {
		// At the normal 20 ticks per second, 40 ticks is 2 seconds.
		if (server.getTickCount() % 40 != 0) return; // every 2s
		if (StoryDirector.state() == null) return;

		for (ServerPlayer p : server.getPlayerList().getPlayers()) {
			UUID id = p.getUUID();
			String name = p.getName().getString();

			// low health (edge-triggered per dip to 6 health or less)
			boolean low = p.isAlive() && p.getHealth() <= 6f;
			if (low && !LOW.getOrDefault(id, false))
				ClaudeBrain.event(p, name + " is about to die, only "
						+ (int) p.getHealth() + " health left", 3);
			// Storing false once health is back above 6 rearms the report for the next dip.
			LOW.put(id, low);

			// deep underground (y < 45 and no sky access)
			boolean under = p.getBlockY() < 45 && !p.level().canSeeSky(p.blockPosition());
			if (under && !UNDER.getOrDefault(id, false))
				ClaudeBrain.event(p, name + " went down into the dark, underground", 2);
			UNDER.put(id, under);

			// sleeping
			boolean sleeping = p.isSleeping();
			if (sleeping && !SLEEPING.getOrDefault(id, false))
				ClaudeBrain.event(p, name + " lay down in bed to sleep", 2);
			SLEEPING.put(id, sleeping);
		}
	}
}
