// Stand-in for Minecraft's TagKey: a named group of ids, here matched by id pattern.
package net.minecraft.tags;

import java.util.regex.Pattern;

public record TagKey<T>(String name, Pattern paths) {
    public boolean contains(String path) { return path != null && paths.matcher(path).matches(); }
}
