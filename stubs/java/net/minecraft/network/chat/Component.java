// Stand-in for Minecraft's Component: chat text. Translations know only the keys the mod uses.
package net.minecraft.network.chat;

import java.util.Map;

public interface Component {
    Map<String, String> LANG = Map.of(
            "multiplayer.player.joined", "%s joined the game",
            "multiplayer.player.left", "%s left the game");

    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    /**
     * Resolves at once to fixed English text, whereas Minecraft resolves translations by the
     * client's language.
     */
    static MutableComponent translatable(String key, Object... args) {
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) plain[i] = args[i] instanceof Component c ? c.getString() : args[i];
        return new MutableComponent(String.format(LANG.getOrDefault(key, key), plain));
    }
}
