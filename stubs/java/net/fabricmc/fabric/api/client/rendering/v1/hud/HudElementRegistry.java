// Stand-in for Fabric's HudElementRegistry: the HUD layers in drawing order; addLast puts a layer on top.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> LAYERS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static void addLast(Identifier id, HudElement element) {
        if (LAYERS.putIfAbsent(id, element) != null) throw new IllegalArgumentException("HUD layer " + id + " already added");
    }

    /** Bottom first, as the client draws them. */
    public static List<HudElement> layers() {
        return Collections.unmodifiableList(new ArrayList<>(LAYERS.values()));
    }
}
