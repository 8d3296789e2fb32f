// Stand-in for Minecraft's BlockBehaviour: only its Properties, the settings a block is built from.
package net.minecraft.world.level.block.state;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;

public abstract class BlockBehaviour {
    public static class Properties {
        public ResourceKey<Block> id;
        public float destroyTime = 1.0F;
        public boolean collision = true;
        public boolean air;
        public boolean liquid;
        public MapColor mapColor;
        public SoundType soundType;
        public boolean occlusion = true;

        public static Properties of() {
            return new Properties();
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        /**
         * Minecraft's strength(float) sets explosion resistance as well as destroy time; this stub
         * keeps only destroy time.
         */
        public Properties strength(float destroyTime) {
            this.destroyTime = destroyTime;
            return this;
        }

        public Properties sound(SoundType sound) {
            this.soundType = sound;
            return this;
        }

        public Properties noOcclusion() {
            this.occlusion = false;
            return this;
        }

        public Properties noCollision() {
            this.collision = false;
            return this;
        }

        /**
         * Vanilla air() only marks the block as air; this also turns collision off.
         */
        public Properties air() {
            this.air = true;
            return noCollision();
        }

        public Properties liquid() {
            this.liquid = true;
            return noCollision();
        }
    }
}
