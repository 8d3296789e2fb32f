// Stand-in for Minecraft's FurnaceBlock: a furnace facing a way.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.Property;

public class FurnaceBlock extends Block {
    public static final Property<Direction> FACING = new Property<>("facing");

    public FurnaceBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
