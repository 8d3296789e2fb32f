// Stand-in for Minecraft's KeyEvent: one key press given to the open screen (GLFW key codes, Escape is 256).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
