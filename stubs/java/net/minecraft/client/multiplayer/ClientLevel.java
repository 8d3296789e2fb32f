// Stand-in for Minecraft's ClientLevel: the client's copy of the world, present while its player is in it.
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
