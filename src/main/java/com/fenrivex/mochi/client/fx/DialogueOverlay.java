/*
 * Shows one speech line at a time in a box above the hotbar. show() replaces the current line and
 * resets the reveal. tick() advances a fractional count of revealed characters and, once the line
 * is fully shown, counts down a hold timer. draw() renders only the revealed prefix. An empty text
 * marks the box as hidden, which stops both tick() and draw(). Whispers type at half speed, skip
 * the typing pops and use a muted colour.
 */
package com.fenrivex.mochi.client.fx;

import com.fenrivex.mochi.Mochi;
import com.fenrivex.mochi.config.MochiConfig;
import com.fenrivex.mochi.entity.Expression;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.RandomSource;

/**
 * Over-hotbar speech box: expression face, typewriter text, glitching on corrupt expressions.
 */
public final class DialogueOverlay {
	private static final RandomSource RANDOM = RandomSource.create();
	private static final String GLITCH_CHARS = "#%&@$?!*";

	private static String text = "";
	private static Expression face = Expression.HAPPY;
	private static boolean whisper;
	/**
	 * Revealed character count, kept as a float so speeds below one character per tick work: a
	 * whisper at 0.7 per tick shows 7 characters after 10 ticks.
	 */
	private static float shown;
	/**
	 * Ticks the finished line stays on screen; it only starts counting once every character is
	 * revealed.
	 */
	private static int hold;

	private DialogueOverlay() {
	}

	public static void show(String line, int expression, boolean isWhisper) {
		text = line;
		face = Expression.byId(expression);
		whisper = isWhisper;
		shown = 0f;
		// The hold scales with length: a 20-character line stays 60 + 20 * 2 = 100 ticks after its
		// reveal completes.
		hold = 60 + line.length() * 2;
		if (isWhisper) Sounds.play("whisper", 0.3f, 1.0f);
	}

	public static void tick() {
		if (text.isEmpty()) return;
		int before = (int) shown;
		// Clamped to the text length, so a 14-character line finishes in 10 ticks at normal speed
		// and 20 ticks as a whisper.
		shown = Math.min(text.length(), shown + (whisper ? 0.7f : 1.4f));
		// A pop plays only on ticks where the whole-character count grows from a multiple of 4 and
		// that character isn't a space. Whispers never pop. The Math.min keeps charAt in range.
		if (MochiConfig.get().typingSounds && (int) shown > before && !whisper && before % 4 == 0
				&& text.charAt(Math.min(before, text.length() - 1)) != ' ') {
			Sounds.play("pop", 0.06f, 1.3f + RANDOM.nextFloat() * 0.4f);
		}
		if (shown >= text.length()) {
			// Emptying the text hides the box and makes tick() return early until the next show().
			if (--hold <= 0) text = "";
		}
	}

	private static boolean corrupt() {
		// These three expressions switch on the red border, the face and text jitter, the
		// character scramble and the red text colour.
		return face == Expression.GLITCH || face == Expression.ANGRY || face == Expression.WIDE_SMILE;
	}

	public static void draw(GuiGraphicsExtractor g, DeltaTracker delta) {
		if (text.isEmpty() || ScareOverlay.active() || !MochiConfig.get().showSpeechBox) return;
		Font font = Minecraft.getInstance().font;
		int w = g.guiWidth();
		int h = g.guiHeight();
		// The box is at most 280 wide, with a 10-pixel margin per side on narrow screens. The 54
		// pixels left of the text area hold the face.
		int boxW = Math.min(280, w - 20);
		int x = (w - boxW) / 2;
		int y = h - 104;

		int border = corrupt() ? 0xFFAA0022 : 0xFFFF8FC7; // dark red border when corrupt, pink otherwise
		// The border fill is one pixel larger on every side than the 46-high panel drawn over it,
		// leaving a 1-pixel frame.
		g.fill(x - 1, y - 1, x + boxW + 1, y + 47, border);
		g.fill(x, y, x + boxW, y + 46, 0xE0140A12);

		// face (subtle per-frame jitter when corrupted)
		Identifier tex = Mochi.id("textures/entity/mochi/" + face.textureName() + ".png");
		int fx = x + 4 + (corrupt() ? RANDOM.nextInt(3) - 1 : 0);
		g.blit(RenderPipelines.GUI_TEXTURED, tex, fx, y + 4, 0, 0, 38, 38, 128, 128, 128, 128);

		// Scrambling runs on every draw, so the glitch characters change from frame to frame
		// without touching the stored text.
		String visible = text.substring(0, (int) shown);
		if (corrupt()) visible = scramble(visible);

		// Wrapped lines beyond the fourth are not drawn, so very long lines are cut off visually.
		List<FormattedCharSequence> lines = font.split(Component.literal(visible), boxW - 54);
		// The whisper colour takes precedence over the corrupt colour.
		int color = whisper ? 0xFFB9A3B0 : corrupt() ? 0xFFFF4D6D : 0xFFFFFFFF;
		for (int i = 0; i < Math.min(4, lines.size()); i++) {
			int jitter = corrupt() ? RANDOM.nextInt(3) - 1 : 0;
			g.text(font, lines.get(i), x + 48 + jitter, y + 6 + i * 10 + jitter, color, true);
		}
		g.text(font, whisper ? "mochi (whispering)" : "mochi", x + 48, y + 47 - 9, 0x99FF8FC7, false);
	}

	private static String scramble(String in) {
		// Three frames in four pass through unchanged. Otherwise up to two random positions,
		// possibly the same one, get a glitch character; the length check makes an empty prefix
		// safe.
		if (RANDOM.nextInt(4) != 0) return in;
		StringBuilder b = new StringBuilder(in);
		for (int i = 0; i < 2 && b.length() > 0; i++) {
			b.setCharAt(RANDOM.nextInt(b.length()), GLITCH_CHARS.charAt(RANDOM.nextInt(GLITCH_CHARS.length())));
		}
		return b.toString();
	}
}
