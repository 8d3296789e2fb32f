// Stand-in for Fabric API's CreativeModeTabEvents: what a creative tab lists. There is no creative screen
// here, so the listeners are kept and never asked.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class CreativeModeTabEvents {
    private static final Map<Identifier, Event<ModifyOutput>> EVENTS = new HashMap<>();

    public static Event<ModifyOutput> modifyOutputEvent(Identifier tab) {
        return EVENTS.computeIfAbsent(tab, t -> new Event<>());
    }

    public interface Output {
        void accept(Item item);
    }

    public interface ModifyOutput {
        void modifyOutput(Output output);
    }

    private CreativeModeTabEvents() {}
}
