/*
 * Holds one player's spell state in three maps and converts it to and from a CompoundTag. Learned
 * spells and their level and XP share one insertion-ordered map, so knowing a spell and having
 * progress for it are the same entry. Cooldowns are kept in a separate map keyed by spell id, and
 * pickpocket times in another keyed by victim UUID. Mutators keep levels at least 1 and XP at
 * least 0, and load applies the same clamps. save writes every map, and load clears all three
 * before reading, so a load replaces state rather than merging into it.
 */
package com.calnotia.aylelrpgspells.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * Per-player persisted spell state: which spells are known (and at what
 * level / XP), cooldown expiries, and the last pickpocket attempt per
 * victim. Serialized to and from a {@link CompoundTag}.
 */
public class PlayerSpellData {

    /**
     * These strings are the saved tag keys; renaming one leaves data saved under the old key
     * unread by load.
     */
    private static final String KEY_LEARNED = "learnedSpells";
    private static final String KEY_PROGRESS = "spellProgress";
    private static final String KEY_COOLDOWNS = "spellCooldowns";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_XP = "xp";
    // Pickpocket: last attempt time per victim UUID string.
    private static final String KEY_PICKPOCKET = "pickpocketAttempts";
    // 7 days in real-world milliseconds.
    private static final long PICKPOCKET_FORGET_MILLIS = 7L * 24 * 60 * 60 * 1000;

    /** Per-spell level + accumulated XP. */
    public static final class SpellProgress {
        /**
         * New spells start at level 1 with 0 XP, and setProgress and load never store a level
         * below 1, which is why getLevel can use 0 to mean not learned.
         */
        private int level = 1;
        private double xp = 0;

        public int getLevel() { return level; }
        public double getXp() { return xp; }
    }

    /** Insertion-ordered so learned spells keep their learn order. */
    private final Map<String, SpellProgress> progress = new LinkedHashMap<>();
    /** spellId -> the absolute game-time (ticks) at which the cooldown ends. */
    private final Map<String, Long> cooldowns = new HashMap<>();
    /** victimUUID -> last pickpocket-attempt time (ms). Entries older than 7 days are evicted on record. */
    private final Map<UUID, Long> pickpocketAttempts = new HashMap<>();

    /** Cooldown value marking a live ongoing effect. */
    public static final long EFFECT_ACTIVE = Long.MAX_VALUE;

    public long getPickpocketAttempt(UUID victimId) {
        Long at = pickpocketAttempts.get(victimId);
        // Returns 0 both for a victim never recorded and for one whose entry was evicted.
        return at != null ? at : 0L;
    }

    public void recordPickpocketAttempt(UUID victimId, long nowMillis) {
        // Drops entries more than 604,800,000 ms (7 days) older than nowMillis before storing the
        // new time, so an entry exactly that old stays. Eviction happens only here, so
        // getPickpocketAttempt can still return a time older than 7 days if nothing has been
        // recorded since.
        pickpocketAttempts.values().removeIf(at -> nowMillis - at > PICKPOCKET_FORGET_MILLIS);
        pickpocketAttempts.put(victimId, nowMillis);
    }

    public boolean isKnown(String spellId) {
        return progress.containsKey(spellId);
    }

    public void addSpell(String spellId) {
        // putIfAbsent makes relearning a no-op: an existing spell keeps its level, its XP and its
        // place in learn order.
        progress.putIfAbsent(spellId, new SpellProgress());
    }

    /** Unmodifiable learned spell ids, in learn order. */
    public Set<String> getLearnedSpells() {
        // The view is live, so spells added later appear in it, but callers cannot remove spells
        // through it.
        return Collections.unmodifiableSet(progress.keySet());
    }

    /** Current level of a known spell, or 0 if not learned. */
    public int getLevel(String spellId) {
        SpellProgress p = progress.get(spellId);
        return p != null ? p.level : 0;
    }

    public double getXp(String spellId) {
        SpellProgress p = progress.get(spellId);
        // 0 is returned both for an unknown spell and for a known spell with no XP; isKnown tells
        // them apart.
        return p != null ? p.xp : 0;
    }

    public void setProgress(String spellId, int level, double xp) {
        SpellProgress p = progress.get(spellId);
        // Unknown spells are ignored rather than added. Because of the clamps, setProgress(id, 0,
        // -5) stores level 1 and XP 0.
        if (p == null) return;
        p.level = Math.max(1, level);
        p.xp = Math.max(0, xp);
    }

    /** True while a live ongoing effect is up (cooldown stamped {@link #EFFECT_ACTIVE}). */
    public boolean isEffectActive(String spellId) {
        // A spell with no entry reads as expiry 0, so it is never reported active.
        return getCooldownExpiry(spellId) == EFFECT_ACTIVE;
    }

    /** Absolute game-time the cooldown ends, or 0 if none. */
    public long getCooldownExpiry(String spellId) {
        Long expiry = cooldowns.get(spellId);
        return expiry != null ? expiry : 0L;
    }

    public void setCooldownExpiry(String spellId, long gameTick) {
        // Overwrites any previous expiry and does not require the spell to be known; passing
        // EFFECT_ACTIVE marks a live effect.
        cooldowns.put(spellId, gameTick);
    }

    /** Read-only view of the absolute-gameTick cooldown map. */
    public Map<String, Long> getCooldowns() {
        return Collections.unmodifiableMap(cooldowns);
    }

    public void clearCooldowns() {
        cooldowns.clear();
    }

    public void clearAll() {
        // Pickpocket attempts are left in place; only spells and cooldowns are cleared.
        progress.clear();
        cooldowns.clear();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();

        // The learned list keeps ids in map order so load can rebuild learn order, while level and
        // XP go into a separate compound keyed by spell id.
        ListTag list = new ListTag();
        CompoundTag progressTag = new CompoundTag();
        for (Map.Entry<String, SpellProgress> e : progress.entrySet()) {
            list.add(StringTag.m_129297_(e.getKey()));
            CompoundTag one = new CompoundTag();
            one.m_128405_(KEY_LEVEL, e.getValue().level);
            one.m_128347_(KEY_XP, e.getValue().xp);
            progressTag.m_128365_(e.getKey(), one);
        }
        tag.m_128365_(KEY_LEARNED, list);
        tag.m_128365_(KEY_PROGRESS, progressTag);

        CompoundTag cooldownTag = new CompoundTag();
        for (Map.Entry<String, Long> e : cooldowns.entrySet()) {
            cooldownTag.m_128356_(e.getKey(), e.getValue());
        }
        tag.m_128365_(KEY_COOLDOWNS, cooldownTag);

        // The pickpocket section is written only when at least one attempt is stored.
        if (!pickpocketAttempts.isEmpty()) {
            CompoundTag attemptTag = new CompoundTag();
            for (Map.Entry<UUID, Long> e : pickpocketAttempts.entrySet()) {
                attemptTag.m_128356_(e.getKey().toString(), e.getValue());
            }
            tag.m_128365_(KEY_PICKPOCKET, attemptTag);
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        progress.clear();
        cooldowns.clear();
        pickpocketAttempts.clear();

        // 8 = string tag type
        ListTag list = tag.m_128437_(KEY_LEARNED, 8);
        for (int i = 0; i < list.size(); i++) {
            // putIfAbsent collapses duplicate ids in the list and keeps the first position.
            progress.putIfAbsent(list.m_128778_(i), new SpellProgress());
        }

        CompoundTag progressTag = tag.m_128469_(KEY_PROGRESS);
        for (String spellId : progressTag.m_128431_()) {
            CompoundTag one = progressTag.m_128469_(spellId);
            // computeIfAbsent also adds ids that appear only in the progress compound, placing
            // them after the listed ones. Level and XP get the same clamps as in setProgress.
            SpellProgress p = progress.computeIfAbsent(spellId, k -> new SpellProgress());
            p.level = Math.max(1, one.m_128451_(KEY_LEVEL));
            p.xp = Math.max(0, one.m_128459_(KEY_XP));
        }

        CompoundTag cooldownTag = tag.m_128469_(KEY_COOLDOWNS);
        for (String spellId : cooldownTag.m_128431_()) {
            // Expiries are copied unchanged, including EFFECT_ACTIVE markers.
            cooldowns.put(spellId, cooldownTag.m_128454_(spellId));
        }

        CompoundTag attemptTag = tag.m_128469_(KEY_PICKPOCKET);
        for (String key : attemptTag.m_128431_()) {
            try {
                pickpocketAttempts.put(UUID.fromString(key), attemptTag.m_128454_(key));
            } catch (IllegalArgumentException ignored) {
                // Skip keys that are not valid UUIDs.
            }
        }
    }
}
