/*
 * Runs /mochi subcommands from the console through Host and checks both the text they log and the
 * state they change in StoryDirector, Secrets, MochiConfig and the players. say clears the log,
 * runs one line and joins the log into a single string, so each check sees only that command's
 * output. The first test is one sequence whose later steps build on earlier ones. The second test
 * shows a player without permission, an out-of-range act, an unknown player and an unknown
 * subcommand all being refused.
 */
package com.fenrivex.mochi.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenrivex.mochi.Boot;
import com.fenrivex.mochi.brain.Secrets;
import com.fenrivex.mochi.config.MochiConfig;
import com.fenrivex.mochi.story.StoryDirector;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.minecraft.world.level.GameType;
import standin.Host;

/** Job 14: the /mochi commands, for gamemasters only. */
class MochiCommandsTest {
    @BeforeAll
    static void boot() throws Exception {
        Boot.start("");
        Host.join("Robin");
        Host.join("Sasha");
    }

    private static String say(String line) throws Exception {
        Host.clearLog();
        Host.console(line);
        return String.join("\n", Host.log());
    }

    @Test
    void gamemastersRunTheCommands() throws Exception {
        assertTrue(say("/mochi status").contains("[Robin] act 1, story day 1"));
        assertTrue(say("/mochi act 3").contains("Mochi is now in act 3"));
        assertEquals(3, StoryDirector.state().act);
        // Act 3 puts the story on day 5, the day after act 2 ends.
        assertEquals(5, StoryDirector.storyDay(), "act 3 starts the day after act 2 ends");
        assertTrue(say("/mochi say hello there").contains("<Mochi> hello there"));
        // Assigns the two roles, which stick in StoryState and are written to mochi.json.
        assertTrue(say("/mochi players Robin Sasha").contains("Robin = Robin, Sasha = Sasha"));
        assertEquals("Sasha", StoryDirector.state().andrewName);
        assertTrue(Files.readString(MochiConfig.configDir().resolve("mochi.json")).contains("\"andrewUsername\": \"Sasha\""));
        // The spaces around the key are trimmed before it is stored.
        assertTrue(say("/mochi key openrouter  sk-test ").contains("brain is on"));
        assertEquals("sk-test", Secrets.get().openrouterKey);
        // Blanked again so /mochi test below reports no OpenRouter key.
        Secrets.get().openrouterKey = "";
        say("/mochi model some/model");
        assertEquals("some/model", Secrets.get().model);
        say("/mochi voice pete abc");
        assertEquals("abc", Secrets.get().peteVoiceId);
        assertTrue(say("/mochi subtitles").contains("Subtitles on"));
        // With chat text off, the next say sends nothing to Robin's chat; the second /mochi chat
        // turns it back on.
        assertTrue(say("/mochi chat").contains("chat text off"));
        assertFalse(say("/mochi say muted").contains("[chat -> Robin]"));
        say("/mochi chat");
        assertTrue(say("/mochi test").contains("Brain: NO OpenRouter key | Voice: NO ElevenLabs key"));
        assertTrue(say("/mochi reload").contains("Reloaded"));
        // Adventure mode is set first so release can be seen switching Sasha to survival.
        Host.player("Sasha").setGameMode(GameType.ADVENTURE);
        assertTrue(say("/mochi release").contains("out of the jars"));
        assertEquals(GameType.SURVIVAL, Host.player("Sasha").gameMode());
        assertTrue(say("/mochi scare Sasha face").contains("jumpscare_sting"));
        assertTrue(say("/mochi reset").contains("Story reset"));
        assertEquals(0, StoryDirector.state().act);
    }

    @Test
    void othersAndBadInputAreRefused() throws Exception {
        Host.clearLog();
        // Sent as Sasha without a leading slash; the refusal is the first log line.
        Host.command(Host.player("Sasha"), "mochi status");
        assertTrue(Host.log().get(0).startsWith("[Sasha] You do not have permission"));
        // Acts outside 1 to 5 are refused.
        assertTrue(say("/mochi act 9").contains("between 1 and 5"));
        assertTrue(say("/mochi scare Nobody face").contains("No player was found"));
        assertTrue(say("/mochi frobnicate").contains("Unknown or incomplete command"));
    }
}
