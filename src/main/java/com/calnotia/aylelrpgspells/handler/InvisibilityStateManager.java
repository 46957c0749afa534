/*
 * Holds the server's record of who is invisible, as a concurrent map from player UUID to an
 * InvisibilityState. Each state carries the spell id, expiry, drain schedule and boon flags.
 * setInvisible stamps a new state from the caster's current game time, the tick handler reads and
 * removes entries through getAllActive, and the combat and death handlers query or clear them.
 * Neither setInvisible nor the constructor sets the boon flags; they are public mutable fields on
 * the stored object. On logout the entry is removed, veil boons are revoked, clients are told, and
 * the spell goes on cooldown without a client sync.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.spell.builtin.InvisibilitySpellDefinition;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class InvisibilityStateManager {

    /**
     * Tracks one caster's active invisibility window: duration expiry and
     * mana/hunger drain scheduling.
     */
    public static final class InvisibilityState {
        public final String  spellId;
        /**
         * This is the absolute game time at which the tick handler ends the state, or
         * Long.MAX_VALUE when no positive duration was given.
         */
        public final long    expiryGameTime;

        /**
         * This amount is taken from mana or endurance each mana interval when Leveling is loaded;
         * zero or less disables the drain.
         */
        public final double  manaDrainAmount;
        public final int     manaDrainIntervalTicks;
        /**
         * These food points are taken each hunger interval, but only when Leveling is absent.
         */
        public final int     hungerDrainAmount;
        public final int     hungerDrainIntervalTicks;

        /**
         * These are package-private so the drain handler can advance them, and both start at the
         * cast tick, so the first charge falls one full interval after casting.
         */
        long lastManaDrainTick;
        long lastHungerDrainTick;

        public boolean swiftVeil;
        public boolean acrobat;

        /** Patient shadow: stillness tracking. */
        public boolean patientShadow;
        /** Endurance regen factor applied while the player is still. */
        public double  patientRegenFactor;
        /**
         * This many ticks of stillness are needed before isStill returns true.
         */
        public int     patientStillTicks = 20;

        /** Blinding strike: breaking via a hit on another entity blinds it. */
        public boolean blindingStrike;
        public int     blindingTicks;

        /**
         * The last sampled position, compared against the next sample to detect movement.
         */
        private double lastX, lastY, lastZ;
        private long   stillSince = Long.MIN_VALUE; // MIN_VALUE = never sampled
        private long   lastTrackedTick;

        /** Feed the current position each tick; records when the player became still. */
        public void trackStillness(double x, double y, double z, long now) {
            // Until the first sample the last position is all zeros, so the first call always
            // resets the timer through the MIN_VALUE test rather than the distance test.
            double dx = x - lastX, dy = y - lastY, dz = z - lastZ;
            // Any movement beyond a tiny threshold restarts the stillness timer
            if (stillSince == Long.MIN_VALUE || (dx * dx + dz * dz) > 1.0e-4 || Math.abs(dy) > 0.01) {
                stillSince = now;
            }
            lastX = x; lastY = y; lastZ = z;
            lastTrackedTick = now;
        }

        /** True once the player has stood still past the configured threshold. */
        public boolean isStill() {
            // Stillness is measured up to the last tracked tick, not the current one: still since
            // 1000, last tracked at 1020 and a threshold of 20 gives true.
            return stillSince != Long.MIN_VALUE && (lastTrackedTick - stillSince) >= patientStillTicks;
        }

        /**
         * The constructor is package-private, so states are made through setInvisible, and the
         * boon fields keep their defaults of false, zero and a 20-tick stillness threshold.
         */
        InvisibilityState(
                String spellId, long expiryGameTime, long startTick,
                double manaDrainAmount, int manaDrainIntervalTicks,
                int hungerDrainAmount, int hungerDrainIntervalTicks) {
            this.spellId                  = spellId;
            this.expiryGameTime           = expiryGameTime;
            this.manaDrainAmount          = manaDrainAmount;
            this.manaDrainIntervalTicks   = manaDrainIntervalTicks;
            this.hungerDrainAmount        = hungerDrainAmount;
            this.hungerDrainIntervalTicks = hungerDrainIntervalTicks;
            this.lastManaDrainTick        = startTick;
            this.lastHungerDrainTick      = startTick;
        }
    }

    /**
     * A ConcurrentHashMap lets the tick handler remove entries through its iterator while the
     * other static methods read and write the same map.
     */
    private static final Map<UUID, InvisibilityState> ACTIVE = new ConcurrentHashMap<>();

    private InvisibilityStateManager() {}

    public static boolean isInvisible(UUID playerId) {
        return !ACTIVE.isEmpty() && ACTIVE.containsKey(playerId);
    }

    public static InvisibilityState getState(UUID playerId) {
        return ACTIVE.get(playerId);
    }

    /**
     * Endurance regen multiplier while stealthed: 1.0 for shadow_veil,
     * the clamped patient regen factor while still under patient shadow, otherwise 0.
     */
    public static double getStealthEnduranceRegenFactor(UUID playerId) {
        InvisibilityState s = ACTIVE.isEmpty() ? null : ACTIVE.get(playerId);
        // shadow_veil gives full regeneration whether or not the player moves, and it is checked
        // before patient shadow.
        if (s != null && "shadow_veil".equals(s.spellId)) return 1.0;
        // The factor is clamped to 0..1, so a configured 1.5 yields 1.0 and -0.2 yields 0.0.
        if (s != null && s.patientShadow && s.isStill()) return Math.max(0.0, Math.min(1.0, s.patientRegenFactor));
        return 0.0;
    }

    /** True if any invisibility state is currently active. */
    public static boolean hasAnyActive() {
        return !ACTIVE.isEmpty();
    }

    /** Returns a live view of all active invisibility states (used by the tick handler). */
    public static Map<UUID, InvisibilityState> getAllActive() {
        // The map itself is returned, not a copy, so removals through its iterator remove states
        // for every caller.
        return ACTIVE;
    }

    /**
     * Store the invisibility state. Broadcasting to clients is done separately.
     */
    public static void setInvisible(
            ServerPlayer player, String spellId, int maxDurationTicks,
            double manaDrainAmount, int manaDrainIntervalTicks,
            int hungerDrainAmount, int hungerDrainIntervalTicks) {

        long now    = player.m_9236_().m_46467_();
        // A non-positive duration means no expiry, since Long.MAX_VALUE keeps now >= expiry false.
        // Example: game time 5000 with 600 ticks expires at 5600.
        long expiry = maxDurationTicks > 0 ? now + maxDurationTicks : Long.MAX_VALUE;
        // put replaces any earlier state for the same player, discarding its boon flags and drain
        // timing.
        ACTIVE.put(player.m_20148_(), new InvisibilityState(
                spellId, expiry, now,
                manaDrainAmount, manaDrainIntervalTicks,
                hungerDrainAmount, hungerDrainIntervalTicks));
    }

    public static InvisibilityState clearInvisible(UUID playerId) {
        // Returns the removed state, or null when the player was not invisible, so callers can
        // broadcast only on a real change.
        return ACTIVE.remove(playerId);
    }

    /**
     * Remove invisibility on disconnect and put the spell on cooldown.
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        InvisibilityState removed = ACTIVE.remove(player.m_20148_());
        // Revoke veil boons on disconnect
        InvisibilitySpellDefinition.removeVeilBoons(player);
        if (removed != null) {
            InvisibilityBroadcaster.broadcast(player, false);
            ISpellDefinition spell = SpellRegistry.get(removed.spellId);
            // Unlike expiry or death, logout puts the spell on cooldown, using the variant that
            // skips syncing to the disconnecting player. An unregistered spell id skips the
            // cooldown.
            if (spell != null) SpellCastManager.setCooldownWithoutSync(player, spell);
        }
    }
}
