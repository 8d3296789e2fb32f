// Stand-in for Minecraft's SoundInstance: one playing (or playable) sound as the sound manager sees it.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public interface SoundInstance {
    Identifier getLocation();

    SoundSource getSource();

    float getVolume();

    float getPitch();

    boolean isLooping();

    enum Attenuation {
        NONE
    }
}
