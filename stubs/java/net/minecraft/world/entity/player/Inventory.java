// Stand-in for Minecraft's player Inventory: 36 slots, the first nine the hotbar, with a selected slot.
package net.minecraft.world.entity.player;

import java.util.function.Predicate;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class Inventory extends SimpleContainer {
    private int selected;

    public Inventory() {
        super(36);
    }

    public int getSelectedSlot() { return selected; }

    public void setSelectedSlot(int slot) { this.selected = slot; }

    public ItemStack getSelectedItem() { return getItem(selected); }

    /** Tops up matching stacks, then fills empty slots from the hotbar on; false when some is left over. */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < getContainerSize() && !stack.isEmpty(); i++) {
            ItemStack in = getItem(i);
            if (!in.isEmpty() && ItemStack.isSameItemSameComponents(in, stack)) {
                int moved = Math.min(stack.getCount(), in.getMaxStackSize() - in.getCount());
                in.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < getContainerSize() && !stack.isEmpty(); i++) {
            if (getItem(i).isEmpty()) {
                setItem(i, new ItemStack(stack.getItem(), stack.getCount()));
                stack.setCount(0);
            }
        }
        return stack.isEmpty();
    }

    /** Takes up to max matching items out of the inventory and the crafting grid; returns how many. */
    public int clearOrCountMatchingItems(Predicate<ItemStack> match, boolean countOnly, int max, Container craft) {
        int n = take(this, match, countOnly, max);
        return n + take(craft, match, countOnly, max - n);
    }

    private static int take(Container c, Predicate<ItemStack> match, boolean countOnly, int max) {
        int n = 0;
        for (int i = 0; i < c.getContainerSize() && n < max; i++) {
            ItemStack s = c.getItem(i);
            if (s.isEmpty() || !match.test(s)) continue;
            int k = Math.min(s.getCount(), max - n);
            n += k;
            if (!countOnly) s.shrink(k);
        }
        return n;
    }
}
