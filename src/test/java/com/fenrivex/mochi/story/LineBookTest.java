/*
 * Tests LineBook against the lines.json it keeps in the config folder, compared with the copy
 * bundled as the /mochi/lines.json resource. Order matters. The first test writes an older book
 * and checks that it is set aside as lines.old.json and replaced. The second picks from the
 * restored book. The third writes an edited book at _version 1, which load() keeps, so later picks
 * read that book. fill uses no file.
 */
package com.fenrivex.mochi.story;

import static org.junit.jupiter.api.Assertions.*;

import com.fenrivex.mochi.Boot;
import com.fenrivex.mochi.config.MochiConfig;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.minecraft.util.RandomSource;

/** Job 18, the line book: lines.json as the story loads it from the config folder. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LineBookTest {
    static Path file;
    static byte[] bundled;
    /**
     * A fixed seed makes every pick sequence repeat from run to run.
     */
    final RandomSource random = RandomSource.create(7);

    @BeforeAll
    static void boot() throws Exception {
        Boot.start("");
        file = MochiConfig.mochiDir().resolve("lines.json");
        // The bundled bytes are read once so the copy on disk can be compared byte for byte.
        try (InputStream in = LineBook.class.getResourceAsStream("/mochi/lines.json")) {
            bundled = in.readAllBytes();
        }
    }

    @Test
    @Order(1)
    void theBundledBookIsCopiedAndAnOlderOneMovedAside() throws Exception {
        assertArrayEquals(bundled, Files.readAllBytes(file), "copied on the first start");
        assertEquals("Eli's Notes", LineBook.all("books.eli.title").get(0));
        assertEquals(4, LineBook.all("books.things_they_said.pages").size());

        // A book with no _version is set aside when loaded, and the bundled one is copied back in
        // its place.
        String old = "{\"act1.chatter\": [\"an old line\"]}";
        Files.writeString(file, old);
        LineBook.load();
        assertEquals(old, Files.readString(file.resolveSibling("lines.old.json")));
        assertArrayEquals(bundled, Files.readAllBytes(file));
        assertFalse(LineBook.all("act1.chatter").contains("an old line"));
    }

    @Test
    @Order(2)
    void pickNeverRepeatsTwiceRunningAndDropsFriendLinesWhenAlone() {
        String last = null;
        // Two hundred seeded picks check that no line comes up twice in a row.
        for (int i = 0; i < 200; i++) {
            String line = LineBook.pick("act1.chatter", random);
            assertNotEquals(last, line);
            last = line;
        }
        // other_online of "0" marks the player as alone; then no pick may hold the {other} token
        // or "you two" in any case.
        Map<String, String> alone = Map.of("other_online", "0");
        for (int i = 0; i < 200; i++) {
            String line = LineBook.pick("act1.chatter", random, alone);
            assertFalse(line.contains("{other}") || line.toLowerCase().contains("you two"), line);
        }
        assertNull(LineBook.pick("no.such.key", random));
    }

    @Test
    @Order(3)
    void anEditedBookAtTheSameVersionIsKept() throws Exception {
        // At _version 1 this edit is kept as written. Both of its lines are friend lines, one
        // through {other} and one through "You Two" in another case.
        String edited = "{\"_version\": 1, \"duo\": [\"Hi {other}!\", \"You Two again.\"]}";
        Files.writeString(file, edited);
        LineBook.load();
        assertEquals(edited, Files.readString(file));
        assertNull(LineBook.pick("duo", random, Map.of("other_online", "0")), "only friend lines, alone");
        assertNotNull(LineBook.pick("duo", random, Map.of("other_online", "1")));
        // The kept edit has no act1.chatter key, which shows the edited book is the one loaded.
        assertFalse(LineBook.has("act1.chatter"));
    }

    @Test
    void fillReplacesTheTokens() {
        Map<String, String> v = new HashMap<>(Map.of("player", "Robin", "minutes", "3"));
        // A HashMap allows the null value that Map.of refuses.
        v.put("fact", null);
        assertEquals("You were gone 3 minutes, Robin. I counted.",
                LineBook.fill("You were gone {minutes} minutes, {player}. I counted.", v));
        // A null value fills as nothing, and a token with no entry stays as written.
        assertEquals("[] {unknown}", LineBook.fill("[{fact}] {unknown}", v));
        assertNull(LineBook.fill(null, v));
    }
}
