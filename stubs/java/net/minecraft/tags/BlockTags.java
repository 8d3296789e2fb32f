// Stand-in for Minecraft's BlockTags: the block tags the mod asks for.
package net.minecraft.tags;

import java.util.regex.Pattern;

import net.minecraft.world.level.block.Block;

/**
 * Tags match ids by regex rather than Minecraft's data pack lists.
 */
public final class BlockTags {
    public static final TagKey<Block> LOGS = tag("logs", "(stripped_)?\\w+_(log|wood|stem|hyphae)");
    public static final TagKey<Block> LEAVES = tag("leaves", "\\w+_leaves");
    public static final TagKey<Block> GOLD_ORES = tag("gold_ores", "(deepslate_|nether_)?gold_ore");
    public static final TagKey<Block> IRON_ORES = tag("iron_ores", "(deepslate_)?iron_ore");

    private static TagKey<Block> tag(String name, String regex) {
        return new TagKey<>(name, Pattern.compile(regex));
    }

    private BlockTags() {}
}
