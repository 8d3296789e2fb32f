/*
 * Checks the dossier from end to end on one booted server shared by ordered tests. The first start
 * seeds dossier.txt. A slip in act 2 quotes a fact to the right player. Dossier.unlocked grows
 * with the act and with each role's talk count kept in StoryState. A hand-written file exercises
 * the parser. Order matters: the last test overwrites dossier.txt and reloads it, so anything run
 * after it sees only that file's single section.
 */
package com.fenrivex.mochi.story;

import static com.fenrivex.mochi.story.Story.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fenrivex.mochi.Boot;
import com.fenrivex.mochi.config.MochiConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.Host;

/** Job 18, the dossier: dossier.txt seeded, parsed and unlocked for the story's two roles. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DossierTest {
    @BeforeAll
    static void boot() throws Exception {
        family("");   // Robin is finn ([player: rook]), Sasha is andrew ([player: wren])
    }

    @Test
    @Order(1)
    void aSlipInActTwoSpeaksTheTargetsOwnFact() throws Exception {
        assertTrue(Files.exists(MochiConfig.mochiDir().resolve("dossier.txt")), "seeded on the first start");
        Host.console("/mochi act 2");
        // The act is made to look 121 seconds old. The next lines push the chatter, gift and
        // horror timers out of reach and clear the last slip, so the chat line awaited below can
        // only come from a slip.
        s().actStartedMs = StoryDirector.now() - 121_000;
        s().nextChatterMs = s().nextGiftMs = s().nextHorrorMs = Long.MAX_VALUE;
        s().lastSlipMs = 0;
        quiet();
        // The pattern accepts only Alex in a line to Sasha or Sam in a line to Robin, with a word
        // boundary after the name, so a fact sent to the wrong player fails; it polls for up to 3
        // seconds.
        assertTrue(Boot.until(() -> Host.log().stream().anyMatch(
                l -> l.matches("\\[chat -> (Sasha\\] .*Alex|Robin\\] .*Sam)\\b.*")), 3), "a real fact, for the right person");
    }

    @Test
    @Order(2)
    void factsUnlockByActAndTalksForBothRoles() {
        StoryState st = new StoryState();
        // Read as role, act, talks. Act 1 unlocks nothing even after 40 talks. In act 2 the andrew
        // role goes from 1 fact at 4 talks to 2 at 5, so the fifth talk adds one. The finn role
        // stays at 1 in act 2 however many talks it has.
        assertEquals(0, unlocked("andrew", st, 1, 40));
        assertEquals(1, unlocked("andrew", st, 2, 4));
        assertEquals(2, unlocked("andrew", st, 2, 5));
        assertEquals(1, unlocked("finn", st, 2, 40), "act 2 holds the finn role at one fact");
        assertEquals(4, unlocked("finn", st, 3, 4));
        assertEquals(4, unlocked("andrew", st, 3, 40), "never more than the sayable facts");
        assertEquals(4, unlocked("finn", st, 4, 0));
        // Unlocking follows the order of sayable(): with no talks in act 3, the first two unlocked
        // facts are the first two sayable ones.
        assertEquals(Dossier.andrew().sayable().subList(0, 2), Dossier.unlocked("andrew", withAct(st, 3, 0)).subList(0, 2));
        assertEquals(List.of(), Dossier.unlocked("rook", st), "section names are not roles");
        // say looks a fact up by role and key and returns its value; the HINT and NEVER facts
        // below give null.
        assertEquals("Fernhollow, Eastmarch", Dossier.say("andrew", "lives"));
        assertNull(Dossier.say("finn", "pet"), "a HINT fact is never said");
        assertNull(Dossier.say("finn", "school"), "nor a NEVER one");
    }

    /**
     * Mutates and returns the shared state: it sets the act and gives both roles the same talk
     * count, dropping any other entries in talksBy.
     */
    static StoryState withAct(StoryState st, int act, int talks) {
        st.act = act;
        st.talksBy.clear();
        st.talksBy.put("finn", talks);
        st.talksBy.put("andrew", talks);
        return st;
    }

    static int unlocked(String role, StoryState st, int act, int talks) {
        return Dossier.unlocked(role, withAct(st, act, talks)).size();
    }

    @Test
    @Order(3)
    void theFileParsesLevelsHintsAndBarsInValues() throws Exception {
        Path file = MochiConfig.mochiDir().resolve("dossier.txt");
        // Each line exercises one parser case: a comment, a fact before any header, a header with
        // odd spacing and case, a hint before any fact, a value holding bars with a lowercase
        // level, hint lines after a HINT fact, an unknown level, no level, and a line with no
        // colon.
        Files.writeString(file, String.join("\n",
                "# a comment",
                "ignored: before any header | SAY",
                "[player:  Rook ]",
                "example hint: dropped, no fact above",
                "Likes: tea | coffee | say",
                "pet: Pebble | hint",
                "example hint: \"Meow?\"",
                "example hint: Purr.",
                "secret: kept | maybe",
                "plain: no level",
                "no colon here"));
        // load() rereads the file in place; after this only the finn role is present.
        Dossier.load();
        Dossier.Person finn = Dossier.finn();
        // Only the last bar-separated part is read as the level, and in any case, so "tea |
        // coffee" stays whole; the key "Likes" comes back lowercased.
        assertEquals(List.of(new Dossier.Fact("likes", "tea | coffee", Dossier.Level.SAY, List.of())), finn.sayable());
        // The quotes around "Meow?" are stripped, and the example hint that came before any fact
        // is not kept.
        assertEquals(List.of("Meow?", "Purr."), finn.hintLines());
        // Four facts survive: likes as SAY, pet as HINT, and both secret, with an unknown level,
        // and plain, with none, fall to NEVER. The pre-header line and the colonless line leave
        // nothing.
        assertEquals(List.of(Dossier.Level.SAY, Dossier.Level.HINT, Dossier.Level.NEVER, Dossier.Level.NEVER),
                finn.facts.stream().map(Dossier.Fact::level).toList());
        assertNull(finn.realName());
        // With no andrew section the person is null, and unlocking for that role gives an empty
        // list even in act 4.
        assertNull(Dossier.andrew());
        assertEquals(List.of(), Dossier.unlocked("andrew", withAct(new StoryState(), 4, 0)));
    }
}
