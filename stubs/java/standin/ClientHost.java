// Stand-in for the game client of the first player to join: receives that player's payloads, ticks with the server, draws screenshots
// and asks the entity renderers for a frame.
package standin;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;

import javax.imageio.ImageIO;

import com.geckolib.model.GeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.GeoRenderState;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class ClientHost {
    private static final ArrayDeque<CustomPacketPayload> INBOX = new ArrayDeque<>();
    private static Minecraft mc;
    private static ServerPlayer owner;

    private ClientHost() {
    }

    /** The player joins on this client; the first start also launches the client and builds the renderers. */
    public static void start(ServerPlayer player) {
        if (owner != null) return;
        if (mc == null) {
            System.setProperty("java.awt.headless", "true");
            mc = new Minecraft();
            mc.getEntityRenderDispatcher().onResourceManagerReload();
        }
        owner = player;
        mc.player = new LocalPlayer(player.getYRot(), player.getXRot());
        mc.level = new ClientLevel();
    }

    /** The player left the world: the client stays up, without player or level. */
    public static void left() {
        owner = null;
        INBOX.clear();
        if (mc == null) return;
        mc.player = null;
        mc.level = null;
    }

    /** ServerPlayNetworking.canSend: only this client's player, and only for types it has a receiver for. */
    public static boolean accepts(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player != null && player == owner && ClientPlayNetworking.receiver(type) != null;
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (player != null && player == owner) INBOX.add(payload);
    }

    /** One client tick: the payloads that arrived, the open screen, then END_CLIENT_TICK. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void tick() {
        if (mc == null) return;
        ClientPlayNetworking.Context context = new ClientPlayNetworking.Context() { };
        while (!INBOX.isEmpty()) {
            CustomPacketPayload payload = INBOX.poll();
            ClientPlayNetworking.PlayPayloadHandler handler = ClientPlayNetworking.receiver(payload.type());
            if (handler != null) handler.receive(payload, context);
        }
        Screen screen = mc.gui.screen();
        if (screen != null) screen.tick();
        for (ClientTickEvents.EndTick l : ClientTickEvents.END_CLIENT_TICK.listeners()) l.onEndTick(mc);
    }

    /** Draws the world's stand-in backdrop, the HUD layers in order (in a world) and the open screen, and writes a PNG. */
    public static BufferedImage screenshot(Path file) {
        if (mc == null) throw new IllegalStateException("the client has not started");
        BufferedImage image = new BufferedImage(GuiGraphicsExtractor.WIDTH, GuiGraphicsExtractor.HEIGHT, BufferedImage.TYPE_INT_ARGB);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(image);
        DeltaTracker delta = runsNormally -> 0f;
        if (mc.level != null) {
            g.fill(0, 0, g.guiWidth(), g.guiHeight() / 2, 0xFF7BA4D9); // sky
            g.fill(0, g.guiHeight() / 2, g.guiWidth(), g.guiHeight(), 0xFF4F7A33); // grass
            for (HudElement layer : HudElementRegistry.layers()) layer.extractRenderState(g, delta);
            renderEntities();
        } else {
            g.fill(0, 0, g.guiWidth(), g.guiHeight(), 0xFF2B2B2B);
        }
        Screen screen = mc.gui.screen();
        if (screen != null) {
            screen.extractBackground(g, 0, 0, 0f);
            screen.extractRenderState(g, 0, 0, 0f);
        }
        g.close();
        if (file != null) {
            Path out = file.isAbsolute() || Host.runDir() == null ? file : Host.runDir().resolve(file);
            try {
                if (out.getParent() != null) Files.createDirectories(out.getParent());
                ImageIO.write(image, "png", out.toFile());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            Host.print("[screenshot] " + out);
        }
        return image;
    }

    /** Asks each entity's GeckoLib renderer for its model, texture and animation, as a frame does; nothing is drawn. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void renderEntities() {
        for (Entity e : Host.server().overworld().getAllEntities()) {
            if (mc.getEntityRenderDispatcher().getRenderer(e) instanceof GeoEntityRenderer renderer) {
                GeoRenderState state = (GeoRenderState) renderer.createRenderState(e, 0f);
                GeoModel model = renderer.getGeoModel();
                Host.print("[render] " + e.getName().getString() + " model=" + model.getModelResource(state) + " texture="
                        + model.getTextureResource(state) + " animation=" + model.getAnimationResource(e));
            }
        }
    }

    /** A key press for the open screen; false when there is none or it ignored the key. */
    public static boolean key(int code) {
        Screen screen = mc == null ? null : mc.gui.screen();
        return screen != null && screen.keyPressed(new KeyEvent(code, 0, 0));
    }
}
