/*
 * Registers the gift box block and its item, the mochi item, two entity types and five sound
 * events in the built-in registries from static initializers that run when the class loads. Each
 * object is built with the same ResourceKey later passed to Registry.register, so its own id and
 * its registry id agree. init then adds default attributes for both entity types and appends the
 * two items to the functional blocks creative tab.
 */
package com.fenrivex.mochi.registry;

import com.fenrivex.mochi.Mochi;
import com.fenrivex.mochi.block.GiftBoxBlock;
import com.fenrivex.mochi.entity.MochiEntity;
import com.fenrivex.mochi.entity.ParcelPeteEntity;
import com.fenrivex.mochi.item.MochiItem;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class MochiRegistry {

    // ── The gift box ────────────────────────────────────────────────────────
    private static final ResourceKey<Block> GIFT_BOX_KEY =
            ResourceKey.create(Registries.BLOCK, Mochi.id("gift_box"));
    /**
     * Soft wool-sounding block with 0.6 strength; noOcclusion stops it from hiding neighbouring
     * block faces.
     */
    public static final Block GIFT_BOX = Registry.register(BuiltInRegistries.BLOCK, GIFT_BOX_KEY,
            new GiftBoxBlock(BlockBehaviour.Properties.of().setId(GIFT_BOX_KEY)
                    .mapColor(MapColor.COLOR_PINK).strength(0.6F).sound(SoundType.WOOL).noOcclusion()));

    private static final ResourceKey<Item> GIFT_BOX_ITEM_KEY =
            ResourceKey.create(Registries.ITEM, Mochi.id("gift_box"));
    /**
     * Declared after GIFT_BOX because static fields initialise in textual order and this item
     * needs the block to already exist.
     */
    public static final Item GIFT_BOX_ITEM = Registry.register(BuiltInRegistries.ITEM, GIFT_BOX_ITEM_KEY,
            new BlockItem(GIFT_BOX, new Item.Properties().setId(GIFT_BOX_ITEM_KEY).useBlockDescriptionPrefix()));

    // ── The mochi item ──────────────────────────────────────────────────────
    private static final ResourceKey<Item> MOCHI_ITEM_KEY =
            ResourceKey.create(Registries.ITEM, Mochi.id("mochi"));
    /**
     * Limited to one per stack.
     */
    public static final Item MOCHI_ITEM = Registry.register(BuiltInRegistries.ITEM, MOCHI_ITEM_KEY,
            new MochiItem(new Item.Properties().setId(MOCHI_ITEM_KEY).stacksTo(1)));

    // ── The entities ────────────────────────────────────────────────────────
    private static final ResourceKey<EntityType<?>> MOCHI_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, Mochi.id("mochi"));
    /**
     * A small 0.6 by 0.6 hitbox, tracked by clients within 10 chunks.
     */
    public static final EntityType<MochiEntity> MOCHI = Registry.register(BuiltInRegistries.ENTITY_TYPE, MOCHI_KEY,
            EntityType.Builder.of(MochiEntity::new, MobCategory.MISC)
                    .sized(0.6F, 0.6F).clientTrackingRange(10).build(MOCHI_KEY));

    private static final ResourceKey<EntityType<?>> PETE_KEY =
            ResourceKey.create(Registries.ENTITY_TYPE, Mochi.id("parcel_pete"));
    /**
     * noSave keeps Pete out of chunk saves, so he does not come back after an unload.
     */
    public static final EntityType<ParcelPeteEntity> PARCEL_PETE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            PETE_KEY,
            EntityType.Builder.of(ParcelPeteEntity::new, MobCategory.MISC).sized(0.6F, 1.95F)
                    .clientTrackingRange(10).noSave().build(PETE_KEY));

    // ── The sounds ──────────────────────────────────────────────────────────
    public static final SoundEvent JUMPSCARE_STING =
            Registry.register(BuiltInRegistries.SOUND_EVENT, Mochi.id("jumpscare_sting"),
                    SoundEvent.createVariableRangeEvent(Mochi.id("jumpscare_sting")));
    /**
     * Registered through the sound helper, the same way JUMPSCARE_STING is registered inline.
     */
    public static final SoundEvent WHISPER = sound("whisper");
    public static final SoundEvent HEARTBEAT = sound("heartbeat");
    public static final SoundEvent STATIC = sound("static");
    public static final SoundEvent SCREAM = sound("scream");

    /**
     * Uses one id as both the registry key and the sound location, with a variable-range event.
     */
    private static SoundEvent sound(String name) {
        return Registry.register(BuiltInRegistries.SOUND_EVENT, Mochi.id(name),
                SoundEvent.createVariableRangeEvent(Mochi.id(name)));
    }

    /**
     * Only static fields and init, so the class is never instantiated.
     */
    private MochiRegistry() {}

    public static void init() {
        // Gives both entity types their attribute sets, taken from each entity's createAttributes.
        FabricDefaultAttributeRegistry.register(MOCHI, MochiEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(PARCEL_PETE, ParcelPeteEntity.createAttributes());
        // Appends the gift box and mochi item to the end of the functional blocks tab.
        CreativeModeTabEvents.modifyOutputEvent(CreativeModeTabs.FUNCTIONAL_BLOCKS).register(output -> {
            output.accept(GIFT_BOX_ITEM);
            output.accept(MOCHI_ITEM);
        });
    }
}
