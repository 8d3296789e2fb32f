// Stand-in for Minecraft's FormattedCharSequence: one line of text as Font.split gives it and the GUI draws it.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    String text();
}
