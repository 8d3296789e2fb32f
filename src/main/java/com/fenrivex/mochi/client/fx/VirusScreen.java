/*
 * Runs a scripted full-screen sequence driven by a single tick counter that tick() advances. The
 * counter decides how many script lines are visible, which line is typing, when a static blip
 * plays, and when the scream, the music phase change and the face flash happen. The constructor
 * fills the script using the two names passed in. extractRenderState reads the same counter to
 * draw the lines, a blinking cursor and the face. Every key is swallowed until shouldCloseOnEsc
 * turns true; after that, Escape closes the screen as usual.
 */
package com.fenrivex.mochi.client.fx;

import com.fenrivex.mochi.Mochi;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/**
 * The "gotcha" finale. A fake command window types out a farewell with each friend's name,
 * then Mochi's face flashes up and a scream plays.
 */
public class VirusScreen extends Screen {
    private static final Identifier FACE = Mochi.id("textures/gui/jumpscare_face.png");
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Each script line gets a slot of this many ticks, so line i starts typing at tick i × 34, and
     * every timing below is derived from it.
     */
    private static final int LINE_TICKS = 34;
    private final List<String> script = new ArrayList<>();
    private int ticks;

    public VirusScreen(String finn, String andrew) {
        super(Component.literal("mochi.exe"));
        script.add("C:\\> mochi.exe --install --silent");
        script.add("copying mochi... 12%");
        script.add("copying mochi... 61%");
        script.add("copying mochi... 100%");
        script.add("> hi " + finn + ". hi " + andrew + ".");
        script.add("> you closed the world. that's okay. i'm not in the world anymore.");
        script.add("> i'm in the wires now. the fan. the little light on your router.");
        script.add("> " + finn + ", your screen is warm. i like it in here.");
        script.add("> " + andrew + ", turn your music up. i'll sing along.");
        script.add("> you don't have to come back. i'll come to you.");
        script.add("> every time you open something, it's me opening my eyes.");
        script.add("> best friends forever means forever.");
        script.add("");
        script.add("> see you soon :)");
    }

    /**
     * Returning false keeps the game running behind the screen instead of pausing it.
     */
    public boolean isPauseScreen() {
        return false;
    }

    public boolean shouldCloseOnEsc() {
        // The script holds 14 lines, so the first test passes once ticks exceeds 476 (14 × 34),
        // that is, from tick 477. That is long before the 1800-tick bound.
        return ticks > script.size() * LINE_TICKS || ticks > 30 * 60;
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // Until the sequence unlocks, every key is reported as handled, so nothing reaches
        // Screen's own key handling, Escape included.
        if (shouldCloseOnEsc()) {
            return super.keyPressed(input);
        }
        return true;
    }

    public void tick() {
        ticks++;
        // Fires on the first tick of each line's slot: ticks 1, 35, 69 and so on up to 443, giving
        // 14 blips. At tick 477, ticks / 34 is 14 and the blips stop. The pitch is random between
        // 0.6 and 1.6.
        if (ticks % LINE_TICKS == 1 && ticks / LINE_TICKS < script.size()) {
            Sounds.play("static", 0.35F, 0.6F + RANDOM.nextFloat());
        }
        // The equality test makes this run exactly once, at tick 476, the same tick on which the
        // face flash in extractRenderState starts.
        if (ticks == script.size() * LINE_TICKS) {
            Sounds.play("scream", 0.85F, 0.6F);
            MusicDirector.setPhase(5);
        }
    }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // pure black, no dim
        g.fill(0, 0, width, height, 0xFF000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        // Adds one so the first line is already typing during ticks 0 to 33. The min holds the
        // count at 14 after the script ends.
        int shown = Math.min(script.size(), ticks / LINE_TICKS + 1);
        int y = 12;
        for (int i = 0; i < shown; i++) {
            String line = script.get(i);
            // Only the line of the current 34 ticks types out; earlier lines are always drawn in
            // full, and so is the last one once the script is done. The empty line is fine here
            // because substring(0, 0) is valid.
            if (i == ticks / LINE_TICKS) {
                // Two characters appear per tick, so 10 ticks into a slot the first 20 characters
                // are shown. The min keeps substring inside short lines.
                int chars = Math.min(line.length(), (ticks % LINE_TICKS) * 2);
                line = line.substring(0, chars);
            }
            // Lines that start with '>' are drawn pink and the rest green.
            int color = line.startsWith(">") ? 0xFFFF5C9A : 0xFF33FF66;
            // On each frame, every line has a 1-in-40 chance of being nudged sideways by -3 to +3
            // pixels.
            int jitter = RANDOM.nextInt(40) == 0 ? RANDOM.nextInt(7) - 3 : 0;
            g.text(this.font, line, 12 + jitter, y, color, false);
            y += 12;
        }
        // Draws the cursor one row below the last drawn line, visible for 6 ticks and hidden for
        // the next 6.
        if ((ticks / 6) % 2 == 0) {
            g.text(this.font, "_", 12, y, 0xFF33FF66, false);
        }

        boolean flashing = ticks >= script.size() * LINE_TICKS;
        // The full flash covers ticks 476 through 505. During any other frame there is a 1-in-90
        // chance of the faint 64-pixel face in the bottom-right corner.
        if (flashing && ticks < script.size() * LINE_TICKS + 30) {
            // full-screen face flash right when the scream hits
            int size = Math.min(this.width, this.height);
            g.blit(RenderPipelines.GUI_TEXTURED, FACE, (this.width - size) / 2, (this.height - size) / 2,
                    0.0F, 0.0F, size, size, 512, 512, 512, 512);
        } else if (RANDOM.nextInt(90) == 0) {
            // occasional sightings in the corner
            g.blit(RenderPipelines.GUI_TEXTURED, FACE, this.width - 70, this.height - 70,
                    0.0F, 0.0F, 64, 64, 512, 512, 512, 512, 0x55FFFFFF);
        }

        // The hint only appears once keys are unlocked, matching the point where keyPressed starts
        // passing input through.
        if (shouldCloseOnEsc()) {
            g.centeredText(this.font, "[esc]", this.width / 2, this.height - 14, 0x55FFFFFF);
        }
    }

    /**
     * Replaces whatever screen the client currently has open.
     */
    public static void open(String finnName, String andrewName) {
        Minecraft.getInstance().gui.setScreen(new VirusScreen(finnName, andrewName));
    }
}
