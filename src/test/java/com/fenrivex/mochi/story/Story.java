package com.fenrivex.mochi.story;

import com.fenrivex.mochi.Boot;
import com.fenrivex.mochi.brain.ClaudeBrain;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import standin.Host;

/** What the story tests share: booting a family with the box open, and reading what Mochi said in chat. */
final class Story {
    private Story() {}

    static StoryState s() { return StoryDirector.state(); }

    static ServerLevel level() { return Host.server().overworld(); }

    static BlockPos base() { return new BlockPos(s().basePos[0], s().basePos[1], s().basePos[2]); }

    /** Boots with Sasha (the client's player, andrew) and Robin (finn), no courier; the box opens for Robin. */
    static void family(String extraConfig) throws Exception {
        Boot.start(", \"courierDelaySeconds\": 100000, \"finnUsername\": \"Robin\", \"andrewUsername\": \"Sasha\""
                + extraConfig);
        Host.join("Sasha");
        StoryDirector.openGiftBox(level(), BaseBuilder.boxPos(base()), Host.join("Robin"));
        Boot.until(() -> said("box.open") > 0, 2);
    }

    /** Chat lines carrying one of the book's lines for the keys, whatever their tokens. */
    static long said(String... keys) {
        List<Pattern> book = Stream.of(keys).flatMap(k -> LineBook.all(k).stream())
                .map(l -> Pattern.compile("\\[chat -> \\w+] (<Mochi>|Mochi whispers:) "
                + Pattern.quote(l.replaceAll("\\[[a-zA-Z ]{2,20}]", "").replaceAll("\\s+", " ").strip())
                        .replaceAll("\\{\\w+}", Matcher.quoteReplacement("\\E.*\\Q")))).toList();
        return Host.log().stream().filter(l -> book.stream().anyMatch(p -> p.matcher(l).matches())).count();
    }

    /** Makes the change, then runs the server in silence (idle lines may come) until one more line of the keys is said. */
    static boolean says(Runnable change, double seconds, String... keys) throws Exception {
        long before = said(keys);
        change.run();
        return Boot.until(() -> {
            quiet();
            return said(keys) > before;
        }, seconds);
    }

    static long logged(String text) {
        return Host.log().stream().filter(l -> l.contains(text)).count();
    }

    /** Lets the brain's silence run out, so idle lines and slips may come. */
    static void quiet() {
        try {
            var f = ClaudeBrain.class.getDeclaredField("lastSaidMs");
            f.setAccessible(true);
            f.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static long now() { return StoryDirector.now(); }

    static List<ItemStack> drops() {
        return level().getAllEntities().stream().filter(e -> e instanceof ItemEntity && !e.isRemoved())
                .map(e -> ((ItemEntity) e).getItem()).toList();
    }

    static long drops(Item item) { return drops().stream().filter(st -> st.is(item)).count(); }

    /** Whether Mochi whispered to that player a line holding the text. */
    static boolean whispered(String name, String text) {
        return Host.log().stream().anyMatch(l -> l.startsWith("[chat -> " + name + "] Mochi whispers:") && l.contains(text));
    }

    static boolean labelled(String name) {
        return level().getAllEntities().stream().map(Entity::getCustomName)
                .anyMatch(n -> n != null && n.getString().equals(name));
    }

    static void put(ServerPlayer p, BlockPos at) {
        p.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
    }
}
