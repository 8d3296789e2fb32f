// Stand-in for Minecraft's block state properties: a named key a state sets a value for.
package net.minecraft.world.level.block.state.properties;

public record Property<T>(String name) {}
