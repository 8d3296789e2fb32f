package com.fenrivex.mochi.item;

import com.fenrivex.mochi.story.StoryDirector;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/** Mochi in a pocket. Used on a block, it sets her down beside the clicked face. */
public class MochiItem extends Item {
    public MochiItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        if (!(context.getLevel() instanceof ServerLevel level) || !(context.getPlayer() instanceof ServerPlayer player)) {
            // Clients report SUCCESS; the server spawns her.
            return InteractionResult.SUCCESS;
        }
        if (!StoryDirector.placeFromPocket(level, player, context.getClickedPos().relative(context.getClickedFace()))) {
            return InteractionResult.FAIL;
        }
        // The item only goes once she is back in the world.
        context.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
