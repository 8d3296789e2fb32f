// Stand-in for Minecraft's GuiGraphicsExtractor: draws the GUI into a headless Java2D image of 427 by 240 GUI pixels.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;

    /** Loaded textures by id, and their tinted copies by id and colour, as the texture manager keeps them. */
    private static final Map<String, BufferedImage> TEXTURES = new HashMap<>();

    private final Graphics2D g;
    private final Pose pose;

    public GuiGraphicsExtractor(BufferedImage image) {
        g = image.createGraphics();
        g.setComposite(AlphaComposite.SrcOver);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        pose = new Pose();
    }

    public int guiWidth() {
        return WIDTH;
    }

    public int guiHeight() {
        return HEIGHT;
    }

    public Pose pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** The width by height region at u, v of a textureWidth by textureHeight texture, drawn 1:1 and tinted. */
    public void blit(RenderPipelines.Pipeline pipeline, Identifier texture, int x, int y, float u, float v,
            int width, int height, int textureWidth, int textureHeight, int color) {
        blit(pipeline, texture, x, y, u, v, width, height, width, height, textureWidth, textureHeight, color);
    }

    /** The uWidth by vHeight region at u, v, scaled into width by height. */
    public void blit(RenderPipelines.Pipeline pipeline, Identifier texture, int x, int y, float u, float v,
            int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        blit(pipeline, texture, x, y, u, v, width, height, uWidth, vHeight, textureWidth, textureHeight, 0xFFFFFFFF);
    }

    public void blit(RenderPipelines.Pipeline pipeline, Identifier texture, int x, int y, float u, float v,
            int width, int height, int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
        BufferedImage img = texture(texture, color);
        // u and v are in the caller's texture size; the image file may be larger or smaller.
        float sx = img.getWidth() / (float) textureWidth;
        float sy = img.getHeight() / (float) textureHeight;
        g.drawImage(img, x, y, x + width, y + height, Math.round(u * sx), Math.round(v * sy),
                Math.round((u + uWidth) * sx), Math.round((v + vHeight) * sy), null);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        // A colour with no alpha draws nothing.
        if ((color >>> 24) == 0) return;
        g.setFont(font.face);
        if (shadow) {
            int dark = color & 0xFF000000 | (color & 0xFCFCFC) >> 2;
            g.setColor(new Color(dark, true));
            g.drawString(text, x + 1, y + 8);
        }
        g.setColor(new Color(color, true));
        g.drawString(text, x, y + 7);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        text(font, text.text(), x, y, color, shadow);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void close() {
        g.dispose();
    }

    private static BufferedImage texture(Identifier id, int color) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        BufferedImage base = TEXTURES.computeIfAbsent(path, p -> load(id, p));
        if (color == 0xFFFFFFFF) return base;
        return TEXTURES.computeIfAbsent(path + "#" + Integer.toHexString(color), k -> {
            float[] scale = {(color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f,
                    (color >>> 24) / 255f};
            return new RescaleOp(scale, new float[4], null).filter(base, null);
        });
    }

    private static BufferedImage load(Identifier id, String path) {
        try (InputStream in = GuiGraphicsExtractor.class.getClassLoader().getResourceAsStream(path)) {
            BufferedImage read = in == null ? null : ImageIO.read(in);
            if (read != null) {
                BufferedImage argb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
                argb.createGraphics().drawImage(read, 0, 0, null);
                return argb;
            }
        } catch (IOException e) {
            // falls through to the missing texture
        }
        // As the game does, a texture that cannot be read shows as the magenta and black checkerboard.
        standin.Host.print("[texture] missing " + id.getNamespace() + ":" + id.getPath());
        BufferedImage missing = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < 256; i++) {
            missing.setRGB(i % 16, i / 16, ((i % 16 < 8) == (i / 16 < 8)) ? 0xFFF800F8 : 0xFF000000);
        }
        return missing;
    }

    /** The pose stack: 2D translations and rotations applied to everything drawn. */
    public final class Pose {
        private final Deque<AffineTransform> saved = new ArrayDeque<>();

        public void pushMatrix() {
            saved.push(g.getTransform());
        }

        public void popMatrix() {
            g.setTransform(saved.pop());
        }

        public void translate(float x, float y) {
            g.translate(x, y);
        }

        public void rotate(float radians) {
            g.rotate(radians);
        }
    }
}
