// Stand-in for Minecraft's SoundInstance: one playing (or playable) sound as the sound manager sees it.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public interface SoundInstance {
    Identifier getLocation();

    float getVolume();

    float getPitch();

    boolean isLooping();

    enum Attenuation {
        NONE
    }
}
