package com.fenrivex.mochi.story;

import com.fenrivex.mochi.Mochi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The whole story, saved to a JSON file: where Mochi is in the arc, the clocks the director watches and what she has
 * learned. Gson writes the public fields directly. Deliberately plain data, no Minecraft types.
 */
public final class StoryState {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Fields missing from an older save come back as 0, false or null. Arrays such as basePos get
     * no default below and may stay null, and a zero nextHorrorMs rearms the horror timer.
     */
    public boolean started;
    public long startClock;
    public int dayOffset;
    public boolean baseBuilt;
    public int[] basePos;
    public long courierDueMs;
    public boolean courierSpawned;
    public boolean boxPlaced;
    public boolean boxOpened;
    public int[] boxPos;
    /** Mochi's entity UUID as a string, so a reload can find her again. */
    public String mochiUuid = "";
    public String carriedBy = "";
    /** The two family members' usernames, empty until known. */
    public String finnName = "";
    public String andrewName = "";
    /**
     * Dossier.unlocked and HorrorEvents treat acts 0 and 1 alike and anything from 4 up as the
     * final act.
     */
    public int act;
    public long actStartedMs;
    public long turnStartedMs;
    public int turnStep;
    public long turnStepDueMs;
    public long firstWakeMs;
    public boolean weirdLineDone;
    public long nextGiftMs;
    public long nextChatterMs;
    public boolean diamondGiven;
    public long lastSlipMs;
    public long lastHintMs;
    public long lastJealousMs;
    public long lastJumpscareMs;
    public long lastShrineMs;
    public long lastLoreBookMs;
    public long lastDestroyMs;
    public long lastTorchMs;
    public int shrineCount;
    public boolean strayWoolPlaced;
    public boolean owner6Built;
    public int[] owner6Pos;
    public boolean eliHouseBuilt;
    public boolean capPlaced;
    public int hintIndex;
    public int talks;
    public List<String> notes = new ArrayList<>();
    public List<String> transcript = new ArrayList<>();
    /** Per-player conversation counts, used by the dossier to unlock facts. */
    public Map<String, Integer> talksBy = new HashMap<>();
    public long lastGiveMs;
    /** When the next horror beat may run, {@link StoryDirector#now()}; 0 means "start the timer" on the next tick. */
    public long nextHorrorMs;
    /** Number of horror beats run so far. */
    public int horrorCount;
    public long lastStalkMs;
    public boolean keepsakeBuilt;
    public int[] keepsakePos;
    /** Names of players that horror beats skip. */
    public List<String> caught = new ArrayList<>();
    public boolean bedtimeStarted;
    public boolean epilogueSent;
    /** Per-player timestamps of their last leaving. */
    public Map<String, Long> leftAtMs = new HashMap<>();

    /**
     * Transient keeps the path out of the JSON. Only load sets it, so a state made with new never
     * saves.
     */
    private transient Path file;

    /** Loads the state file, or a fresh state when there is none or it can't be read. */
    public static StoryState load(Path file) {
        StoryState state = null;
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                // Gson returns null for an empty file, which the check below turns into a fresh
                // state.
                state = GSON.fromJson(reader, StoryState.class);
            } catch (Exception e) {
                Mochi.LOGGER.error("Could not read {}, starting a fresh story", file, e);
            }
        }
        if (state == null) state = new StoryState();
        // Gson leaves fields null when an old save predates them; put the defaults back.
        if (state.caught == null) state.caught = new ArrayList<>();
        if (state.leftAtMs == null) state.leftAtMs = new HashMap<>();
        if (state.notes == null) state.notes = new ArrayList<>();
        if (state.talksBy == null) state.talksBy = new HashMap<>();
        if (state.transcript == null) state.transcript = new ArrayList<>();
        if (state.mochiUuid == null) state.mochiUuid = "";
        if (state.carriedBy == null) state.carriedBy = "";
        if (state.finnName == null) state.finnName = "";
        if (state.andrewName == null) state.andrewName = "";
        state.file = file;
        return state;
    }

    /** Writes the state back to its file; does nothing for a state without one. */
    public void save() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                // The file is rewritten in place. A failure is only logged and leaves the
                // in-memory state as it was.
                GSON.toJson(this, writer);
            }
        } catch (Exception e) {
            Mochi.LOGGER.error("Could not save {}", file, e);
        }
    }

    public Path file() { return file; }
}
