package com.fenrivex.mochi.story;

import com.fenrivex.mochi.Mochi;
import com.fenrivex.mochi.config.MochiConfig;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Mochi's dossier of the people she belongs to, read from a plain text file so her remarks about them are true rather
 * than invented.
 *
 * <p>Every fact carries a {@link Level}. <b>SAY</b> facts Mochi may speak aloud, unlocked step by step as the story
 * goes on. <b>HINT</b> facts are never spoken directly: their {@code example hint} lines are collected for indirect
 * foreshadowing. <b>NEVER</b> facts are private and are never offered as sayable or hint lines.</p>
 *
 * <p>The dossier lives in {@code dossier.txt} in the Mochi config folder, an editable text file seeded from the
 * bundled copy on first launch, in the same spirit as {@code lines.json}.</p>
 */
public final class Dossier {

    /**
     * Only SAY facts are ever returned as sayable, and only HINT facts supply hint lines; a
     * missing or unknown level falls back to NEVER.
     */
    public enum Level { SAY, HINT, NEVER }

    public record Fact(String key, String value, Level level, List<String> hints) {}

    /** Everything the dossier holds about one person. */
    public static final class Person {
        public final String role;
        public final List<Fact> facts = new ArrayList<>();

        Person(String role) { this.role = role; }

        /** Facts Mochi may speak aloud, in file order. */
        public List<Fact> sayable() {
            // A new list on each call, in file order, which is what makes the result of unlocked a
            // prefix.
            return facts.stream().filter(f -> f.level == Level.SAY).toList();
        }

        /** Example hints from every HINT fact. */
        public List<String> hintLines() {
            List<String> out = new ArrayList<>();
            for (Fact f : facts) if (f.level == Level.HINT) out.addAll(f.hints);
            return out;
        }

        /** The sayable real name, or null when there is none. */
        public String realName() {
            // Only a SAY fact counts; a real_name marked HINT or NEVER gives null. The first match
            // wins.
            for (Fact f : facts) if (f.key.equals("real_name") && f.level == Level.SAY) return f.value;
            return null;
        }
    }

    private static final Map<String, Person> PEOPLE = new LinkedHashMap<>();

    private Dossier() {}

    /** Loads (copying the bundled default on first run) and parses the dossier file. */
    public static void load() {
        Path file = MochiConfig.mochiDir().resolve("dossier.txt");
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                try (InputStream in = Dossier.class.getResourceAsStream("/mochi/dossier.txt")) {
                    if (in != null) Files.copy(in, file);
                }
            }
            parse(Files.readAllLines(file, StandardCharsets.UTF_8));
            if (PEOPLE.isEmpty()) Mochi.LOGGER.warn("The dossier at {} is empty, so Mochi knows nothing personal yet.", file);
        } catch (Exception e) {
            Mochi.LOGGER.error("Could not load the dossier from {}", file, e);
        }
    }

    static void parse(List<String> lines) {
        // Each parse replaces the whole dossier.
        PEOPLE.clear();
        Person current = null;
        List<String> lastHints = null;
        for (String raw : lines) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;

            if (line.startsWith("[player:") && line.endsWith("]")) {
                // "[player:" is eight characters, so the role is whatever sits between it and the
                // closing bracket, trimmed and lowercased: "[player: Rook ]" gives "rook". A
                // repeated header replaces the earlier person.
                String role = line.substring(8, line.length() - 1).strip().toLowerCase(Locale.ROOT);
                current = new Person(role);
                PEOPLE.put(role, current);
                // Reset so a hint at the top of a section can't attach to the previous person's
                // last fact.
                lastHints = null;
                continue;
            }
            // Anything before the first header is ignored.
            if (current == null) continue;

            // Hint lines attach to the fact directly above them.
            if (line.toLowerCase(Locale.ROOT).startsWith("example hint:")) {
                // This test runs before the key/value parse because hint lines contain a colon
                // too. A hint with no fact above it in the section is dropped.
                if (lastHints != null) lastHints.add(unquote(line.substring("example hint:".length()).strip()));
                continue;
            }

            // "key: value | LEVEL", with NEVER when the level is missing or unknown.
            int colon = line.indexOf(':');
            // Lines with no colon, or starting with one, are skipped.
            if (colon <= 0) continue;
            String key = line.substring(0, colon).strip().toLowerCase(Locale.ROOT);
            String rest = line.substring(colon + 1).strip();
            Level level = Level.NEVER;
            // The last bar is the separator, so a value may hold bars of its own: "likes: tea |
            // coffee | say" gives value "tea | coffee" at SAY. Keys are lowercased, values keep
            // their case.
            int bar = rest.lastIndexOf('|');
            if (bar >= 0) {
                String tag = rest.substring(bar + 1).strip().toUpperCase(Locale.ROOT);
                rest = rest.substring(0, bar).strip();
                try { level = Level.valueOf(tag); } catch (IllegalArgumentException ignored) { level = Level.NEVER; }
            }
            List<String> hints = new ArrayList<>();
            current.facts.add(new Fact(key, rest, level, hints));
            // The fact keeps this same list, so hint lines below fill it in place.
            lastHints = hints;
        }
    }

    private static String unquote(String s) {
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) return s.substring(1, s.length() - 1);
        return s;
    }

    public static Person finn() { return PEOPLE.get("rook"); }
    public static Person andrew() { return PEOPLE.get("wren"); }

    /**
     * The facts Mochi is allowed to speak about a person right now, unlocked by act and by how often that player has
     * talked to her. Always a prefix of {@link Person#sayable()}.
     */
    public static List<Fact> unlocked(String role, StoryState state) {
        Person p = "finn".equals(role) ? finn() : "andrew".equals(role) ? andrew() : null;
        // Only the story's roles "finn" and "andrew" resolve; any other role, or a missing section,
        // gives an empty list.
        if (p == null || state == null) return List.of();
        List<Fact> say = p.sayable();
        int talks = state.talksBy.getOrDefault(role, 0);
        int n;
        // Worked: act 2 with 12 talks gives 1 + 12/5 = 3; act 3 with 9 talks gives 3 + 9/4 = 5.
        // The clamp below keeps n within the sayable count.
        switch (state.act) {
            case 0, 1 -> n = 0;                       // nothing yet
            case 2 -> n = 1 + talks / 5;              // one fact, then one more per five talks
            case 3 -> n = 3 + talks / 4;              // three facts, then one more per four talks
            default -> n = say.size();                // everything
        }
        if ("finn".equals(role) && state.act <= 2) n = Math.min(n, 1);   // this role stays at one fact until act 3
        return say.subList(0, Math.min(n, say.size()));
    }

    /** The value of a sayable fact by key, or null when the person or the fact is missing. */
    public static String say(String role, String key) {
        Person p = "finn".equals(role) ? finn() : "andrew".equals(role) ? andrew() : null;
        if (p == null) return null;
        // Keys are lowercased on parse, so only a lowercase key can match.
        for (Fact f : p.sayable()) if (f.key.equals(key)) return f.value;
        return null;
    }

}
