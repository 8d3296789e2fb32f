// Stand-in for Simple Voice Chat's event registration: a plugin hands in a handler per event type.
package de.maxhenkel.voicechat.api.events;

import java.util.function.Consumer;

public interface EventRegistration {
    <T> void registerEvent(Class<T> type, Consumer<T> handler);
}
