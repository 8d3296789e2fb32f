// Stand-in for Minecraft's RenderPipelines: the named pipelines the GUI draws with (only the textured one here).
package net.minecraft.client.renderer;

public final class RenderPipelines {
    public static final Pipeline GUI_TEXTURED = new Pipeline("gui_textured");

    private RenderPipelines() {
    }

    /** A pipeline by name; the Java2D drawing blends every pipeline the same way. */
    public record Pipeline(String name) {
    }
}
