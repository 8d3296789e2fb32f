package com.fenrivex.mochi.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The gift box Parcel Pete leaves at the door. It opens by itself when a family member comes near
 * (StoryDirector watches for that), so the block itself does nothing more.
 */
public class GiftBoxBlock extends Block {
    public GiftBoxBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
