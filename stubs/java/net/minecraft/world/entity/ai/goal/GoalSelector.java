// Stand-in for Minecraft's GoalSelector: runs a mob's goals by priority. A goal starts when it can and no
// running goal of the same or a better priority holds one of its flags; it pushes out worse ones that do.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoalSelector {
    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    private final List<Entry> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort((a, b) -> Integer.compare(a.priority, b.priority));
    }

    public void tick() {
        for (Entry e : goals) {
            if (e.running && !e.goal.canContinueToUse()) stop(e);
        }
        for (Entry e : goals) {
            if (e.running || !e.goal.canUse()) continue;
            boolean blocked = false;
            for (Entry other : goals) {
                if (other.running && other.priority <= e.priority
                        && !Collections.disjoint(other.goal.getFlags(), e.goal.getFlags())) blocked = true;
            }
            if (blocked) continue;
            for (Entry other : goals) {
                if (other.running && !Collections.disjoint(other.goal.getFlags(), e.goal.getFlags())) stop(other);
            }
            e.running = true;
            e.goal.start();
        }
        for (Entry e : goals) {
            if (e.running) e.goal.tick();
        }
    }

    private static void stop(Entry e) {
        e.running = false;
        e.goal.stop();
    }
}
