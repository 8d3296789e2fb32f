package com.fenrivex.mochi.brain;

import com.fenrivex.mochi.entity.Expression;
import com.fenrivex.mochi.entity.Form;
import com.fenrivex.mochi.entity.MochiEntity;
import com.fenrivex.mochi.entity.ParcelPeteEntity;
import com.fenrivex.mochi.story.StoryDirector;
import com.fenrivex.mochi.story.StoryState;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * When you *tell* Mochi to do something instead of clicking at it — parsed from
 * your words ("mine this", "kill it", "stay") and carried out in the world.
 * Mine actually breaks the block the player is looking at (the cute form digs
 * it); attack actually kills the creature/animal they're looking at, instantly.
 *
 * Parsing only reacts to an imperative verb followed by a deictic
 * ("this"/"that"/"it") or an explicit creature word.
 */
public final class MochiActions {

	private MochiActions() {}

	// "mine" / "break" + a deictic reference — the player pointing, not asking
	private static final Pattern MINE = Pattern.compile(
			"(?i)\\b(mine|mind|mined|break|dig|destroy|remove|get rid of)\\b"
					+ ".{0,30}\\b(this|that|the|it|block|one|thing|here)\\b");

	// "attack/kill/hit" + deictic or a mob word
	private static final Pattern ATTACK = Pattern.compile(
			"(?i)\\b(kill|attack|murder|hit|fight|slay)\\b"
					+ ".{0,25}\\b(this|that|it|the|him|her|cow|pig|sheep|chicken|zombie|"
					+ "skeleton|creeper|spider|mob|thing|guy)\\b");

	private static final Pattern STAY = Pattern.compile(
			"(?i)\\b(stay( here| there)?|wait (here|there)|stop following|don'?t move|sit)\\b");
	private static final Pattern FOLLOW = Pattern.compile(
			"(?i)\\b(follow me|come with me|let'?s go|keep up)\\b");
	private static final Pattern COME = Pattern.compile(
			"(?i)\\b(come (here|back|over)|over here|get over here)\\b");

	// Items Mochi may hand over via "give". Restricted to a safe table so Mochi
	// can only hand over harmless items.
	public static final Map<String, Item> GIFTS = new LinkedHashMap<>();
	static {
		GIFTS.put("bread", Items.BREAD);
		GIFTS.put("cooked_beef", Items.COOKED_BEEF);
		GIFTS.put("steak", Items.COOKED_BEEF);
		GIFTS.put("apple", Items.APPLE);
		GIFTS.put("torch", Items.TORCH);
		GIFTS.put("torches", Items.TORCH);
		GIFTS.put("oak_log", Items.OAK_LOG);
		GIFTS.put("wood", Items.OAK_LOG);
		GIFTS.put("cobblestone", Items.COBBLESTONE);
		GIFTS.put("coal", Items.COAL);
		GIFTS.put("iron_ingot", Items.IRON_INGOT);
		GIFTS.put("iron", Items.IRON_INGOT);
		GIFTS.put("stone_pickaxe", Items.STONE_PICKAXE);
		GIFTS.put("stone_sword", Items.STONE_SWORD);
		GIFTS.put("arrow", Items.ARROW);
		GIFTS.put("crafting_table", Items.CRAFTING_TABLE);
		GIFTS.put("water_bucket", Items.WATER_BUCKET);
		GIFTS.put("poppy", Items.POPPY);
	}

	/**
	 * Act on what the player just said, if it's an order. Returns the light
	 * context line fed into the next reply ("you are mining the oak log…"), or
	 * null if nothing actionable was said — most conversation stays pure chat.
	 */
	public static String fromSpeech(ServerPlayer speaker, String text) {
		// Any sentence containing "get rid of" skips the attack path and is left to the mine
		// pattern. If run returns null here, the sentence still goes on to the checks below.
		if (ATTACK.matcher(text).find() && !text.toLowerCase(Locale.ROOT).contains("get rid of")) {
			// attack verbs beat mine verbs in one sentence
			String done = run("attack", null, speaker);
			if (done != null) return done;
		}
		if (MINE.matcher(text).find()
				&& !text.toLowerCase(Locale.ROOT).contains("mind you")) {
			return run("mine", null, speaker);
		}
		// First match wins, in this order: attack, mine, stay, follow, come.
		if (STAY.matcher(text).find()) return run("stay", null, speaker);
		if (FOLLOW.matcher(text).find()) return run("follow", null, speaker);
		if (COME.matcher(text).find()) return run("come", null, speaker);
		return null;
	}

	/**
	 * The living thing the player is actually looking at: within ~24 blocks and
	 * inside a generous aim cone. Null if nothing alive is in view — Mochi then
	 * admits it rather than guessing.
	 */
	private static LivingEntity lookedAt(ServerPlayer p) {
		var eye = p.getEyePosition();
		var look = p.getLookAngle();
		LivingEntity best = null;
		// Scores start at -1. An entity right behind the player at 3 blocks scores about -2.1 (dot
		// -1), so it is never picked even inside arm's reach.
		double bestScore = -1;
		for (LivingEntity e : p.level().getEntitiesOfClass(LivingEntity.class,
				p.getBoundingBox().inflate(24), other -> other != p && other.isAlive()
						&& !(other instanceof Player) && !(other instanceof MochiEntity)
						&& !(other instanceof ParcelPeteEntity))) {
			// Aims at the middle of the entity's bounding box, not at its feet.
			var to = e.position().add(0, e.getBbHeight() / 2, 0).subtract(eye);
			double dist = to.length();
			double dot = look.dot(to.normalize());
			if (dot < 0.88 && dist > 5) continue; // ~28° cone beyond arm's reach
			double score = dot * 2 - dist / 24; // prefer centered, then closer
			if (score > bestScore) { bestScore = score; best = e; }
		}
		return best;
	}

	/**
	 * Dispatches an order by name, case-insensitively. It returns a context line, or null when
	 * nothing happened or there is nothing to say. It also returns null for a missing story state
	 * or player. Only give, face, scare and remember read arg.
	 */
	public static String run(String name, String arg, ServerPlayer p) {
		StoryState state = StoryDirector.state();
		if (state == null || p == null) return null;
		MochiEntity mochi = StoryDirector.mochi();
		ServerLevel level = p.level();
		String who = p.getName().getString();

		return switch (name.toLowerCase(Locale.ROOT)) {
			case "mine" -> {
				// Reach is 64 blocks, and fluids are passed through rather than hit.
				HitResult hit = p.pick(64, 1f, false);
				if (!(hit instanceof BlockHitResult bh) || hit.getType() != HitResult.Type.BLOCK)
					yield "(" + who + " asked you to mine something but wasn't looking at any block)";
				BlockPos pos = bh.getBlockPos();
				BlockState s = level.getBlockState(pos);
				// A negative destroy speed marks an unbreakable block.
				if (s.isAir() || s.getDestroySpeed(level, pos) < 0)
					yield "(" + who + " pointed at something you can't break)";
				String block = s.getBlock().getName().getString();
				// Only the cute form, in the player's level, digs the block. Anything else breaks
				// it at once, with drops, credited to the player.
				if (mochi != null && mochi.level() == level
						&& mochi.getForm() == Form.CUTE) {
					// don't re-order the same block turn after turn
					if (pos.equals(mochi.mineTarget())) yield null;
					mochi.orderMine(pos); // Mochi digs it
				} else {
					level.destroyBlock(pos, true, p); // otherwise the block just breaks, instantly
					level.playSound(null, pos, SoundEvents.SLIME_SQUISH_SMALL,
							SoundSource.NEUTRAL, 0.6f, 1.6f);
				}
				yield "(you are mining the " + block + " " + who + " is pointing at, right now)";
			}
			case "attack", "kill" -> {
				LivingEntity target = lookedAt(p);
				if (target == null)
					yield "(" + who + " asked you to kill something but nothing alive is near where they're looking)";
				String what = target.getType().getDescription().getString();
				if (mochi != null && mochi.level() == level) {
					// snap right next to the target, on the side Mochi comes from
					Vec3 side = target.position().add(
							target.position().subtract(mochi.position()).normalize().scale(-1.1));
					mochi.snapTo(side.x, target.getY(), side.z, mochi.getYRot(), 0);
					mochi.getLookControl().setLookAt(target, 90f, 90f);
					mochi.setExpression(state.act >= 2
							? Expression.WIDE_SMILE
							: Expression.ANGRY, 60);
				}
				level.playSound(null, target.blockPosition(), SoundEvents.SLIME_ATTACK,
						SoundSource.HOSTILE, 1f, 1.3f);
				// Damage is credited to Mochi whenever it exists, even in another level, and to
				// the player only when there is no Mochi.
				target.hurtServer(level, mochi != null
						? level.damageSources().mobAttack(mochi)
						: level.damageSources().playerAttack(p), 1000f); // dead is dead
				yield "(you just killed the " + what + " " + who + " pointed at. it died instantly)";
			}
			case "stay" -> {
				if (mochi == null) yield null;
				mochi.setStaying(true);
				yield "(you stopped and are staying put, because " + who + " told you to)";
			}
			case "follow" -> {
				if (mochi == null) yield null;
				mochi.setStaying(false);
				yield "(you are following " + who + " again)";
			}
			case "come" -> {
				if (mochi == null) yield null;
				mochi.setStaying(false);
				// 400 is 20 blocks squared. Beyond that Mochi teleports behind the player, and
				// closer it walks. The horizontal-only offset shrinks when the player looks down:
				// 2 blocks looking level, 1 block at 60° down.
				if (mochi.level() == level && mochi.distanceToSqr(p) > 400) {
					Vec3 behind = p.position().subtract(p.getLookAngle().multiply(2, 0, 2));
					mochi.snapTo(behind.x, p.getY(), behind.z, p.getYRot(), 0);
				} else {
					mochi.getNavigation().moveTo(p, 1.4);
				}
				yield "(you came to " + who + ")";
			}
			case "give" -> {
				// The 20 s cooldown is checked before parsing, but it is only stamped when an item
				// is actually dropped.
				if (StoryDirector.now() - state.lastGiveMs < 20_000 || arg == null) yield null;
				// "bread:3" and "bread 3" both split to [bread, 3]. A missing or unparsable count
				// stays 1.
				String[] sp = arg.toLowerCase(Locale.ROOT).strip().split("[: ]+");
				Item item = GIFTS.get(sp[0]);
				if (item == null) yield null; // not in Mochi's kit
				int count = 1;
				try { if (sp.length > 1) count = Integer.parseInt(sp[1]); } catch (NumberFormatException ignored) {}
				// Clamped to 1..16, or to exactly 1 for unstackable items. "torch 64" gives 16,
				// "bread -2" gives 1, and "water_bucket 3" gives 1.
				count = Math.max(1, Math.min(item.getDefaultMaxStackSize() == 1 ? 1 : 16, count));
				state.lastGiveMs = StoryDirector.now();
				Vec3 at = mochi != null && mochi.level() == level
						? mochi.position().add(0, 0.6, 0)
						: p.position().add(0, 1, 0);
				var drop = new ItemEntity(
						level, at.x, at.y, at.z, new ItemStack(item, count));
				drop.setDefaultPickUpDelay();
				level.addFreshEntity(drop);
				level.playSound(null, BlockPos.containing(at), SoundEvents.ITEM_PICKUP,
						SoundSource.NEUTRAL, 0.7f, 1.4f);
				yield "(you dropped " + count + " " + sp[0] + " for " + who + ")";
			}
			case "face" -> {
				// [face:x] — hold an expression for a while
				if (mochi != null && arg != null) {
					mochi.setExpression(Expression.byName(
							arg.strip(), Expression.HAPPY), 80);
				}
				yield null; // pure face control, no context line
			}
			case "tilt" -> {
				if (mochi != null) mochi.triggerAnim("action", "head_tilt");
				yield null;
			}
			case "lights_out" -> {
				if (state.act < 2) yield null; // late-game only
				int removed = 0;
				// The scan covers a 25×11×25 box, 4 below to 6 above the feet, and stops after 8
				// lights. The scan order decides which 8 go out, and removeBlock drops nothing.
				for (BlockPos bp : BlockPos.betweenClosed(p.blockPosition().offset(-12, -4, -12),
						p.blockPosition().offset(12, 6, 12))) {
					var bs = level.getBlockState(bp);
					if (bs.is(Blocks.TORCH)
							|| bs.is(Blocks.WALL_TORCH)
							|| bs.is(Blocks.LANTERN)) {
						level.removeBlock(bp, false);
						if (++removed >= 8) break;
					}
				}
				if (removed > 0) level.playSound(null, p.blockPosition(),
						SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.6f, 0.5f);
				// description only when something went out
				yield removed > 0 ? "(you put out " + removed + " lights around " + who + ")" : null;
			}
			case "behind" -> {
				if (state.act < 2 || mochi == null || mochi.level() != level) yield null;
				// Same horizontal-only offset as come, 1.6 blocks behind the player, facing the
				// same way, so she stares at the player's back.
				Vec3 behind = p.position().subtract(p.getLookAngle().multiply(1.6, 0, 1.6));
				mochi.snapTo(behind.x, p.getY(), behind.z, p.getYRot(), 0);
				mochi.setExpression(Expression.STARE, 100);
				yield "(you are now standing right behind " + who + ")";
			}
			case "scare" -> {
				// Act 3 or later, with at most one scare per 90 s. The time is stamped before the
				// call, so the cooldown starts even if the scare fails. A blank arg means "face".
				if (state.act < 3 || StoryDirector.now() - state.lastJumpscareMs < 90_000) yield null;
				state.lastJumpscareMs = StoryDirector.now();
				StoryDirector.jumpscare(p, arg == null || arg.isBlank() ? "face" : arg.strip());
				yield "(you jumpscared " + who + ")";
			}
			case "remember" -> {
				if (arg == null || arg.isBlank()) yield null;
				String note = arg.strip();
				// Notes are capped at 160 characters. The duplicate check runs on the stripped,
				// truncated text. Only the newest 60 are kept, and it saves even when nothing
				// changed.
				if (note.length() > 160) note = note.substring(0, 160);
				if (!state.notes.contains(note)) {
					state.notes.add(note);
				}
				while (state.notes.size() > 60) state.notes.remove(0);
				state.save();
				yield null; // saved silently, no context line
			}
			default -> null;
		};
	}
}
