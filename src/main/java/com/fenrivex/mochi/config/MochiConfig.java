package com.fenrivex.mochi.config;

import com.fenrivex.mochi.Mochi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Tunables stored in mochi.json; durations are real-time seconds where the name says so.
 */
public final class MochiConfig {
    /**
     * Pretty printing keeps mochi.json readable when it is edited by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * This starts with defaults so get() never returns null, even before load() runs. load()
     * replaces it.
     */
    private static MochiConfig instance = new MochiConfig();

    public static MochiConfig get() {
        return instance;
    }

    public static Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    public static Path mochiDir() {
        return configDir().resolve("mochi");
    }

    public int courierDelaySeconds = 60;
    /** Per-act boundaries measured in days. */
    public DaysPerAct daysPerAct = new DaysPerAct();
    /** Day length multiplier; values at or below 0.01 are reset to 1. */
    public double dayScale = 1.0;
    public int firstWeirdLineDelaySeconds = 180;
    public int slipCooldownSeconds = 900;
    public int giftIntervalMinSeconds = 300;
    public int giftIntervalMaxSeconds = 480;
    public int idleChatterMinSeconds = 70;
    public int idleChatterMaxSeconds = 150;
    public boolean subtitles = false;
    /** Quiet interval between horror beats (seconds). */
    public int horrorMinSeconds = 80;
    public int horrorMaxSeconds = 180;

    /**
     * A file without this field reads as 0 and goes through every step in sanitize(). A brand-new
     * config does too, so the last step's values replace several field defaults above. For
     * example, idle chatter becomes 240..420 rather than 70..150.
     */
    public int configVersion = 0;

    /** Seconds between jumpscares in act 3. */
    public int jumpscareCooldownAct3Seconds = 480;
    /** Same for act 4. */
    public int jumpscareCooldownAct4Seconds = 180;
    /** Highest light level at which a jumpscare may happen. */
    public int jumpscareMaxLight = 4;
    /** Volume cap for the scream, clamped to 0..1. */
    public float screamVolumeCap = 1.0f;
    /** Master music volume multiplier, clamped to 0..1. */
    public float musicVolume = 0.7f;
    /** Whether to show the speech box. */
    public boolean showSpeechBox = false;
    public boolean typingSounds = true;

    public int turnDurationSeconds = 240;
    public int shrineIntervalSeconds = 600;
    public int hintCooldownSeconds = 1200;
    public int jealousyCooldownSeconds = 900;
    public int loreBookIntervalSeconds = 900;
    public int afkSeconds = 60;
    public int destroyIntervalSeconds = 5;

    public String finnUsername = "";
    public String andrewUsername = "";

    public static final class DaysPerAct {
        public int act1EndDay = 2;
        public int act2EndDay = 4;
        public int act3EndDay = 6;
        public int turnDay = 7;
    }

    /**
     * Runs after every load and before the file is written back. Each step raises configVersion,
     * so a file only runs the steps newer than its version, in order. The range and null checks at
     * the end always run.
     */
    private void sanitize() {
        // Step older config files up to the current version, overwriting the values each version changed.
        if (configVersion < 2) {
            musicVolume = 0.7f;
            screamVolumeCap = 1.0f;
            showSpeechBox = false;
            subtitles = false;
            idleChatterMinSeconds = 70;
            idleChatterMaxSeconds = 150;
            // Only change the gift interval if it still has the old default.
            if (giftIntervalMinSeconds == 300) {
                giftIntervalMinSeconds = 240;
            }
            configVersion = 2;
        }
        if (configVersion < 3) {
            slipCooldownSeconds = 300;
            jumpscareCooldownAct3Seconds = 200;
            jumpscareCooldownAct4Seconds = 90;
            jumpscareMaxLight = 7;
            horrorMinSeconds = 80;
            horrorMaxSeconds = 180;
            hintCooldownSeconds = 600;
            jealousyCooldownSeconds = 420;
            shrineIntervalSeconds = 420;
            configVersion = 3;
        }
        if (configVersion < 4) {
            // Treats a null name the same as a blank one. This step only fills the name once, for
            // files older than version 4.
            if (finnUsername == null || finnUsername.isBlank()) {
                finnUsername = "player_one";
            }
            idleChatterMinSeconds = 45;
            idleChatterMaxSeconds = 100;
            configVersion = 4;
        }
        // This is the newest step, so its values win for new files as well as old ones.
        if (configVersion < 5) {
            idleChatterMinSeconds = 240;
            idleChatterMaxSeconds = 420;
            slipCooldownSeconds = 600;
            afkSeconds = 150;
            giftIntervalMinSeconds = 420;
            giftIntervalMaxSeconds = 720;
            hintCooldownSeconds = 900;
            jealousyCooldownSeconds = 900;
            configVersion = 5;
        }
        // An explicit null in the JSON would otherwise leave this field null.
        if (daysPerAct == null) {
            daysPerAct = new DaysPerAct();
        }
        if (dayScale <= 0.01) {
            dayScale = 1;
        }
        // Raises max to min when they are swapped, so a min..max range is never inverted. Example:
        // 600/300 becomes 600/600.
        if (giftIntervalMaxSeconds < giftIntervalMinSeconds) {
            giftIntervalMaxSeconds = giftIntervalMinSeconds;
        }
        if (idleChatterMaxSeconds < idleChatterMinSeconds) {
            idleChatterMaxSeconds = idleChatterMinSeconds;
        }
        screamVolumeCap = Math.max(0f, Math.min(1f, screamVolumeCap));
        musicVolume = Math.max(0f, Math.min(1f, musicVolume));
        // Null names become empty strings, so readers of these fields only need to handle empty.
        if (finnUsername == null) {
            finnUsername = "";
        }
        if (andrewUsername == null) {
            andrewUsername = "";
        }
    }

    /**
     * A missing, empty or unreadable file falls back to defaults. The result is written back, so
     * migrated values and newly added fields reach the file, unless the file could not be read:
     * then it is left as it is, for the user to mend.
     */
    public static void load() {
        Path file = configDir().resolve("mochi.json");
        MochiConfig loaded = null;
        boolean unreadable = false;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file. The null check below covers that case.
                loaded = GSON.fromJson(reader, MochiConfig.class);
            } catch (Exception e) {
                unreadable = true;
                Mochi.LOGGER.error("Could not read {}, using defaults", file, e);
            }
        }
        instance = loaded != null ? loaded : new MochiConfig();
        instance.sanitize();
        if (!unreadable) {
            instance.saveFile();
        }
    }

    public void saveFile() {
        Path file = configDir().resolve("mochi.json");
        try {
            // Creates the config folder on a first run.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException e) {
            // A failed write is only logged. The in-memory values stay in use.
            Mochi.LOGGER.error("Could not write {}", file, e);
        }
    }

}
