package com.fenrivex.mochi.client.fx;

import com.fenrivex.mochi.Mochi;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** Small client-side sound helpers shared by the screens. */
public final class Sounds {
    private static final RandomSource RANDOM = RandomSource.create();

    private Sounds() {}

    /** A flat, non-attenuated instance of a mochi sound, played at the given volume/pitch. */
    public static SoundInstance flat(String id, SoundSource category, float volume, float pitch, boolean looping) {
        // Attenuation NONE with relative position (last argument true) at 0,0,0 keeps the sound at
        // the same loudness wherever the listener stands; the 0 before it is the start delay in
        // ticks.
        return new SimpleSoundInstance(Mochi.id(id), category, volume, pitch, RANDOM, looping, 0,
                SoundInstance.Attenuation.NONE, 0.0, 0.0, 0.0, true);
    }

    public static void play(String id, float volume, float pitch) {
        // The MASTER category means only the master volume slider scales these, and the sound
        // never loops.
        Minecraft.getInstance().getSoundManager().play(flat(id, SoundSource.MASTER, volume, pitch, false));
    }
}
