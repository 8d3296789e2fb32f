package com.fenrivex.mochi.client.fx;

import com.fenrivex.mochi.config.MochiConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;

/**
 * Drives the score by progression phase. Tracks play as looping music-source
 * sounds via the sound manager. Phase changes stop the old track and start the
 * new one.
 */
public final class MusicDirector {
	private static int phase;
	private static SoundInstance current;

	private MusicDirector() {
	}

	/** 0 quiet, 1 cozy, 2 detune, 3 drone, 5 lullaby. */
	public static void setPhase(int next) {
		// The same phase is a no-op while its track plays or when it has no track. If its track
		// has stopped, the call falls through and restarts it.
		if (next == phase && (current == null || isPlaying())) return;
		stop();
		phase = next;
		String track = switch (next) {
			case 1 -> "music_cozy";
			case 2 -> "music_detuned";
			case 3 -> "music_drone";
			case 5 -> "music_lullaby";
			default -> null;
		};
		// The phase is recorded even when nothing plays (unknown phase or zero volume). current
		// then stays null and tick never tries a restart.
		if (track == null || MochiConfig.get().musicVolume <= 0.0f) return;
		// cozy plays quieter than the other tracks
		current = Sounds.flat(track, SoundSource.MUSIC,
				MochiConfig.get().musicVolume * (next == 1 ? 0.75f : 1.0f), 1.0f, true);
		Minecraft.getInstance().getSoundManager().play(current);
	}

	private static boolean isPlaying() {
		return Minecraft.getInstance().getSoundManager().isActive(current);
	}

	public static void stop() {
		if (current != null) Minecraft.getInstance().getSoundManager().stop(current);
		current = null;
	}

	public static void tick(Minecraft mc) {
		if (phase == 0) return;
		// left the world (title, disconnect): stop instead of leaking the track
		if (mc.level == null) {
			stop();
			phase = 0;
			return;
		}
		if (current != null && !isPlaying()) {
			int p = phase;
			// Clearing phase first makes sure setPhase treats this as a change and starts the
			// track again.
			phase = -1;
			setPhase(p); // track ended — restart the current phase
		}
	}
}
