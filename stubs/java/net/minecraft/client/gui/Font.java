// Stand-in for Minecraft's Font: measures and wraps text in an 8 px Java2D monospaced face.
package net.minecraft.client.gui;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Wrapping reads the text through getString, so every line it gives is plain, while Minecraft's
 * split keeps each part's style, and widths come from AWT font metrics rather than the game's
 * glyphs.
 */
public class Font {
    final java.awt.Font face = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8);
    private final FontMetrics metrics;

    public Font() {
        java.awt.Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        metrics = g.getFontMetrics(face);
        g.dispose();
    }

    public int width(String text) {
        return metrics.stringWidth(text);
    }

    /** Wraps the text to maxWidth: at spaces where it can, inside a word that is wider than a line. */
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (String paragraph : text.getString().split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                String joined = line.length() == 0 ? word : line + " " + word;
                if (width(joined) <= maxWidth) {
                    line.setLength(0);
                    line.append(joined);
                    continue;
                }
                if (line.length() > 0) add(out, line.toString());
                line.setLength(0);
                for (char c : word.toCharArray()) {
                    if (line.length() > 0 && width(line.toString() + c) > maxWidth) {
                        add(out, line.toString());
                        line.setLength(0);
                    }
                    line.append(c);
                }
            }
            add(out, line.toString());
        }
        return out;
    }

    private static void add(List<FormattedCharSequence> out, String line) {
        out.add(() -> line);
    }
}
