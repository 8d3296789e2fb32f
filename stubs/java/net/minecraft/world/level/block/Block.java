// Stand-in for Minecraft's Block: a kind of block, with its default state.
package net.minecraft.world.level.block;

import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    private final BlockBehaviour.Properties properties;
    private final BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        this.properties = properties;
        this.defaultState = new BlockState(this, Map.of());
    }

    public BlockState defaultBlockState() { return defaultState; }

    /** The block item registered under the same id. */
    @Override
    public Item asItem() { return BuiltInRegistries.ITEM.getValue(BuiltInRegistries.BLOCK.getKey(this)); }

    public BlockBehaviour.Properties properties() { return properties; }

    /** The block entity a newly set state of this block gets, or null for none. */
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return null; }

    /** The id's path in words: oak_planks reads "Oak Planks". */
    public Component getName() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return Component.literal(id == null ? "Block" : words(id.getPath()));
    }

    public static String words(String path) {
        StringBuilder out = new StringBuilder();
        for (String part : path.split("_")) {
            if (part.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(part.substring(0, 1).toUpperCase(Locale.ROOT)).append(part.substring(1));
        }
        return out.toString();
    }
}
