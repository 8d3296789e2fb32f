/*
 * Plays a timed full-screen scare and its aftermath. trigger() sets the kind and length and starts
 * the layered sounds. tick() counts down the remaining ticks, sets the camera-shake strength and
 * runs a red afterglow once the scare ends. draw() picks what to render from the elapsed time:
 * black with a faint buzz for the first 3 ticks, a 4-tick lunge, a vibrating hold, an upward exit
 * over the last 4 ticks and a white static burst in the final 2. The "static" kind skips all of
 * this and shows plain static.
 */
package com.fenrivex.mochi.client.fx;

import com.fenrivex.mochi.Mochi;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/**
 * Full-screen timed scare: a 3-tick blackout, then a face or a whole figure
 * lunging toward the camera over static, with camera shake, double vision, a
 * strobe flash, scanlines and letterbox bars.
 */
public final class ScareOverlay {
	private static final Identifier FACE = Mochi.id("textures/gui/jumpscare_face.png");
	private static final Identifier WALKER = Mochi.id("textures/gui/jumpscare_walker.png");
	private static final Identifier STATIC = Mochi.id("textures/gui/static.png");
	private static final RandomSource RANDOM = RandomSource.create();
	/**
	 * Side length in pixels of the face and walker textures, used for full-image and slice UV
	 * math.
	 */
	private static final int TEX = 512;

	private static final int BLACKOUT_TICKS = 3;
	private static final int LUNGE_TICKS = 4;
	private static final int EXIT_TICKS = 4;
	private static final float SHAKE_DEG = 7.0F;
	private static final float SHAKE_FADE = 0.82F;

	private static String kind = "";
	private static int total;
	private static int left;
	private static int afterglow;
	private static float shakeAmp;
	private static float lastYaw;
	private static float lastPitch;

	private ScareOverlay() {
	}

	public static void trigger(String what, int durationTicks, float volume) {
		kind = what;
		// Durations are floored at 17 ticks, so a request for 10 still runs 17.
		total = Math.max(17, durationTicks);
		left = total;
		// Afterglow lasts 14 ticks after the scare; its alpha starts at 14 * 12 = 168 and fades by
		// 12 per tick.
		afterglow = 14;
		shakeAmp = 0;

		// door and bed get a lower stinger plus a heartbeat capped at full volume, and static
		// plays alone. Every other kind stacks three scream layers, two stingers and static, with
		// transform dropping the whole scream stack to pitch 0.7.
		switch (what) {
			case "door", "bed" -> {
				Sounds.play("jumpscare_sting", volume, 0.8f);
				Sounds.play("heartbeat", Math.min(1.0f, volume + 0.1f), 1.0f);
			}
			case "static" -> {
				Sounds.play("static", volume, 1.0f);
			}
			default -> {
				float pitch = what.equals("transform") ? 0.7f : 1.0f;
				Sounds.play("scream", volume, pitch);
				Sounds.play("scream", volume, pitch * 1.02f); // off-pitch layer
				Sounds.play("scream", volume, pitch * 0.5f); // sub-octave body
				Sounds.play("jumpscare_sting", volume, 1.0f);
				Sounds.play("jumpscare_sting", volume, 0.9f); // layered stinger
				Sounds.play("static", volume, 1.0f);
			}
		}
	}

	public static boolean active() {
		return left > 0;
	}

	/** Camera-shake intensity in degrees. */
	public static float shake() {
		return shakeAmp;
	}

	public static void tick() {
		// Elapsed is read before the decrement, so the first tick after trigger() sees 0 and still
		// counts as blackout.
		int elapsed = total - left;
		if (left > 0) {
			left--;
			boolean hit = elapsed >= BLACKOUT_TICKS;
			// During the blackout the shake is a fixed 1 degree; after it, 7 degrees, or 3.5 for
			// door and bed.
			shakeAmp = hit ? SHAKE_DEG * (kind.equals("door") || kind.equals("bed") ? 0.5F : 1.0F) : 1.0F;
		} else {
			if (afterglow > 0) afterglow--;
			// The decay is geometric: from 7 degrees, 7 * 0.82^25 drops below 0.05 after 25 ticks,
			// and the value is then zeroed.
			shakeAmp *= SHAKE_FADE;
			if (shakeAmp < 0.05F) shakeAmp = 0.0F;
		}
		// This runs on every tick, even with no shake, so the previous tick's jolt is always taken
		// back.
		shakeCamera();
	}

	/** React, don't fight the player's aim: un-apply our previous tick's jolt and
	 *  add a small fresh one, so a sustained drag can't compound. */
	private static void shakeCamera() {
		LocalPlayer p = Minecraft.getInstance().player;
		if (p == null) return;
		if (lastYaw != 0 || lastPitch != 0) { // undo last frame's jolt first
			p.setYRot(p.getYRot() - lastYaw);
			p.setXRot(p.getXRot() - lastPitch);
			lastYaw = 0;
			lastPitch = 0;
		}
		if (shakeAmp <= 0) return;
		lastYaw = (RANDOM.nextFloat() * 2 - 1) * shakeAmp;
		lastPitch = (RANDOM.nextFloat() * 2 - 1) * shakeAmp * 0.6F;
		float pitch = p.getXRot() + lastPitch;
		// If the pitch jolt would push past ±90 degrees, it is dropped for this tick while the yaw
		// jolt still applies. That way the later undo subtracts exactly what was added.
		if (pitch > 90 || pitch < -90) lastPitch = 0;
		p.setYRot(p.getYRot() + lastYaw);
		p.setXRot(p.getXRot() + lastPitch);
	}

	public static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
		int w = g.guiWidth();
		int h = g.guiHeight();

		if (left <= 0) {
			// The afterglow count goes into the alpha byte, so the red wash fades linearly to
			// nothing.
			if (afterglow > 0) g.fill(0, 0, w, h, (afterglow * 12) << 24 | 0x550000);
			return;
		}

		// The partial tick is added so the lunge and exit move smoothly between ticks.
		float t = (total - left) + delta.getGameTimeDeltaPartialTick(false);
		int elapsed = (int) t;

		g.fill(0, 0, w, h, 0xFF000000); // full blackout opening
		if (kind.equals("static")) {
			drawStatic(g, w, h, 0xFFFFFFFF);
			return;
		}
		if (elapsed < BLACKOUT_TICKS) {
			// The blackout is pure black except for one faint static frame at elapsed tick 1.
			if (elapsed == 1) drawStatic(g, w, h, 0x66FFFFFF); // brief dread buzz
			return;
		}
		if (left <= 2) { drawStatic(g, w, h, 0xFFFFFFFF); return; } // exit burst

		drawStatic(g, w, h, 0x40FFFFFF);

		boolean walker = kind.equals("transform") || kind.equals("grab"); // a whole figure, not a head
		boolean small = kind.equals("door") || kind.equals("bed");
		Identifier tex = walker ? WALKER : FACE;

		// Lunge-in: ease from far away to full frame, then a rabid close vibrate
		float lt = Math.min(1.0f, (t - BLACKOUT_TICKS) / (float) LUNGE_TICKS);
		// Cubic ease-out: halfway through the lunge, lt = 0.5 gives ease = 1 - 0.125 = 0.875, so
		// most of the growth happens early.
		float ease = 1.0f - (1.0f - lt) * (1.0f - lt) * (1.0f - lt);
		float base = small ? 0.45f : 1.35f;
		// Normal kinds grow from 0.08 to 1.35 of the smaller screen side, so at ease 0.875 the
		// scale is 0.08 + 1.27 * 0.875 ≈ 1.19. door and bed grow only from 0.15 to 0.45.
		float scale = small ? 0.15f + (base - 0.15f) * ease : 0.08f + (base - 0.08f) * ease;
		if (lt >= 1.0f) {
			// After landing, a slow sine adds ±4%, and a 15% chance per frame adds an extra 8%
			// pop.
			scale *= 1.0f + 0.04f * (float) Math.sin(t * 1.7f) + (RANDOM.nextFloat() < 0.15f ? 0.08f : 0f);
		}
		// Rises from 0 to about 1 over the last 4 ticks and lifts the image by up to 1.2 screen
		// heights, so it slides off the top.
		float exiting = (left <= EXIT_TICKS) ? (EXIT_TICKS - left + delta.getGameTimeDeltaPartialTick(false)) / EXIT_TICKS : 0f;

		int size = (int) (Math.min(w, h) * scale);
		float cx = w / 2.0f + (RANDOM.nextFloat() * 2 - 1) * (lt >= 1 ? 10 : 3);
		float cy = h / 2.0f + (RANDOM.nextFloat() * 2 - 1) * (lt >= 1 ? 8 : 3) - exiting * h * 1.2f;
		// For bed, the image is pinned 10 pixels above the screen bottom, which also cancels the
		// exit slide and the jitter.
		if (kind.equals("bed")) cy = h - size / 2.0f - 10;
		float tilt = (float) Math.sin(t * 0.9f) * 0.05f + (RANDOM.nextFloat() * 2 - 1) * 0.03f;

		// Strobe flash once the lunge has landed
		boolean strobe = lt >= 1.0f && (elapsed % 7 == 0 || RANDOM.nextFloat() < 0.06f);

		// The image is drawn around the translated centre so the tilt pivots on its middle; x and
		// y are offsets from that centre.
		g.pose().pushMatrix();
		g.pose().translate(cx, cy);
		g.pose().rotate(tilt);
		int x = -size / 2;
		int y = -size / 2;

		if (strobe) {
			// The fill spans -w..w and -h..h so the white still covers the screen after the
			// translate and small tilt.
			g.fill(-w, -h, w, h, 0xFFFFFFFF);
			blit(g, tex, x, y, size, 0xFFFF0000);
		} else {
			// Double-vision split (wider after the lunge) plus a sliced scanline tear
			int split = lt >= 1.0f ? 4 + RANDOM.nextInt(6) : 2;
			// Two tinted copies shifted left and right give the double vision. The shift is 2
			// pixels during the lunge and 4 to 9 after it.
			blit(g, tex, x - split, y, size, 0x99FF0000);
			blit(g, tex, x + split, y, size, 0x9900FFFF);

			// Each of the nine slices samples its own ninth of the texture. For example, slice 4
			// starts at 4 / 9 * 512 = 227 with height 56, and after landing it may shift sideways
			// by up to size / 12.
			int slices = 9;
			int sliceH = Math.max(1, size / slices);
			for (int i = 0; i < slices; i++) {
				int off = (lt >= 1.0f && RANDOM.nextFloat() < 0.35f) ? RANDOM.nextInt(size / 6 + 1) - size / 12 : 0;
				int sy = y + i * sliceH;
				int texY = (int) ((i / (float) slices) * TEX);
				int texH = (int) (TEX / (float) slices);
				g.blit(RenderPipelines.GUI_TEXTURED, tex, x + off, sy, 0, texY, size, sliceH, TEX, texH, TEX, TEX);
			}
		}
		g.pose().popMatrix();

		// Red flicker, CRT scanlines over everything, and letterbox bars
		if ((elapsed % 3) == 0) g.fill(0, 0, w, h, 0x30FF0022);
		// One dark line every 4 pixels, starting at a random 0 to 3 offset each frame, so the
		// scanlines crawl.
		for (int sy = RANDOM.nextInt(4); sy < h; sy += 4) g.fill(0, sy, w, sy + 1, 0x22000000);
		// The letterbox bars are each 8% of the screen height, drawn last over everything else.
		int bar = (int) (h * 0.08f);
		g.fill(0, 0, w, bar, 0xAA000000);
		g.fill(0, h - bar, w, h, 0xAA000000);
	}

	/**
	 * Draws the full 512-pixel image scaled into a size-by-size square with the given tint.
	 */
	private static void blit(GuiGraphicsExtractor g, Identifier tex, int x, int y, int size, int color) {
		g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0, 0, size, size, TEX, TEX, TEX, TEX, color);
	}

	private static void drawStatic(GuiGraphicsExtractor g, int w, int h, int color) {
		// A random offset each call makes the 128-pixel tiles crawl. Starting the loops at
		// negative coordinates keeps the top and left edges covered.
		int ox = RANDOM.nextInt(128);
		int oy = RANDOM.nextInt(128);
		for (int x = -ox; x < w; x += 128) {
			for (int y = -oy; y < h; y += 128) {
				g.blit(RenderPipelines.GUI_TEXTURED, STATIC, x, y, 0, 0, 128, 128, 128, 128, color);
			}
		}
	}
}
