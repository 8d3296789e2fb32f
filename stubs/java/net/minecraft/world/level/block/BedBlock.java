// Stand-in for Minecraft's BedBlock: a bed, facing a way, with a head and a foot.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.Property;

public class BedBlock extends Block {
    public static final Property<Direction> FACING = new Property<>("facing");
    public static final Property<BedPart> PART = new Property<>("part");

    public BedBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
