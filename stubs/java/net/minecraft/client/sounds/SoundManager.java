// Stand-in for Minecraft's SoundManager: plays sounds named in the assets' sounds.json by printing them; loops stay active until stopped.
package net.minecraft.client.sounds;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
    private final Set<SoundInstance> active = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Map<String, JsonObject> soundsJson = new HashMap<>();

    public void play(SoundInstance sound) {
        Identifier id = sound.getLocation();
        String name = id.getNamespace() + ":" + id.getPath();
        if (!known(id)) {
            standin.Host.print("[sound] unable to play unknown sound " + name);
            return;
        }
        standin.Host.print(String.format(Locale.ROOT, "[sound] %s %.2f %.2f", name, sound.getVolume(), sound.getPitch()));
        // A sound that does not loop is over at once as far as isActive is concerned.
        if (sound.isLooping()) active.add(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return active.contains(sound);
    }

    public void stop(SoundInstance sound) {
        if (active.remove(sound)) {
            standin.Host.print("[sound] stop " + sound.getLocation().getNamespace() + ":" + sound.getLocation().getPath());
        }
    }

    /** Stops every sound, as when the sound engine is reset. */
    public void stop() {
        for (SoundInstance sound : active.toArray(new SoundInstance[0])) stop(sound);
    }

    /** A sound event exists when the namespace's assets/NS/sounds.json names it. */
    private boolean known(Identifier id) {
        JsonObject json = soundsJson.computeIfAbsent(id.getNamespace(), ns -> {
            try (InputStream in = SoundManager.class.getClassLoader().getResourceAsStream("assets/" + ns + "/sounds.json")) {
                return in == null ? new JsonObject()
                        : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                standin.Host.print("[sound] cannot read sounds.json of " + ns + ": " + e.getMessage());
                return new JsonObject();
            }
        });
        return json.has(id.getPath());
    }
}
