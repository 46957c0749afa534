/*
 * Runs the server side of the frost spells from static maps that every call shares: a weak-keyed
 * stack table used only when the leveling bridge is absent, a weak-keyed shatter table that
 * markShatter arms and onFrozenEnded consumes, and per-player Path records keyed by UUID.
 * startPath registers a Path, and onServerTick advances every path once per tick end through slam,
 * scheduled wave hits, floe, glide and break, dropping it when tickPath returns false. endPath is
 * the single teardown for restarts, ticks, logout and dimension change, and it arms a fall-grace
 * entry that onLivingFall consumes. All damage goes through strike, which reports landed hits to
 * progression.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.entity.FrostFloeEntity;
import com.calnotia.aylelrpgspells.network.FrostSpellEffectPacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.FrostBoltSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.FrostPathSpellDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.Tags;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server side of the frost spells: standalone frost stacks (used when Leveling Mod is absent),
 * the Frost Bolt impact effects and frozen-target shatter, and the Frost Path
 * slam / wave / floe / glide sequence.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class FrostSpellManager {

    /* ============================================================
     * Standalone (no Leveling Mod) frost-weaken stacks
     * ============================================================ */

    private static final Map<LivingEntity, int[]> STANDALONE_STACKS = new WeakHashMap<>();
    /**
     * Stack window in game ticks: the tally holds at full count for this long after the latest
     * application, and the visible slowness lasts this long.
     */
    private static final int STANDALONE_STACK_TICKS = 300;
    /**
     * After the window, the tally loses one stack every this many ticks.
     */
    private static final int STANDALONE_DECAY_TICKS = 40;
    /**
     * A non-boss freezes when its tally reaches this value, so a stored tally never exceeds one
     * less; bosses never freeze and stay capped at one less.
     */
    private static final int STANDALONE_MAX_STACKS = 5;
    /**
     * Length of both the stun and the imprison applied on a freeze.
     */
    private static final int STANDALONE_FREEZE_TICKS = 20;

    /**
     * Adds frost stacks to the target: routed through {@link LevelingBridge#addFrostStacks} when
     * Leveling Mod is loaded, otherwise handled by the standalone stack count.
     *
     * @return {@code true} when the stacks froze the target
     */
    public static boolean addFrostStacks(LivingEntity source, LivingEntity target, int count) {
        // Returns false before any state is touched for a null target, a count of zero or less, or
        // when either of the shown target and level checks fails.
        if (target == null || count <= 0 || !target.m_6084_() || target.m_9236_().m_5776_()) {
            return false;
        }
        // With the bridge loaded it owns all stack bookkeeping, and STANDALONE_STACKS is never
        // written.
        if (LevelingBridge.isLoaded()) {
            return LevelingBridge.addFrostStacks(source, target, count);
        }
        return standaloneStacks(source, target, count);
    }

    /**
     * Adds count to the decayed leftover, then either freezes the target and clears its tally, or
     * stores the capped tally and reapplies slowness at amplifier stacks - 1; returns true only on
     * a freeze.
     */
    private static boolean standaloneStacks(LivingEntity source, LivingEntity target, int count) {
        if (target instanceof Player p && (p.m_7500_() || p.m_5833_())) {
            return false;
        }
        // Having both effects counts as frozen, so new stacks are ignored and nothing is stored
        // until one of them ends.
        if (target.m_21023_(ModMobEffects.IMPRISONED.get())
                && target.m_21023_(ModMobEffects.STUN.get())) {
            return false; // already frozen
        }
        // Timestamp of this application; it is stored as an int beside the tally at the put below.
        long now = target.m_9236_().m_46467_();
        int[] entry = STANDALONE_STACKS.get(target);
        // Example: entry {3, t0} read at t0 + 100 still gives 3, and adding count 2 gives 5, which
        // freezes a non-boss.
        int stacks = standaloneLeft(entry, now) + count;
        boolean boss = isBoss(target);
        // Bosses skip this branch on any tally and fall through to the cap.
        if (!boss && stacks >= STANDALONE_MAX_STACKS) {
            // Reaching the maximum freezes: reset the stack tally, drop the slowness,
            // and apply stun + imprison.
            STANDALONE_STACKS.remove(target);
            // Slowness is removed before the freeze effects go on, so the frozen target carries no
            // leftover slowness.
            target.m_21195_(MobEffects.f_19597_);
            target.m_147207_(new MobEffectInstance(ModMobEffects.STUN.get(), STANDALONE_FREEZE_TICKS,
                    0, false, true, true), source);
            target.m_147207_(new MobEffectInstance(ModMobEffects.IMPRISONED.get(), STANDALONE_FREEZE_TICKS,
                    0, false, true, true), source);
            target.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    SoundEvents.f_144205_, SoundSource.HOSTILE, 1.0F, 0.8F);
            return true;
        }
        // Example: a boss at 4 that gains 3 reaches 7 and is stored as 4.
        stacks = Math.min(stacks, STANDALONE_MAX_STACKS - 1);
        // The entry is replaced with the current time, so every application restarts the full
        // window for the whole tally.
        STANDALONE_STACKS.put(target, new int[]{stacks, (int) now});
        // Chain the lower slowness levels as hidden effects, each lasting one decay step longer
        // than the level above it, so the slowness steps down as it expires.
        MobEffectInstance hidden = null;
        // Builds the decay chain so the visible amplifier matches standaloneLeft; for stacks 3 the
        // main effect is amplifier 2 for 300 ticks, wrapping amplifier 1 for 340, wrapping
        // amplifier 0 for 380.
        for (int k = 1; k < stacks; k++) {
            hidden = new MobEffectInstance(MobEffects.f_19597_,
                    STANDALONE_STACK_TICKS + STANDALONE_DECAY_TICKS * (stacks - k), k - 1,
                    false, true, true, hidden, Optional.empty());
        }
        // When a slowness is already present the main instance is applied alone, with no chain
        // beneath it.
        if (target.m_21023_(MobEffects.f_19597_)) {
            hidden = null; // already slowed: apply without the hidden chain
        }
        // The amplifier is stacks - 1, so a single stack gives amplifier 0.
        target.m_147207_(new MobEffectInstance(MobEffects.f_19597_, STANDALONE_STACK_TICKS,
                stacks - 1, false, true, true, hidden, Optional.empty()), source);
        return false;
    }

    /** Stacks left after decay: full count within the stack window, then one less per decay step. */
    private static int standaloneLeft(int[] entry, long now) {
        // A target with no entry has no leftover stacks.
        if (entry == null) {
            return 0;
        }
        long elapsed = now - entry[1];
        if (elapsed < STANDALONE_STACK_TICKS) {
            return entry[0];
        }
        // Example: entry {4, t} at elapsed 385 gives 4 - 1 - (85 / 40 = 2) = 1; at elapsed exactly
        // 300 it gives 3.
        return Math.max(0, entry[0] - 1
                - (int) ((elapsed - STANDALONE_STACK_TICKS) / STANDALONE_DECAY_TICKS));
    }

    /**
     * Uses the bridge's boss test when it is loaded, otherwise the entity type's Forge BOSSES tag.
     */
    private static boolean isBoss(LivingEntity entity) {
        return LevelingBridge.isLoaded() ? LevelingBridge.isBoss(entity)
                : entity.m_6095_().m_204039_(Tags.EntityTypes.BOSSES);
    }

    /* ============================================================
     * Frost Bolt: impact effects + frozen-target shatter
     * ============================================================ */

    /** A frozen mob's shatter snapshot, consumed when its freeze ends. */
    private record Shatter(LivingEntity caster, int spellLevel) {}

    /** Frozen mobs from flagged bolt hits — { target -> shatter snapshot }. */
    private static final Map<LivingEntity, Shatter> SHATTERS = new WeakHashMap<>();

    /**
     * Arms the target's shatter at the given spell level. No-op when target or caster is null.
     */
    public static void markShatter(LivingEntity target, LivingEntity caster, int spellLevel) {
        // A missing target or caster leaves any snapshot already stored for that target in place.
        if (target == null || caster == null) {
            return;
        }
        // A later mark replaces the earlier one, so the latest caster and level win.
        SHATTERS.put(target, new Shatter(caster, spellLevel));
    }

    /**
     * A bolt struck something: send the burst (and floor effect when there is ground below) to
     * nearby clients and play the impact sound. {@code froze} enlarges the effects.
     */
    public static void sendBoltImpact(Level level, double x, double y, double z, boolean froze) {
        // Returns without effects or sound when the level is not a ServerLevel.
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        // Resolve the ground beneath the impact point (NaN when nothing solid is below).
        double ground = groundBelow(server, x, y, z);
        // The burst uses 16 as its count argument, size 0.8, or 1.2 when the hit froze, and
        // carries the ground height, which may be NaN.
        sendNear(server, x, y, z, FrostSpellEffectPacket.burst(x, y, z, 16, froze ? 1.2F : 0.8F, ground));
        // The floor effect is sent only when groundBelow found a surface, and it is placed at that
        // surface height.
        if (!Double.isNaN(ground)) {
            // Floor effect at a random rotation.
            sendNear(server, x, ground, z, FrostSpellEffectPacket.floor(x, ground, z, froze ? 1.6F : 1.2F, froze ? 1.6F : 2.2F, server.f_46441_.m_188501_() * 90.0F));
        }
        // The sound plays at the impact point, not at the ground.
        server.m_6263_(null, x, y, z, ModSounds.MAGE_FROST_BOLT_IMPACT.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    /**
     * Fired when a frozen mob's freeze ends: if a shatter was armed for it, bursts at its centre
     * and damages and frost-stacks the other living entities within the shatter radius, at the
     * level recorded by {@link #markShatter}.
     */
    public static void onFrozenEnded(LivingEntity frozen) {
        // Fast exit for the common case of no armed shatters.
        if (SHATTERS.isEmpty() || frozen == null) {
            return;
        }
        // The entry is removed before the later checks, so an armed shatter is consumed at most
        // once even when those checks abort.
        Shatter shatter = SHATTERS.remove(frozen);
        if (shatter == null || !(frozen.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        LivingEntity caster = shatter.caster;
        // The caster must not be removed and must be in the same level as the frozen mob.
        if (caster == null || caster.m_213877_() || caster.m_9236_() != level) {
            return;
        }
        FrostBoltSpellDefinition spell = FrostBoltSpellDefinition.INSTANCE;
        // Radius, damage percent and stack count come from the shared definition; the recorded
        // spell level only feeds the damage in strike.
        double radius = spell.getShatterRadius();
        // Percent becomes a fraction, e.g. 50 gives 0.5, which scales both the base damage and the
        // ratio in strike.
        double factor = spell.getShatterDamagePercent() / 100.0;
        int stacks = spell.getShatterFrostStacks();

        // Centre is the mob's position raised by half its height.
        Vec3 center = frozen.m_20182_().m_82520_(0.0, frozen.m_20206_() * 0.5, 0.0);
        // The burst's ground level is the frozen mob's feet.
        sendNear(level, center.f_82479_, center.f_82480_, center.f_82481_,
                FrostSpellEffectPacket.burst(center.f_82479_, center.f_82480_, center.f_82481_, 16, 1.0F, frozen.m_20186_()));
        level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_,
                SoundEvents.f_144050_, SoundSource.PLAYERS, 1.0F, 1.2F);

        // Squared radius, compared against the squared distance below.
        double r2 = radius * radius;
        // Box query around the centre, then a radial filter inside the loop.
        for (LivingEntity other : level.m_45976_(LivingEntity.class,
                new AABB(center, center).m_82400_(radius))) {
            // Skips the frozen mob itself, the caster, targets that fail the shown life check, and
            // anything canAffect rejects.
            if (other == frozen || other == caster || !other.m_6084_()
                    || !SpellCastManager.canAffect(caster, other)) {
                continue;
            }
            // Distance check padded by the entity's width so wide mobs near the edge still count.
            if (other.m_20238_(center) > r2 + other.m_20205_()) {
                continue;
            }
            // A factor of zero or less skips damage, but stacks can still apply.
            if (factor > 0) {
                strike(caster, spell, shatter.spellLevel, other, factor);
            }
            // Stacks are added even when the strike missed, as long as the target passes the life
            // check.
            if (stacks > 0 && other.m_6084_()) {
                // These stacks can freeze the neighbour, but this does not arm a shatter on it.
                addFrostStacks(caster, other, stacks);
            }
        }
    }

    /* ============================================================
     * Frost Path: in-flight state and tick
     * ============================================================ */

    private static final class Path {
        /**
         * Caster; the path is keyed by this player's UUID in PATHS.
         */
        final ServerPlayer player;
        final FrostPathSpellDefinition spell;
        /**
         * Spell level, not the world level.
         */
        final int level;
        final float dirX; // cast-time horizontal heading, unit length
        final float dirZ;
        /**
         * Radius, distance, root length and stack count are read from the spell once at cast and
         * stay fixed for the whole path.
         */
        final double radius;
        final double distance;
        final int rootTicks;
        final int stacks;
        /**
         * Ticks since cast; tickPath increments it before use, so the first tick is 1.
         */
        int age;
        /**
         * Player position recorded at PATH_GLIDE_START.
         */
        Vec3 glideFrom;
        /**
         * Non-null from PATH_FLOE until endPath discards it.
         */
        FrostFloeEntity floe;
        // (target, arrival-tick) pairs scheduled at the slam, consumed when the wave reaches each.
        final List<PendingHit> hits = new ArrayList<>();

        Path(ServerPlayer player, FrostPathSpellDefinition spell, int level) {
            this.player = player;
            this.spell = spell;
            this.level = level;
            // Converts yaw from degrees to radians (π / 180).
            float yaw = player.m_146908_() * 0.017453292F;
            this.dirX = -Mth.m_14031_(yaw);
            this.dirZ = Mth.m_14089_(yaw);
            this.radius = spell.getWaveRadius();
            this.distance = spell.getGlideDistance(level);
            this.rootTicks = spell.getRootTicks(level);
            this.stacks = spell.getFrostStacks();
        }
    }

    /** One scheduled wave strike: {@code target} is hit at {@code tick}. */
    private record PendingHit(LivingEntity target, int tick) {}

    /**
     * One running path per player, keyed by UUID; entries leave only through stop, startPath, or
     * the removeIf in onServerTick.
     */
    private static final Map<UUID, Path> PATHS = new HashMap<>();
    /** UUID → game time until which fall damage is forgiven. */
    private static final Map<UUID, Long> FALL_SAFE = new HashMap<>();
    /**
     * Fall grace lasts 100 game ticks after a path ends at or after glide start.
     */
    private static final int FALL_SAFE_TICKS = 100;

    /* ---------- Path timeline (ticks since cast) ---------- */

    public static final int PATH_SLAM = 6;
    /**
     * Timeline ticks are compared with Path.age, which starts at 1; the glide packet's 30 ticks
     * equal PATH_GLIDE_END minus PATH_GLIDE_START.
     */
    public static final int PATH_FLOE = 16;
    public static final int PATH_GLIDE_START = 20;
    public static final int PATH_GLIDE_END = 50;
    public static final int PATH_BREAK = 52;
    /** Ticks the wave takes to travel its full radius. */
    private static final double PATH_WAVE_TICKS = 8.4;

    /**
     * Starts a Frost Path for the player, ending any path already running, and broadcasts the
     * cast gesture.
     */
    public static void startPath(ServerPlayer player, FrostPathSpellDefinition spell, int spellLevel) {
        // The old path is removed and torn down first, so its floe is discarded and any glide
        // cancelled before the new path is stored.
        Path old = PATHS.remove(player.m_20148_());
        if (old != null) {
            endPath(old, false);
        }
        // A new path starts at age 0, so its slam comes six ticks later.
        PATHS.put(player.m_20148_(), new Path(player, spell, spellLevel));
        SpellCastManager.broadcastGesture(player, "cast_frost_path");
    }

    /** One tick of one path: slam, wave hits, floe, glide, break. False → finished. */
    private static boolean tickPath(Path p) {
        ServerPlayer player = p.player;
        // Tears down and returns false; the caller's removeIf then drops the path without calling
        // endPath again.
        if (player.m_213877_() || !player.m_6084_()) {
            endPath(p, false); // disconnected / dead
            return false;
        }
        ServerLevel level = player.m_284548_();
        // Pre-increment, so the slam runs when the sixth tick is reached.
        int t = ++p.age;

        // No fall damage accumulates while the path runs.
        player.f_19789_ = 0.0F;

        // Age rises by one each tick, so the slam runs exactly once.
        if (t == PATH_SLAM) {
            slam(p, level);
        }
        // Hits exist only after the slam; the earliest arrival is PATH_SLAM, so an overlapping
        // target is hit on the slam tick itself.
        if (!p.hits.isEmpty()) {
            Iterator<PendingHit> it = p.hits.iterator();
            while (it.hasNext()) {
                PendingHit hit = it.next();
                // The wave has not reached this target yet.
                if (hit.tick > t) {
                    continue;
                }
                it.remove(); // the wave has reached this target
                // A target that died or left after the slam is filtered inside waveHit.
                waveHit(p, level, hit.target);
            }
        }
        if (t == PATH_FLOE) {
            // The floe is created with the cast-time heading; the path keeps it so endPath can
            // discard it.
            p.floe = FrostFloeEntity.create(level, player, p.dirX, p.dirZ, 4, 34);
            level.m_7967_(p.floe);
            sendNear(level, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    FrostSpellEffectPacket.burst(player.m_20185_(), player.m_20186_() + 0.2, player.m_20189_(), 8, 0.5F, player.m_20186_()));
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_144053_, SoundSource.PLAYERS, 1.0F, 0.8F);
        }
        // The glide packet goes only to the caster, with the glide distance and 30 ticks.
        if (t == PATH_GLIDE_START) {
            p.glideFrom = player.m_20182_();
            ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                    FrostSpellEffectPacket.glide(p.dirX, p.dirZ, (float) p.distance, 30));
        }
        // Checked only for ages 22 to 50; a wall stop ends the path with the stand-up gesture.
        if (t > PATH_GLIDE_START + 1 && t <= PATH_GLIDE_END && player.f_19862_) {
            // Ran into a wall mid-glide.
            endPath(p, true);
            return false;
        }
        // Normal end at age 52; ages 51 and 52 fall outside the wall check.
        if (t >= PATH_BREAK) {
            endPath(p, false);
            return false;
        }
        return true;
    }

    /**
     * The slam: sends the wave effect, plays the freeze sound and schedules a hit for every
     * affected entity within the wave radius, delayed by its distance from the player.
     */
    private static void slam(Path p, ServerLevel level) {
        // Sends the wave effect, plays the freeze sound and schedules a hit for each affected
        // entity, delayed by its distance from the player.
        ServerPlayer player = p.player;
        Vec3 at = player.m_20182_();
        // The floor effect lasts for the wave travel plus the root duration.
        float floorSeconds = (float) ((PATH_WAVE_TICKS + p.rootTicks) / 20.0 + 0.3);
        sendNear(level, at.f_82479_, at.f_82480_, at.f_82481_,
                FrostSpellEffectPacket.wave(at.f_82479_, at.f_82480_, at.f_82481_, (float) p.radius, floorSeconds));
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, ModSounds.MAGE_FROST_PATH_FREEZE.get(),
                SoundSource.PLAYERS, 1.2F, 1.0F);
        // Horizontal distance from the slam point to the entity's near edge.
        double r = p.radius;
        // Box grown by the radius horizontally and 1.5 vertically around the player's box; the
        // horizontal distance is checked per entity.
        for (LivingEntity e : level.m_45976_(LivingEntity.class,
                player.m_20191_().m_82377_(r, 1.5, r))) {
            if (e == player || !e.m_6084_() || !SpellCastManager.canAffect(player, e)) {
                continue;
            }
            double dx = e.m_20185_() - at.f_82479_;
            double dz = e.m_20189_() - at.f_82481_;
            // Subtracting half the width measures to the near edge; the result is negative when
            // the entity overlaps the slam point.
            double d = Math.sqrt(dx * dx + dz * dz) - e.m_20205_() * 0.5;
            if (d > r) {
                continue;
            }
            // Arrival tick: the slam tick plus the wave's travel time to this distance.
            int tick = PATH_SLAM + (int) Math.round(PATH_WAVE_TICKS * Math.min(1.0, Math.max(0.0, d) / r * 0.85));
            // The target reference is kept until its tick even if it dies in the meantime.
            p.hits.add(new PendingHit(e, tick));
        }
    }

    /** The wave reaching {@code target}: damage, stacks, root + the feet effect. */
    private static void waveHit(Path p, ServerLevel level, LivingEntity target) {
        ServerPlayer owner = p.player;
        // Re-checks the target, since it may have died, been removed or changed level since the
        // slam.
        if (!target.m_6084_() || target.m_213877_() || target.m_9236_() != level) {
            return;
        }
        // Stacks and root follow only when the damage landed and the target passed the life check
        // again.
        if (!strike(owner, p.spell, p.level, target, 1.0) || !target.m_6084_()) {
            return;
        }
        if (p.stacks > 0) {
            addFrostStacks(owner, target, p.stacks);
        }
        // Bosses take damage and stacks but are never rooted.
        if (p.rootTicks > 0 && !isBoss(target)) {
            target.m_147207_(new MobEffectInstance(ModMobEffects.IMPRISONED.get(),
                    p.rootTicks, 0, false, true, true), owner);
            // The feet effect lasts as long as the root actually applied.
            MobEffectInstance placed = target.m_21124_(ModMobEffects.IMPRISONED.get());
            // Duration of the imprison actually present after the apply; 0 when it is absent,
            // which skips the packet and sound.
            int ticks = placed != null ? placed.m_19557_() : 0;
            if (ticks > 0) {
                sendNear(level, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                        FrostSpellEffectPacket.feet(target.m_19879_(), ticks));
                level.m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
                        SoundEvents.f_144048_, SoundSource.PLAYERS, 1.0F, 0.7F);
            }
        }
    }

    /** Removes the floe, cancels an active glide, grants fall grace and plays the end effects. */
    private static void endPath(Path p, boolean wall) {
        // Shared teardown for every end of a path: discards the floe, cancels an active glide,
        // grants fall grace and plays the end effects.
        ServerPlayer player = p.player;
        // Records whether a floe still existed; this decides the end burst, the sound and the
        // gesture below.
        boolean hadFloe = p.floe != null && !p.floe.m_213877_();
        if (hadFloe) {
            p.floe.m_146870_();
        }
        // Cleared so a second teardown of the same path does not touch the floe again.
        p.floe = null;

        // For a removed player only the floe is handled; no packet, no grace and no effects
        // follow.
        if (player.m_213877_()) {
            return;
        }
        // From glide start onward the caster gets fall grace, including the normal break at 52;
        // the cancel packet is sent only up to age 50.
        if (p.age >= PATH_GLIDE_START) {
            if (p.age <= PATH_GLIDE_END) {
                // Cancel the client's glide.
                ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                        FrostSpellEffectPacket.glide(0F, 0F, 0F, 0));
            }
            // Grace expiry is the current game time plus 100 ticks, e.g. time 1000 gives 1100.
            FALL_SAFE.put(player.m_20148_(), player.m_284548_().m_46467_() + FALL_SAFE_TICKS);
        }
        // A path that ended before its floe appeared, or after it vanished, plays no end burst,
        // sound or gesture.
        if (hadFloe) {
            ServerLevel level = player.m_284548_();
            sendNear(level, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    FrostSpellEffectPacket.burst(player.m_20185_(), player.m_20186_() + 0.25, player.m_20189_(), 22, 0.9F, player.m_20186_()));
            level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    ModSounds.MAGE_FROST_PATH_END.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            if (wall) {
                // Only a wall stop plays the stand-up gesture.
                SpellCastManager.broadcastGesture(player, "cast_frost_path_stand");
            }
        }
    }

    /* ============================================================
     * Shared strike + helpers
     * ============================================================ */

    /**
     * Spell damage: through Leveling Mod when loaded, indirect magic damage otherwise.
     * Returns whether the hit landed.
     */
    private static boolean strike(LivingEntity owner, ISpellDefinition spell,
                                  int level, LivingEntity target, double factor) {
        // strike returns whether the hit landed.
        boolean hit;
        if (LevelingBridge.isLoaded()) {
            // Bridge path: base damage and ratio are both scaled by factor and passed with the
            // spell's physical flag and element id.
            hit = LevelingBridge.dealSpellDamage(owner, target, null,
                    spell.getBaseDamage(level) * factor, spell.getRatioPercent(level) * factor,
                    spell.isPhysical(), spell.getElement().getId());
        } else {
            // Standalone path: the damage source is built from the owner for both its arguments,
            // and the amount is standalone damage times factor.
            hit = target.m_6469_(owner.m_269291_().m_269104_(owner, owner),
                    (float) (spell.getStandaloneDamage(level) * factor));
        }
        // Progression is credited only for landed hits by a ServerPlayer owner.
        if (hit && owner instanceof ServerPlayer player) {
            SpellProgressionManager.onSpellHit(player, spell, target);
        }
        return hit;
    }

    /**
     * The top Y of the first block with a collision shape at or up to three blocks below
     * (x, y, z); NaN when none is found.
     */
    private static double groundBelow(ServerLevel level, double x, double y, double z) {
        // Starts at the block containing y + 0.2; example: y 64.0 checks blocks 64, 63, 62 and 61.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(
                Mth.m_14107_(x), Mth.m_14107_(y + 0.2), Mth.m_14107_(z));
        // Four blocks in all: the start block and the three below it.
        for (int i = 0; i < 4; i++, pos.m_122184_(0, -1, 0)) {
            if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_()) {
                double top = level.m_8055_(pos).m_60812_(level, pos)
                        .m_83297_(Direction.Axis.Y);
                // Block Y plus the shape's top, e.g. a bottom slab at Y 63 gives 63.5 and a full
                // block gives 64.0.
                return pos.m_123342_() + top;
            }
        }
        // NaN tells callers there is no floor; they test it with Double.isNaN.
        return Double.NaN;
    }

    private static void sendNear(ServerLevel level, double x, double y, double z, FrostSpellEffectPacket packet) {
        // Delivers the packet to players within 64 blocks of the point in this level's dimension.
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(
                () -> new PacketDistributor.TargetPoint(x, y, z, 64.0, level.m_46472_())), packet);
    }

    /* ============================================================
     * Ticking + safety nets
     * ============================================================ */

    /** True when no path or fall grace is pending — keeps the per-tick loops off idle servers. */
    private static boolean isIdle() {
        // Shatters and standalone stacks are not counted here, since events drive them and no tick
        // work depends on them.
        return PATHS.isEmpty() && FALL_SAFE.isEmpty();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase only, and exits early when nothing is
        // pending.
        if (event.phase != TickEvent.Phase.END || isIdle()) return;
        MinecraftServer server = event.getServer();
        if (server == null) return;

        if (!PATHS.isEmpty()) {
            // removeIf calls tickPath on each path and drops those that return false; tickPath has
            // already called endPath for them.
            PATHS.values().removeIf(p -> !tickPath(p));
        }

        // The grace sweep runs only when the server's counter is a multiple of 10, so an entry can
        // outlive its expiry by up to nine ticks.
        if (!FALL_SAFE.isEmpty() && server.m_129921_() % 10 == 0) {
            var it = FALL_SAFE.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                ServerPlayer player = server.m_6846_().m_11259_(entry.getKey());
                // An entry is dropped when the player is not found, when either shown player check
                // holds, or when game time is past the stored expiry.
                if (player == null || player.m_20096_() || player.m_20069_()
                        || player.m_284548_().m_46467_() > entry.getValue()) {
                    it.remove();
                }
            }
        }
    }

    /** Cancels fall damage while a path runs or within its fall grace window. */
    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (isIdle() || !(event.getEntity() instanceof ServerPlayer player)) return;
        // A fall during a running path is always cancelled; otherwise the grace entry is consumed
        // by the first fall, so only one landing is forgiven.
        if (PATHS.containsKey(player.m_20148_()) || FALL_SAFE.remove(player.m_20148_()) != null) {
            event.setDistance(0.0F);
        }
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Dead mobs no longer shatter.
        if (!SHATTERS.isEmpty()) {
            // Removing the entry means a later onFrozenEnded for the dead mob finds nothing to
            // shatter.
            SHATTERS.remove(event.getEntity());
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Logout ends the path and also drops any fall grace.
            stop(player);
            FALL_SAFE.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // A dimension change ends the path, but any fall grace it grants is kept.
            stop(player);
        }
    }

    private static void stop(ServerPlayer player) {
        // Same remove-then-teardown order as startPath.
        Path p = PATHS.remove(player.m_20148_());
        if (p != null) {
            endPath(p, false);
        }
    }

    /**
     * No instances; all state is static.
     */
    private FrostSpellManager() {
    }
}
