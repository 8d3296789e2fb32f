/*
 * Checks the client by sending the mod's network messages to Robin and reading back what the
 * client did. Sounds show up as "[sound] ..." lines in Host's log, and the speech box shows up as
 * pixels in ClientHost screenshots. The test also reads the open screen, the camera angles, and
 * the model and texture ids the renderers pick. Host ticks advance both sides, so each check waits
 * a set number of ticks before looking. settle clears the log before each test, and boot turns
 * showSpeechBox on because boxCorner depends on it.
 */
package com.fenrivex.mochi.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrivex.mochi.Mochi;
import com.fenrivex.mochi.client.fx.VirusScreen;
import com.fenrivex.mochi.client.render.MochiRenderer;
import com.fenrivex.mochi.client.render.PeteRenderer;
import com.fenrivex.mochi.config.MochiConfig;
import com.fenrivex.mochi.entity.Expression;
import com.fenrivex.mochi.entity.Form;
import com.fenrivex.mochi.entity.MochiEntity;
import com.fenrivex.mochi.entity.ParcelPeteEntity;
import com.fenrivex.mochi.net.MochiNetworking;
import com.fenrivex.mochi.registry.MochiRegistry;
import com.geckolib.model.GeoModel;
import com.geckolib.renderer.base.GeoRenderState;

import java.awt.image.BufferedImage;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.ClientHost;
import standin.Host;

/** The client jobs, run through MochiClient's own registrations on the stand-in host. */
class ClientTest {
    /**
     * The ARGB colour of the speech box border in its normal state.
     */
    private static final int PINK = 0xFFFF8FC7;
    @TempDir
    static Path dir;
    static ServerPlayer robin;

    @BeforeAll
    static void boot() throws Exception {
        Host.boot(dir);
        robin = Host.join("Robin");
        MochiConfig.get().showSpeechBox = true;
    }

    @BeforeEach
    void settle() {
        // lets any scare, afterglow and shake from an earlier test run out
        Host.tick(80);
        Host.clearLog();
    }

    /** The colour of the speech box's top-left border pixel in a fresh screenshot. */
    private static int boxCorner() {
        // Pixel (72, 135) is where the box's top-left border lands; moving the box's layout breaks
        // this probe.
        return ClientHost.screenshot(null).getRGB(72, 135);
    }

    /**
     * Counts exact ARGB matches across the whole screenshot.
     */
    private static int pixels(int colour) {
        BufferedImage image = ClientHost.screenshot(null);
        int n = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) n += image.getRGB(x, y) == colour ? 1 : 0;
        }
        return n;
    }

    private static long count(String prefix) {
        return Host.log().stream().filter(l -> l.startsWith(prefix)).count();
    }

    @Test
    void sayShowsTheBoxThatHidesUnderAScare() {
        // The face travels as the Expression's ordinal.
        MochiNetworking.say(robin, -1, "hello there", Expression.HAPPY.ordinal(), false);
        Host.tick(5);
        assertEquals(PINK, boxCorner());
        assertTrue(count("[sound] mochi:pop") > 0);
        // The config is read at draw time, so the box hides on the next screenshot without a tick.
        MochiConfig.get().showSpeechBox = false;
        assertNotEquals(PINK, boxCorner());
        MochiConfig.get().showSpeechBox = true;

        // a corrupt face draws the dark red border; a whisper types silently after its one sound
        MochiNetworking.say(robin, -1, "hello there", Expression.GLITCH.ordinal(), false);
        Host.tick(1);
        assertEquals(0xFFAA0022, boxCorner());
        Host.clearLog();
        MochiNetworking.say(robin, -1, "psst, over here", Expression.HAPPY.ordinal(), true);
        Host.tick(20);
        assertEquals(1, count("[sound] mochi:whisper 0.30 1.00"));
        assertEquals(0, count("[sound] mochi:pop"));

        // A static scare of 20 ticks; the box must be hidden while it runs.
        MochiNetworking.jumpscare(robin, "static", 20, 0.5f);
        Host.tick(1);
        assertNotEquals(PINK, boxCorner());
        Host.tick(40); // the scare and its red afterglow are over, the line is still up
        assertEquals(PINK, boxCorner());
    }

    @Test
    void jumpscarePlaysItsSoundsByKindAndShakesTheCamera() {
        LocalPlayer me = Minecraft.getInstance().player;
        // Saved so the test can check that the shake leaves the aim exactly where it was.
        float yaw = me.getYRot();
        float pitch = me.getXRot();
        MochiNetworking.jumpscare(robin, "door", 22, 0.5f);
        Host.tick(5);
        // The door kind plays a sting and a heartbeat but no scream.
        assertEquals(1, count("[sound] mochi:jumpscare_sting 0.50 0.80"));
        assertEquals(1, count("[sound] mochi:heartbeat 0.60 1.00"));
        assertEquals(0, count("[sound] mochi:scream"));
        assertNotEquals(yaw, me.getYRot());
        Host.tick(60);
        // the shake is undone once it fades: the aim is where it was
        assertEquals(yaw, me.getYRot(), 1e-3);
        assertEquals(pitch, me.getXRot(), 1e-3);

        Host.clearLog();
        // The face kind, at the higher strength, stacks three screams, two stings and a static.
        MochiNetworking.jumpscare(robin, "face", 22, 1.5f);
        Host.tick(1);
        assertEquals(3, count("[sound] mochi:scream 1.00"));
        assertEquals(2, count("[sound] mochi:jumpscare_sting 1.00"));
        assertEquals(1, count("[sound] mochi:static 1.00 1.00"));
    }

    @Test
    void musicPlaysThePhaseTrackRestartsItStopsWhenTheWorldIsLeftAndPlaysOnReturn() {
        // Sending phase 2 twice still starts the track only once.
        MochiNetworking.music(robin, 2);
        MochiNetworking.music(robin, 2);
        Host.tick(1);
        assertEquals(1, count("[sound] mochi:music_detuned 0.70 1.00"));
        // the track ends (the sound engine drops it): the next tick starts it again
        Minecraft.getInstance().getSoundManager().stop();
        Host.tick(1);
        assertEquals(2, count("[sound] mochi:music_detuned 0.70 1.00"));

        // Sasha joins first, so a player stays on the server while Robin is away.
        Host.join("Sasha");
        Host.clearLog();
        Host.leave("Robin");
        Host.tick(1);
        assertEquals(1, count("[sound] stop mochi:music_detuned"));
        // A rejoin makes a new ServerPlayer, so robin is reassigned; on return the cozy track
        // plays, not the detuned one.
        robin = Host.join("Robin");
        Host.tick(1);
        assertEquals(1, count("[sound] mochi:music_cozy"));
        Host.leave("Sasha");
    }

    @Test
    void epilogueOpensTheScreenThatKeepsEscapeUntilTheEnd() {
        // Opens the epilogue screen with the two names it is given.
        MochiNetworking.virus(robin, "Robin", "Sam");
        Host.tick(1);
        Screen screen = Minecraft.getInstance().gui.screen();
        assertInstanceOf(VirusScreen.class, screen);
        // the lines type out one by one: the first pink "> hi ..." line starts on tick 137
        Host.tick(130);
        // After 131 ticks the line colour is still absent, and 20 ticks later it has appeared.
        assertEquals(0, pixels(0xFFFF5C9A));
        Host.tick(20);
        assertTrue(pixels(0xFFFF5C9A) > 0);
        Host.tick(324);
        // A press of key 256 is taken (true) while the lines still run, and the same screen stays
        // open.
        assertTrue(ClientHost.key(256));
        assertSame(screen, Minecraft.getInstance().gui.screen());

        Host.clearLog();
        Host.tick(1); // the 476th tick ends the last line: the scream, and the lullaby
        assertEquals(1, count("[sound] mochi:scream 0.85 0.60"));
        assertEquals(1, count("[sound] mochi:music_lullaby"));
        // On the tick that ends the last line the key still does not close the screen; after one
        // more tick it does.
        ClientHost.key(256);
        assertSame(screen, Minecraft.getInstance().gui.screen());
        Host.tick(1);
        ClientHost.key(256);
        assertNull(Minecraft.getInstance().gui.screen());
    }

    @Test
    void rendererModelPicksModelAndTextureByFormAndFace() {
        // A fresh entity that is never added to the world is enough to build a render state.
        MochiEntity mochi = new MochiEntity(MochiRegistry.MOCHI, robin.level());
        MochiRenderer renderer = (MochiRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(mochi);
        GeoModel<MochiEntity> model = renderer.getGeoModel();
        mochi.setExpression(Expression.CRYING, 100);
        GeoRenderState state = renderer.createRenderState(mochi, 0f);
        assertResource(model.getModelResource(state), Mochi.id("entity/mochi"));
        assertResource(model.getTextureResource(state), Mochi.id("textures/entity/mochi/crying.png"));

        mochi.setForm(Form.SKINWALKER);
        state = renderer.createRenderState(mochi, 0f);
        assertResource(model.getModelResource(state), Mochi.id("entity/mochi_walker"));
        assertResource(model.getTextureResource(state), Mochi.id("textures/entity/mochi_walker.png"));
        // The animation id is looked up from the entity itself, not from a render state.
        assertEquals(Mochi.id("entity/mochi_walker"), model.getAnimationResource(mochi));

        ParcelPeteEntity pete = new ParcelPeteEntity(MochiRegistry.PARCEL_PETE, robin.level());
        PeteRenderer peteRenderer = (PeteRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(pete);
        GeoRenderState peteState = peteRenderer.createRenderState(pete, 0f);
        assertResource(peteRenderer.getGeoModel().getModelResource(peteState), Mochi.id("entity/parcel_pete"));
        assertResource(peteRenderer.getGeoModel().getTextureResource(peteState), Mochi.id("textures/entity/parcel_pete.png"));
    }

    /** The id is the expected one, and the mod's assets hold the file it names. */
    private static void assertResource(Identifier actual, Identifier expected) {
        assertEquals(expected, actual);
        // Texture ids are used as they are; a model id such as entity/mochi maps to
        // /assets/mochi/geckolib/models/entity/mochi.geo.json.
        String path = actual.getPath().startsWith("textures/") ? actual.getPath()
                : "geckolib/models/" + actual.getPath() + ".geo.json";
        assertNotNull(ClientTest.class.getResource("/assets/mochi/" + path), path);
    }
}
