package com.fenrivex.mochi.brain;

import com.fenrivex.mochi.Mochi;
import com.fenrivex.mochi.config.MochiConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** API keys and brain settings, stored in secrets.json. */
public final class Secrets {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	private static final String OLD_SARAH = "EXAVITQu4vr4xnSDxMaL";
	private static final String OLD_ADAM = "pNInz6obpgDQGcFmaJgB";

	/**
	 * load() replaces this object rather than updating it, so a reference taken from get() before
	 * a load keeps the old values.
	 */
	private static Secrets instance = new Secrets();

	public String openrouterKey = "";
	public String elevenlabsKey = "";

	/** Any OpenRouter model id — swap models without touching Java. */
	public String model = "anthropic/claude-sonnet-5.5";
	/** ElevenLabs voice id for Mochi. */
	public String voiceId = "iTFwdUS3ydus6ew2xmB9";
	/** Extra voice pitch. */
	public double voicePitch = 1.06;
	/** ElevenLabs voice id for Pete. */
	public String peteVoiceId = "TX3LPaxmHKxFdv7VOQHJ";

	/** ElevenLabs model for prerecorded lines. */
	public String ttsModel = "eleven_v3";
	/** ElevenLabs model for live speech. */
	public String ttsModelLive = "eleven_turbo_v2_5";
	/** ElevenLabs speech-to-text model. */
	public String sttModel = "scribe_v2";
	/** Voice on/off switch. */
	public boolean voiceEnabled = true;
	public boolean hearVoice = true;

	/** Situations that get a live LLM riff on top of the line book. */
	public List<String> llmSituations = new ArrayList<>(List.of(
			"chatter", "morning", "dont_go", "jealous", "near", "after_jumpscare", "rejoin", "shrine", "open_followup"));

	/** Config migration marker — bump when old defaults must be rewritten. */
	public int version = 0;

	public static Secrets get() {
		return instance;
	}

	public boolean hasBrain() {
		// A key of only whitespace is stripped to empty on load and counts as no key.
		return !openrouterKey.isBlank();
	}

	public boolean hasVoice() {
		return !elevenlabsKey.isBlank();
	}

	private static Path file() {
		return MochiConfig.mochiDir().resolve("secrets.json");
	}

	public static void load() {
		Path file = file();
		Secrets loaded = null;
		try {
			if (Files.exists(file)) {
				try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
					loaded = GSON.fromJson(r, Secrets.class);
				}
			}
		} catch (Exception e) {
			Mochi.LOGGER.error("Could not read {}", file, e);
		}
		// A missing file, a read or parse failure, or a file holding only JSON null all leave
		// loaded null and fall back to defaults. Fields Gson may set to null are repaired below.
		instance = loaded != null ? loaded : new Secrets();
		Secrets s = instance;
		if (s.openrouterKey == null) s.openrouterKey = "";
		if (s.elevenlabsKey == null) s.elevenlabsKey = "";
		// Paste errors: surrounding whitespace would otherwise read as a wrong key
		s.openrouterKey = s.openrouterKey.strip();
		s.elevenlabsKey = s.elevenlabsKey.strip();
		if (s.llmSituations == null) s.llmSituations = new ArrayList<>();
		if (s.model == null || s.model.isBlank()) s.model = "anthropic/claude-sonnet-5.5";
		if (s.ttsModel == null || s.ttsModel.isBlank()) s.ttsModel = "eleven_v3";
		if (s.ttsModelLive == null || s.ttsModelLive.isBlank()) s.ttsModelLive = "eleven_turbo_v2_5";
		// "scribe_v1" is rewritten on every load, not only during a version migration.
		if (s.sttModel == null || s.sttModel.isBlank() || s.sttModel.equals("scribe_v1")) s.sttModel = "scribe_v2";

		// Migrations run in ascending order and each one bumps version, so a file already at 3
		// skips both. Because v2 runs before v3, an OLD_SARAH voice moves to the v2 pick and then
		// on to the current default in the same load.
		if (s.version < 2) {
			// v2: old default voices get replaced; only pure defaults are touched
			if (s.voiceId == null || s.voiceId.equals(OLD_SARAH)) s.voiceId = "cgSgspJ2msm6clMCkdW9";
			if (s.peteVoiceId == null || s.peteVoiceId.equals(OLD_ADAM)) s.peteVoiceId = "TX3LPaxmHKxFdv7VOQHJ";
			if (s.ttsModel.startsWith("eleven_flash")) s.ttsModel = "eleven_v3";
			for (String add : List.of("gift", "rejoin")) {
				if (!s.llmSituations.contains(add)) s.llmSituations.add(add);
			}
			s.version = 2;
		}
		if (s.version < 3) {
			// v3: the previous default voice migrates to the new pick; "pocket" is dropped
			if (s.voiceId == null || s.voiceId.equals("cgSgspJ2msm6clMCkdW9")) {
				s.voiceId = "iTFwdUS3ydus6ew2xmB9";
			}
			// pitches below 1.0 reset to the default
			if (s.voicePitch < 1.0) s.voicePitch = 1.06;
			s.llmSituations.remove("pocket");
			s.version = 3;
		}

		if (s.voiceId == null || s.voiceId.isBlank()) s.voiceId = "iTFwdUS3ydus6ew2xmB9";
		if (s.peteVoiceId == null || s.peteVoiceId.isBlank()) s.peteVoiceId = "TX3LPaxmHKxFdv7VOQHJ";
		// Saving happens before the environment is read, so keys taken from environment variables
		// are never written to secrets.json. Stripped keys and migrated values are persisted.
		save();

		// Environment variables fill in when the file leaves a key blank
		String envOr = System.getenv("OPENROUTER_API_KEY");
		String envEl = System.getenv("ELEVENLABS_API_KEY");
		// Applies only when the file's key is blank after stripping; a key in the file always
		// wins.
		if (s.openrouterKey.isBlank() && envOr != null) s.openrouterKey = envOr.strip();
		if (s.elevenlabsKey.isBlank() && envEl != null) s.elevenlabsKey = envEl.strip();

		Mochi.LOGGER.info("Mochi brain: {}, voice: {}",
				s.hasBrain() ? s.model : "line book only (no OpenRouter key)",
				s.hasVoice() ? "ElevenLabs" : "text only (no ElevenLabs key)");
	}

	public static void save() {
		Path file = file();
		try {
			Files.createDirectories(file.getParent());
			try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
				GSON.toJson(instance, w);
			}
		} catch (Exception e) {
			// Write failures are only logged; callers are not told the file was not saved.
			Mochi.LOGGER.error("Could not write {}", file, e);
		}
	}
}
