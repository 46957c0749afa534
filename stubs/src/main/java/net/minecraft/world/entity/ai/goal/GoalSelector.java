// Stand-in for Minecraft: net.minecraft.world.entity.ai.goal.GoalSelector, only the members this mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Goals by priority (lower first). Each tick, running goals that can no longer continue stop; then each idle
 * goal that can run starts unless a running goal of the same or a better priority holds one of its flags.
 */
public class GoalSelector {
    private final List<Entry> entries = new ArrayList<>();

    public void m_25352_(int priority, Goal goal) {
        entries.add(new Entry(priority, goal));
        entries.sort(Comparator.comparingInt(e -> e.priority));
    }

    public void m_25373_() {
        for (Entry e : entries) {
            if (e.running && !e.goal.m_8045_()) {
                e.running = false;
                e.goal.m_8041_();
            }
        }
        for (Entry e : entries) {
            if (e.running || blocked(e) || !e.goal.m_8036_()) continue;
            for (Entry other : entries) {
                if (other.running && !Collections.disjoint(other.goal.m_7684_(), e.goal.m_7684_())) {
                    other.running = false;
                    other.goal.m_8041_();
                }
            }
            e.running = true;
            e.goal.m_8056_();
        }
        for (Entry e : entries) {
            if (e.running) e.goal.m_8037_();
        }
    }

    private boolean blocked(Entry e) {
        for (Entry other : entries) {
            if (other.running && other.priority <= e.priority
                    && !Collections.disjoint(other.goal.m_7684_(), e.goal.m_7684_())) {
                return true;
            }
        }
        return false;
    }

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }
}
