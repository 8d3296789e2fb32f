package com.fenrivex.mochi.story;

import com.fenrivex.mochi.Mochi;
import com.fenrivex.mochi.config.MochiConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.util.RandomSource;

/**
 * Loads {@code lines.json} from the Mochi config folder and hands out her lines one category at a time.
 *
 * <p>The file is the editable voice of the mod: drop a new phrasing into the right category and it is used on the
 * next load. File values are {@code {token}} templates; {@link #fill} substitutes the live context.</p>
 */
public final class LineBook {

    /** Category key to lines. Nested categories are flattened into dotted keys, such as "a.b". */
    private static final Map<String, List<String>> LINES = new HashMap<>();

    /** Last index used per category, so {@link #pick} can avoid repeating herself twice in a row. */
    private static final Map<String, Integer> LAST_PICK = new HashMap<>();

    private LineBook() {}

    /** Loads the book, copying the bundled default into the config folder first time round. */
    public static void load() {
        Path file = MochiConfig.mochiDir().resolve("lines.json");
        // Cleared up front; if reading the file fails part way, the fallback writes bundled
        // categories over whatever was already loaded.
        LINES.clear();
        try {
            // A book with an older version stamp than the bundled one is moved aside so the newer lines are used.
            if (Files.exists(file) && version(Files.readString(file, StandardCharsets.UTF_8)) < bundledVersion()) {
                Files.move(file, file.resolveSibling("lines.old.json"), StandardCopyOption.REPLACE_EXISTING);
                Mochi.LOGGER.info("Updated {} to the lines in this version of Mochi (old copy saved as lines.old.json)", file);
            }
            // Runs after the move so a fresh bundled copy takes the moved file's place.
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                try (InputStream in = LineBook.class.getResourceAsStream("/mochi/lines.json")) {
                    if (in != null) Files.copy(in, file);
                }
            }
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                flatten("", JsonParser.parseReader(reader));
            }
        } catch (Exception e) {
            Mochi.LOGGER.error("Could not load {}, falling back to the bundled lines", file, e);
            try (InputStream in = LineBook.class.getResourceAsStream("/mochi/lines.json")) {
                if (in != null) flatten("", JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
            } catch (Exception inner) {
                Mochi.LOGGER.error("Bundled lines are broken too", inner);
            }
        }
        Mochi.LOGGER.info("Mochi learned {} kinds of things to say", LINES.size());
    }

    /** The {@code _version} stamp in a line-book JSON, or 0 when it is missing or unreadable. */
    private static int version(String json) {
        try {
            JsonObject o = JsonParser.parseString(json).getAsJsonObject();
            return o.has("_version") ? o.get("_version").getAsInt() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The {@code _version} stamp of the line book bundled with this build. */
    private static int bundledVersion() {
        try (InputStream in = LineBook.class.getResourceAsStream("/mochi/lines.json")) {
            return in == null ? 0 : version(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return 0;
        }
    }

    private static void flatten(String prefix, JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                flatten(prefix.isEmpty() ? e.getKey() : prefix + "." + e.getKey(), e.getValue());
            }
        } else if (element.isJsonArray()) {
            JsonArray arr = element.getAsJsonArray();
            List<String> list = new ArrayList<>();
            for (JsonElement e : arr) if (e.isJsonPrimitive()) list.add(e.getAsString());
            // Only primitives inside arrays are kept; nested arrays, objects and nulls are
            // dropped. A later key with the same dotted name overwrites an earlier one.
            LINES.put(prefix, list);
        } else if (element.isJsonPrimitive()) {
            // Numbers and booleans become their string form, so a top-level "_version" also ends
            // up as a category.
            LINES.put(prefix, List.of(element.getAsString()));
        }
    }

    /** Whether a category exists and has at least one line. */
    public static boolean has(String key) {
        List<String> list = LINES.get(key);
        return list != null && !list.isEmpty();
    }

    /** Every line in a category, untouched. Empty when the category is missing. */
    public static List<String> all(String key) {
        return LINES.getOrDefault(key, List.of());
    }

    /**
     * When no other player is online ({@code other_online} is "0"), picks only among lines that don't address a
     * friend ({@code {other}}, {@code {wren}}, "you two"), returning null when there are none. Otherwise a plain
     * {@link #pick(String, RandomSource)}.
     */
    public static String pick(String key, RandomSource random, Map<String, String> values) {
        if (values != null && "0".equals(values.get("other_online"))) {
            List<String> list = LINES.get(key);
            if (list == null) return null;
            // "you two" is matched case-insensitively; the tokens are matched exactly.
            List<String> alone = list.stream()
                    .filter(l -> !l.contains("{other}") && !l.contains("{wren}")
                            && !l.toLowerCase(Locale.ROOT).contains("you two"))
                    .toList();
            // This path neither reads nor updates LAST_PICK, so its lines may repeat back to back.
            if (alone.isEmpty()) return null;
            return alone.get(random.nextInt(alone.size()));
        }
        return pick(key, random);
    }

    /**
     * Picks a random line from a category, or {@code null} when the category is missing or empty so the caller can
     * fall back. When a category has more than one line, the one just used is never picked twice running.
     */
    public static String pick(String key, RandomSource random) {
        List<String> list = LINES.get(key);
        if (list == null || list.isEmpty()) return null;
        int index = random.nextInt(list.size());
        Integer last = LAST_PICK.get(key);
        // Worked: three lines, last pick 2, draw 2 moves to 0. LAST_PICK survives load, and a
        // stale index is only compared, never used to read.
        if (list.size() > 1 && last != null && last == index) index = (index + 1) % list.size();
        LAST_PICK.put(key, index);
        return list.get(index);
    }

    /** Substitutes every {@code {token}} in a line with its value. Unknown tokens are left alone. */
    public static String fill(String line, Map<String, String> values) {
        if (line == null) return null;
        String out = line;
        for (Map.Entry<String, String> e : values.entrySet()) {
            // Entries apply in map order, so a value that itself contains a {token} may be
            // replaced by a later entry. A null value becomes empty text.
            out = out.replace("{" + e.getKey() + "}", e.getValue() == null ? "" : e.getValue());
        }
        return out;
    }
}
