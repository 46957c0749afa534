/*
 * Runs the server side of six arcane spells. Each cast method picks its targets, sends a
 * visual-effect packet to nearby clients, plays sounds and applies damage or effects. Anything
 * that lasts beyond one call is kept in static lists and maps. A single end-of-tick handler
 * advances a private tick counter, runs delayed tasks queued by later, then steps missile
 * channels, orbs, stases and singularities in that order. Two damage handlers read that shared
 * state: one banks damage taken by entities held in a stasis, the other caps a slammed player's
 * next fall damage. Logout drops only a player's channels and orbs, while server stop clears
 * everything.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.network.ElementalSpellEffectPacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.ArcaneBlastSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ArcaneMissilesSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ArcaneOrbSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.ArcaneTransferSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.SingularitySpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.TimeStasisSpellDefinition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side handling of the arcane spells: Arcane Blast, Arcane Transfer, Arcane Missiles,
 * Arcane Orb, Time Stasis and Singularity.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class ArcaneSpellManager {

    /**
     * A delayed action and the absolute serverTick at which onServerTick runs it; a due task runs
     * once and is dropped.
     */
    private record Task(long at, Runnable action) {
    }

    /**
     * Incremented once per END-phase server tick. Every deadline here (task times, channel starts,
     * stasis ends, crush expiry) is measured against it, and stopping the server does not reset
     * it.
     */
    private static long serverTick;
    private static final List<Task> TASKS = new ArrayList<>();
    /**
     * Holds tasks scheduled while onServerTick is iterating TASKS. Adding them straight to TASKS
     * then would break the running iterator, so they are merged in its finally block instead.
     */
    private static final List<Task> ADDED = new ArrayList<>();
    /**
     * True only while onServerTick runs tasks and steps spells; it selects which list later writes
     * to.
     */
    private static boolean ticking;

    /**
     * Schedules at least one tick ahead. Both later(0, a) and later(1, a) run on the next tick,
     * because the handler increments serverTick before it checks for due tasks.
     */
    private static void later(int ticks, Runnable action) {
        Task task = new Task(serverTick + Math.max(1, ticks), action);
        if (ticking) {
            ADDED.add(task);
        } else {
            TASKS.add(task);
        }
    }

    /**
     * Sends the packet to every client within 64 blocks of the point, in the same dimension as
     * level.
     */
    private static void send(ServerLevel level, Vec3 at, ElementalSpellEffectPacket packet) {
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                at.f_82479_, at.f_82480_, at.f_82481_, 64.0, level.m_46472_())), packet);
    }

    /**
     * Passing no excluded player means every nearby client hears the sound, the caster included.
     */
    private static void playAt(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.PLAYERS, volume, pitch);
    }

    // --------------------------------------------------------------------------
    // Arcane Blast — bolt on the target, optional shards and surcharge
    // --------------------------------------------------------------------------

    /** Marks the target while the blast is being cast. */
    public static void markBlast(ServerPlayer player, LivingEntity target, int castTicks) {
        // The fourth float is the cast time in seconds and never drops below 0.05; castTicks 30
        // gives 1.5. The last float grows with the target's width.
        send(player.m_284548_(), target.m_20182_(), new ElementalSpellEffectPacket(
                (byte) 40, new int[]{target.m_19879_()},
                target.m_20185_(), target.m_20186_(), target.m_20189_(),
                Math.max(1, castTicks) / 20f, 1f + target.m_20205_() * 0.5f));
        playAt(player.m_284548_(), player.m_20182_().m_82520_(0, 1.2, 0),
                ModSounds.ARCANE_BLAST_CAST.get(), 0.7f, 1.0f);
    }

    /**
     * Performs one blast: gathers shard victims, paints the bolt, plays the release sounds,
     * strikes the target at full power and each shard victim at the shard percentage, then adds
     * one arcane charge.
     */
    public static void castBlast(ServerPlayer player, ArcaneBlastSpellDefinition spell, int level,
                                 LivingEntity target) {
        ServerLevel world = player.m_284548_();
        int charges = LevelingBridge.getArcaneCharges(player);
        // Visual size grows by 0.18 per arcane charge held before this blast, capped at four
        // charges. Two charges give 1.36; four or more give 1.72. Damage is not affected.
        float size = 1.0f + 0.18f * Math.min(4, charges);
        // Nearby victims hit by shards around the target.
        List<LivingEntity> shards = new ArrayList<>();
        if (spell.hasMilestone("arcane_blast_shards", level)) {
            double r = spell.getShardsRadius();
            // The query box reaches r horizontally but only 1.5 vertically. The test below then
            // keeps entities whose squared 3D distance to the target is within (r plus half their
            // width) squared; r 3 and width 0.6 allow up to 10.89.
            for (LivingEntity e : world.m_45976_(LivingEntity.class,
                    target.m_20191_().m_82377_(r, 1.5, r))) {
                // Skips the target itself, the caster, dead entities and anything canAffect
                // rejects.
                if (e == target || e == player || !e.m_6084_() || !SpellCastManager.canAffect(player, e)) {
                    continue;
                }
                if (e.m_20280_(target) <= (r + e.m_20205_() * 0.5) * (r + e.m_20205_() * 0.5)) {
                    shards.add(e);
                }
            }
        }
        // The target id comes first, followed by at most 15 shard ids. The packet therefore never
        // carries more than 16 ids, even when more victims are struck.
        int[] ids = new int[1 + Math.min(15, shards.size())];
        ids[0] = target.m_19879_();
        for (int i = 1; i < ids.length; i++) {
            ids[i] = shards.get(i - 1).m_19879_();
        }
        // Centers the effect and the impact sound at 55% of the target's height rather than at its
        // feet.
        Vec3 core = target.m_20182_().m_82520_(0, target.m_20206_() * 0.55, 0);
        // The last value is the shard radius only when at least one shard victim exists; otherwise
        // it is 0.
        send(world, core, new ElementalSpellEffectPacket(
                (byte) 41, ids,
                core.f_82479_, core.f_82480_, core.f_82481_, size,
                shards.isEmpty() ? 0f : (float) spell.getShardsRadius()));
        Vec3 hands = player.m_20182_().m_82520_(0, 1.2, 0);
        // surging is true only while trySurcharge runs castInstantlyForFree, so only a blast cast
        // inside that call gets this louder, lower-pitched layering.
        if (surging) {
            // Surcharged: louder release layered over the base cast sound.
            playAt(world, hands, ModSounds.ARCANE_BLAST_CAST.get(), 0.45f, 1.0f);
            playAt(world, hands, ModSounds.ARCANE_SIGNATURE.get(), 1.0f, 0.8f);
            playAt(world, core, ModSounds.ARCANE_IMPACT.get(), 1.25f, 0.85f);
        } else {
            playAt(world, hands, ModSounds.ARCANE_SIGNATURE.get(), 1.0f, 1.0f);
            playAt(world, core, ModSounds.ARCANE_IMPACT.get(), 1.0f, 1.0f);
        }
        // The main target is struck before the shard victims. A victim already dead by its turn is
        // skipped by the alive check below.
        ElementalSpellManager.strike(player, spell, level, target, 1.0);
        // A shard percent of 40 gives a factor of 0.4 for every shard victim.
        double factor = spell.getShardsPercent() / 100.0;
        for (LivingEntity e : shards) {
            if (e.m_6084_()) {
                ElementalSpellManager.strike(player, spell, level, e, factor);
            }
        }
        // Each blast builds one arcane charge.
        LevelingBridge.addArcaneCharges(player, 1);
    }

    /** Surcharge proc: may cast a second, free blast; returns true when it did. */
    public static boolean trySurcharge(ServerPlayer player, ArcaneBlastSpellDefinition spell, int level) {
        // Three gates apply in order: the milestone unlocked at this level, enough arcane charges,
        // then a roll.
        if (!spell.hasMilestone("arcane_blast_surcharge", level)) {
            return false;
        }
        if (LevelingBridge.getArcaneCharges(player) < spell.getSurchargeMinCharges()) {
            return false;
        }
        // A uniform draw in [0, 1) times 100 succeeds only when it is below the chance. A chance
        // of 25 procs on a quarter of rolls, and 0 never procs.
        if (player.m_217043_().m_188500_() * 100.0 >= spell.getSurchargeChance()) {
            return false;
        }
        // The action-bar message and the gesture go out before the free cast happens.
        player.m_5661_(Component.m_237115_("message.aylelrpgspells.arcane_blast.surcharge")
                .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
        SpellCastManager.broadcastGesture(player, spell.getCastAnimation());
        // try/finally guarantees surging drops back to false even if the free cast throws, so
        // ordinary blasts keep the ordinary sounds.
        surging = true;
        try {
            SpellCastManager.castInstantlyForFree(player, spell, level);
        } finally {
            surging = false;
        }
        return true;
    }

    // --------------------------------------------------------------------------
    // Arcane Transfer — blink + trap
    // --------------------------------------------------------------------------

    public static void castTransfer(ServerPlayer player, ArcaneTransferSpellDefinition spell, int level) {
        ServerLevel world = player.m_284548_();
        Vec3 from = player.m_20182_();
        // Converts yaw from degrees to radians. The direction ignores pitch, so the blink is
        // always horizontal.
        float yaw = player.m_146908_() * 0.017453292F;
        Vec3 dir = new Vec3(-Mth.m_14031_(yaw), 0, Mth.m_14089_(yaw));
        double distance = spell.getDistance();
        // Farthest free airspot along the facing, climbing a block if the direct way is blocked.
        Vec3 to = from;
        // Probes in quarter-block steps up to distance; a distance of 8 gives 32 probes. The 1e-6
        // slack keeps the final probe when accumulated floating-point error lands just past
        // distance.
        for (double d = 0.25; d <= distance + 1.0e-6; d += 0.25) {
            Vec3 at = from.m_82549_(dir.m_82490_(d));
            // Moves the player's current box to the probe point and accepts the point if the box
            // collides with nothing. Otherwise the same spot 1.05 higher is tried. The loop stops
            // at the first probe where both are blocked, leaving to at the last accepted point.
            AABB box = player.m_20191_().m_82383_(at.m_82546_(from));
            if (world.m_45756_(player, box)) {
                to = at;
                continue;
            }
            AABB up = box.m_82386_(0, 1.05, 0);
            if (world.m_45756_(player, up)) {
                to = at.m_82520_(0, 1.05, 0);
                continue;
            }
            break;
        }
        boolean trap = spell.hasMilestone("arcane_transfer_trap", level);
        // Paints the blink from the launch point to the landing spot.
        send(world, from, new ElementalSpellEffectPacket(
                (byte) 42, new int[]{player.m_19879_()},
                from.f_82479_, from.f_82480_, from.f_82481_,
                (float) (to.f_82479_ - from.f_82479_), (float) (to.f_82480_ - from.f_82480_),
                (float) (to.f_82481_ - from.f_82481_),
                trap ? 1f : 0f, (float) spell.getTrapRadius()));
        // The gesture and sound are played at the launch point before the player moves.
        SpellCastManager.broadcastGesture(player, "cast_gust");
        playAt(world, from, ModSounds.ARCANE_TRANSFER.get(), 1.0f, 1.0f);
        // If the very first probe is blocked, to still equals from and the player stays in place.
        player.m_6021_(to.f_82479_, to.f_82480_, to.f_82481_);
        // Clears accumulated fall distance, so a blink taken mid-fall does not land with the old
        // fall damage.
        player.f_19789_ = 0.0f;
        if (!trap) {
            return;
        }
        // The trap snaps shut shortly after the blink: a burst of slowness at the launch point.
        double r = spell.getTrapRadius();
        // Maps the slow percent to a slowness amplifier in steps of 15. A value of 30 gives
        // round(2) - 1 = 1, 45 gives 2, and anything under 22.5 clamps to 0.
        int amplifier = Math.max(0, (int) Math.round(spell.getTrapSlowPercent() / 15.0) - 1);
        int ticks = spell.getTrapSlowTicks();
        // Fires 9 ticks later at the captured launch point from, not where the player landed.
        later(9, () -> {
            // The trap is skipped if the caster entity has been removed in the meantime.
            if (player.m_213877_()) {
                return;
            }
            playAt(world, from, ModSounds.ARCANE_IMPACT.get(), 0.5f, 1.3f);
            // The box spans r horizontally and 2 vertically. The check below then drops anyone
            // whose squared 3D distance exceeds r*r + 1; r 4 allows a squared distance of 17.
            for (LivingEntity e : world.m_45976_(LivingEntity.class,
                    new AABB(from, from).m_82377_(r, 2.0, r))) {
                if (e == player || !e.m_6084_() || !SpellCastManager.canAffect(player, e)) {
                    continue;
                }
                if (e.m_20182_().m_82557_(from) > r * r + 1.0) {
                    continue;
                }
                // The slowness is credited to the caster as its source entity.
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, ticks, amplifier,
                        false, true, true), player);
            }
        });
    }

    // --------------------------------------------------------------------------
    // Arcane Missiles — a sequential volley, optionally bouncing once
    // --------------------------------------------------------------------------

    private static final class Channel {
        /**
         * State of one Arcane Missiles channel, keyed by the caster's UUID in CHANNELS. target may
         * be replaced between missiles, and fired counts launch slots, including slots skipped for
         * lack of a target.
         */
        final ServerPlayer player;
        final ArcaneMissilesSpellDefinition spell;
        final int level;
        LivingEntity target;
        final long start;
        final int count;
        final int interval;
        final int duration;
        int fired;

        Channel(ServerPlayer player, ArcaneMissilesSpellDefinition spell, int level,
                LivingEntity target, int count, int duration) {
            this.player = player;
            this.spell = spell;
            this.level = level;
            this.target = target;
            this.start = serverTick;
            this.count = count;
            this.duration = duration;
            // Spreads the missiles over the channel minus 9 ticks. Duration 60 with 5 missiles
            // gives (60 - 9) / 5 = 10, so launches fall at ages 5, 15, 25, 35 and 45. The interval
            // is never below 1, and a count of 0 divides as 1.
            this.interval = Math.max(1, (duration - 9) / Math.max(1, count));
        }
    }

    /**
     * Holds one channel per caster UUID; a new cast replaces the old entry.
     */
    private static final java.util.Map<java.util.UUID, Channel> CHANNELS = new java.util.HashMap<>();

    public static boolean isChanneling(ServerPlayer player) {
        // The isEmpty test only skips the hash lookup when no one is channeling.
        return !CHANNELS.isEmpty() && CHANNELS.containsKey(player.m_20148_());
    }

    /**
     * Only opens the channel; no missile is fired here. tickChannels launches them over the
     * following ticks and ends the slow and hold state once the duration passes. Opening the
     * channel grants one arcane charge.
     */
    public static void castMissiles(ServerPlayer player, ArcaneMissilesSpellDefinition spell, int level,
                                    LivingEntity target) {
        int duration = spell.getChannelTicks();
        CHANNELS.put(player.m_20148_(), new Channel(player, spell, level, target,
                spell.getMissiles(level), duration));
        SpellCastManager.applySlow(player);
        SpellCastManager.broadcastHoldState(player, spell.getId(), duration, true);
        // Launch-point puffs; each missile's arc is painted when it actually leaves.
        send(player.m_284548_(), player.m_20182_(), new ElementalSpellEffectPacket(
                (byte) 44, new int[]{player.m_19879_()},
                player.m_20185_(), player.m_20186_(), player.m_20189_(), duration / 20f));
        LevelingBridge.addArcaneCharges(player, 1);
    }

    private static void tickChannels() {
        java.util.Iterator<Channel> it = CHANNELS.values().iterator();
        while (it.hasNext()) {
            Channel ch = it.next();
            ServerPlayer player = ch.player;
            long age = serverTick - ch.start;
            // A dead or removed caster ends the channel at once.
            if (!player.m_6084_() || player.m_213877_()) {
                it.remove();
                continue;
            }
            // At most one missile per tick: missile n is due once age reaches 5 + n * interval.
            if (ch.fired < ch.count && age >= 5 + (long) ch.fired * ch.interval) {
                // Re-validate the lock between missiles.
                LivingEntity target = ch.target;
                double range = ch.spell.getProjectileRange(ch.level);
                // Re-locks when the target is missing, dead, removed, in another level, or farther
                // than 1.2 times the range. The 1.44 is 1.2 squared, compared against squared
                // distance, so range 20 re-locks beyond 24 blocks.
                if (target == null || !target.m_6084_() || target.m_213877_()
                        || target.m_9236_() != player.m_9236_() || target.m_20280_(player) > range * range * 1.44) {
                    target = SpellProjectileLauncher.findLockTarget(player, range);
                    ch.target = target;
                }
                if (target != null) {
                    fireMissile(ch, target, ch.fired);
                }
                // fired advances even when no target was found, so that slot is spent rather than
                // retried.
                ch.fired++;
            }
            // Expiry is checked after firing, so a missile due on the final tick still launches;
            // missiles not yet due by then are never fired.
            if (age >= ch.duration) {
                it.remove();
                SpellCastManager.removeSlow(player);
                SpellCastManager.broadcastHoldState(player, ch.spell.getId(), 0, false);
            }
        }
    }

    /**
     * Paints the missile and plays its launch sound now, then lands the hit flight ticks later
     * through later. Only the channel's last missile can bounce, and only when the milestone is
     * unlocked.
     */
    private static void fireMissile(Channel ch, LivingEntity target, int index) {
        ServerPlayer player = ch.player;
        ServerLevel world = player.m_284548_();
        int flight = ch.spell.getFlightTicks();
        boolean last = index == ch.count - 1;
        boolean bounce = last && ch.spell.hasMilestone("arcane_missiles_bounce", ch.level);
        send(world, player.m_20182_(), new ElementalSpellEffectPacket(
                (byte) 43, new int[]{player.m_19879_(), target.m_19879_()},
                player.m_20185_(), player.m_20186_(), player.m_20189_(), flight / 20f, index, 0f));
        playAt(world, player.m_20182_().m_82520_(0, 1.2, 0), ModSounds.ARCANE_SIGNATURE.get(), 1.0f, 1.0f);
        // Caster and target are re-checked because either may have died or been removed during the
        // flight. A target lost in flight takes no hit and causes no bounce.
        later(flight, () -> {
            if (player.m_213877_() || !target.m_6084_() || target.m_213877_()) {
                return;
            }
            if (!LevelingBridge.isLoaded()) {
                target.f_19802_ = 0;
            }
            ElementalSpellManager.strike(player, ch.spell, ch.level, target, 1.0);
            playAt(world, target.m_20182_(), ModSounds.ARCANE_IMPACT.get(), 0.35f, 1.25f);
            if (!bounce) {
                return;
            }
            // The bounce searches around the struck target, measuring distance from it rather than
            // from the caster.
            LivingEntity next = nearestOther(player, target, ch.spell.getBounceRadius());
            if (next == null) {
                return;
            }
            // The bounce flies from the impact to the next victim.
            send(world, target.m_20182_(), new ElementalSpellEffectPacket(
                    (byte) 43,
                    new int[]{target.m_19879_(), next.m_19879_()},
                    target.m_20185_(), target.m_20186_(), target.m_20189_(),
                    flight / 20f, index + 1, 1f));
            // The bounce takes the same flight time as the first leg and strikes at full power.
            later(flight, () -> {
                if (player.m_213877_() || !next.m_6084_() || next.m_213877_()) {
                    return;
                }
                ElementalSpellManager.strike(player, ch.spell, ch.level, next, 1.0);
            });
        });
    }

    /**
     * Returns the closest living, affectable entity within radius of from, other than from and the
     * caster, or null. Starting bestD at radius squared rejects the cube corners the box query
     * still returns; on ties the first entity found is kept.
     */
    private static LivingEntity nearestOther(ServerPlayer player, LivingEntity from, double radius) {
        LivingEntity best = null;
        double bestD = radius * radius;
        for (LivingEntity e : from.m_9236_().m_45976_(LivingEntity.class,
                from.m_20191_().m_82400_(radius))) {
            if (e == from || e == player || !e.m_6084_() || !SpellCastManager.canAffect(player, e)) {
                continue;
            }
            double d = e.m_20280_(from);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    // --------------------------------------------------------------------------
    // Arcane Orb — a traveling orb that strikes each foe once each way
    // --------------------------------------------------------------------------

    private static final class Orb {
        /**
         * Per-orb state. traveled is the total path length so far: it runs 0 to length on the way
         * out and length to 2 * length on the way back. at(d) maps a distance along the line to a
         * world point. Hits are remembered per leg by entity id, so a foe is struck at most once
         * outward and once on return.
         */
        final ServerPlayer player;
        final ArcaneOrbSpellDefinition spell;
        final int level;
        final Vec3 start;
        final Vec3 dir;
        final double step;
        final double length;
        final double radius;
        final boolean returns;
        double traveled;
        boolean back;
        /**
         * Arcane charges this orb has granted so far, capped by getMaxChargesPerCast.
         */
        int charges;
        final java.util.Set<Integer> hitOut = new java.util.HashSet<>();
        final java.util.Set<Integer> hitBack = new java.util.HashSet<>();

        Orb(ServerPlayer player, ArcaneOrbSpellDefinition spell, int level, Vec3 start, Vec3 dir,
            double step, double length, double radius, boolean returns) {
            this.player = player;
            this.spell = spell;
            this.level = level;
            this.start = start;
            this.dir = dir;
            this.step = step;
            this.length = length;
            this.radius = radius;
            this.returns = returns;
        }

        Vec3 at(double d) {
            return start.m_82549_(dir.m_82490_(d));
        }
    }

    private static final List<Orb> ORBS = new ArrayList<>();

    /**
     * Launches from a hand point 0.6 blocks ahead along the yaw and 1.25 up. The orb exists only
     * as an Orb record stepped in tickOrbs, plus the client effect.
     */
    public static void castOrb(ServerPlayer player, ArcaneOrbSpellDefinition spell, int level) {
        ServerLevel world = player.m_284548_();
        double length = spell.getProjectileRange(level);
        float yaw = player.m_146908_() * 0.017453292F;
        Vec3 hand = player.m_20182_().m_82520_(-Mth.m_14031_(yaw) * 0.6, 1.25, Mth.m_14089_(yaw) * 0.6);
        // The crosshair lock wins; otherwise travel where the eyes point.
        LivingEntity lock = SpellProjectileLauncher.findLockTarget(player, length);
        // With a lock, the orb aims at the lock's mid-height; dir is normalized below, so only its
        // direction matters.
        Vec3 dir = lock != null
                ? lock.m_20182_().m_82520_(0, lock.m_20206_() * 0.5, 0).m_82546_(hand)
                : player.m_20154_();
        // A lock almost exactly at the hand point gives a near-zero vector that cannot be
        // normalized, so the look direction is used instead.
        if (dir.m_82556_() < 1.0e-6) {
            dir = player.m_20154_();
        }
        dir = dir.m_82541_();
        double speed = spell.getSpeed();
        boolean returns = spell.hasMilestone("arcane_orb_return", level);
        double radius = spell.getHitRadius(level);
        // Speed is in blocks per second and becomes a per-tick step. Speed 10 gives 0.5, so a
        // length of 20 takes 40 ticks out and 40 back.
        ORBS.add(new Orb(player, spell, level, hand, dir, speed / 20.0, length, radius, returns));
        send(world, hand, new ElementalSpellEffectPacket(
                (byte) 45, new int[]{player.m_19879_()},
                hand.f_82479_, hand.f_82480_, hand.f_82481_,
                (float) dir.f_82479_, (float) dir.f_82480_, (float) dir.f_82481_,
                (float) speed, (float) length, returns ? 1f : 0f, (float) radius));
        playAt(world, hand, ModSounds.ARCANE_ORB_CAST.get(), 0.9f, 1.0f);
        playAt(world, hand, ModSounds.ARCANE_SIGNATURE.get(), 0.95f, 1.0f);
    }

    private static void tickOrbs() {
        java.util.Iterator<Orb> it = ORBS.iterator();
        while (it.hasNext()) {
            Orb orb = it.next();
            // Orbs whose caster entity has been removed are dropped here; onLoggedOut also removes
            // them.
            if (orb.player.m_213877_()) {
                it.remove();
                continue;
            }
            double before = orb.traveled;
            orb.traveled += orb.step;
            // Sweep hits along the just-traveled segment of whichever leg is active.
            double from;
            double to;
            // On the way back, the position is length minus the overshoot. With length 20,
            // traveled moving from 22 to 22.5 maps to points 18 down to 17.5. Both ends are
            // clamped to [0, length].
            if (!orb.back) {
                from = before;
                to = Math.min(orb.length, orb.traveled);
            } else {
                from = Math.max(0.0, orb.length - (orb.traveled - orb.length));
                to = Math.max(0.0, orb.length - (before - orb.length));
            }
            // The segment is passed with the smaller distance first, so hitAlong always receives
            // its endpoints in the outward order.
            hitAlong(orb, orb.at(Math.min(from, to)), orb.at(Math.max(from, to)));
            // Reaching the end either flips to the return leg or, without the return milestone,
            // ends the orb with an impact sound at the far point. The return leg ends once travel
            // reaches twice the length.
            if (!orb.back && orb.traveled >= orb.length) {
                if (orb.returns) {
                    orb.back = true;
                } else {
                    it.remove();
                    playAt(orb.player.m_284548_(), orb.at(orb.length),
                            ModSounds.ARCANE_IMPACT.get(), 0.6f, 1.15f);
                }
            } else if (orb.back && orb.traveled >= orb.length * 2.0) {
                it.remove();
            }
        }
    }

    /**
     * Strikes every affectable entity this leg has not hit yet whose mid-height center lies within
     * the hit radius plus half its width of the swept segment.
     */
    private static void hitAlong(Orb orb, Vec3 from, Vec3 to) {
        ServerPlayer player = orb.player;
        ServerLevel world = player.m_284548_();
        double r = orb.radius;
        java.util.Set<Integer> hits = orb.back ? orb.hitBack : orb.hitOut;
        // Inflating the box by r + 1 keeps entities whose centers sit beyond r but whose width
        // still brings them in range.
        AABB box = new AABB(from, to).m_82400_(r + 1.0);
        for (LivingEntity e : world.m_45976_(LivingEntity.class, box)) {
            if (e == player || !e.m_6084_() || hits.contains(e.m_19879_()) || !SpellCastManager.canAffect(player, e)) {
                continue;
            }
            Vec3 c = e.m_20182_().m_82520_(0, e.m_20206_() * 0.5, 0);
            if (distanceToSegment(c, from, to) > r + e.m_20205_() * 0.5) {
                continue;
            }
            hits.add(e.m_19879_());
            // Return-leg hits scale by getReturnPercent, so 60 gives a factor of 0.6; outward hits
            // are full power.
            double factor = orb.back ? orb.spell.getReturnPercent() / 100.0 : 1.0;
            ElementalSpellManager.strike(player, orb.spell, orb.level, e, factor);
            // The per-victim flicker, painted once per target.
            send(world, c, new ElementalSpellEffectPacket(
                    (byte) 46, new int[]{e.m_19879_()}, c.f_82479_, c.f_82480_, c.f_82481_));
            playAt(world, c, ModSounds.ARCANE_IMPACT.get(), 0.8f, 1.0f);
            if (orb.charges < orb.spell.getMaxChargesPerCast()) {
                orb.charges++;
                LevelingBridge.addArcaneCharges(player, 1);
            }
        }
    }

    /**
     * Projects p onto the line through a and b and clamps t to [0, 1] so the closest point stays
     * on the segment. A degenerate segment falls back to the distance from a. For a=(0,0,0),
     * b=(4,0,0), p=(6,1,0), t clamps from 1.5 to 1 and the result is the square root of 2.
     */
    private static double distanceToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.m_82546_(a);
        double len2 = ab.m_82556_();
        if (len2 < 1.0e-8) {
            return p.m_82554_(a);
        }
        double t = Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / len2, 0.0, 1.0);
        return p.m_82554_(a.m_82549_(ab.m_82490_(t)));
    }

    // --------------------------------------------------------------------------
    // Time Stasis — freeze, store, release
    // --------------------------------------------------------------------------

    private static final class Stasis {
        /**
         * One active zone. held is fixed at cast time, and end is the absolute serverTick at which
         * tickStases breaks the zone.
         */
        final ServerPlayer player;
        final TimeStasisSpellDefinition spell;
        final int level;
        final Vec3 center;
        final double radius;
        final long end;
        final List<LivingEntity> held = new ArrayList<>();

        Stasis(ServerPlayer player, TimeStasisSpellDefinition spell, int level, Vec3 center,
               double radius, long end) {
            this.player = player;
            this.spell = spell;
            this.level = level;
            this.center = center;
            this.radius = radius;
            this.end = end;
        }
    }

    private static final List<Stasis> STASES = new ArrayList<>();
    /**
     * Damage banked per held entity id, stored as a one-element array so onLivingDamage can add to
     * it in place. An entity caught in two overlapping stases shares one entry, which the first
     * stasis to break removes and releases.
     */
    private static final java.util.Map<Integer, double[]> STORED = new java.util.HashMap<>();
    /**
     * Ids of non-boss held entities; isFrozenByStasis reads it, and tickStases pins these entities
     * in place.
     */
    private static final java.util.Set<Integer> FROZEN = new java.util.HashSet<>();
    /**
     * Set while breakStasis deals released damage, so onLivingDamage does not bank that damage
     * again.
     */
    private static boolean releasing;

    public static boolean isFrozenByStasis(LivingEntity entity) {
        return !FROZEN.isEmpty() && FROZEN.contains(entity.m_19879_());
    }

    public static void castStasis(ServerPlayer player, TimeStasisSpellDefinition spell, int level) {
        ServerLevel world = player.m_284548_();
        double range = spell.getProjectileRange(level);
        Vec3 center = zoneCenter(player, range);
        double r = spell.getRadius(level);
        int duration = spell.getDurationTicks();
        Stasis stasis = new Stasis(player, spell, level, center, r, serverTick + duration);
        for (LivingEntity e : world.m_45976_(LivingEntity.class,
                new AABB(center, center).m_82377_(r, 3.0, r))) {
            if (e == player || !e.m_6084_() || !SpellCastManager.canAffect(player, e)) {
                continue;
            }
            Vec3 d = e.m_20182_().m_82546_(center);
            if (d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_
                    > (r + e.m_20205_() * 0.5) * (r + e.m_20205_() * 0.5)) {
                continue;
            }
            stasis.held.add(e);
        }
        int[] ids = new int[Math.min(16, stasis.held.size())];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = stasis.held.get(i).m_19879_();
        }
        send(world, center, new ElementalSpellEffectPacket(
                (byte) 47, ids,
                center.f_82479_, center.f_82480_, center.f_82481_, (float) r, duration / 20f));
        playAt(world, player.m_20182_().m_82520_(0, 1.2, 0), ModSounds.ARCANE_SIGNATURE.get(), 1.0f, 1.0f);
        playAt(world, center, ModSounds.ARCANE_IMPACT.get(), 0.55f, 1.2f);
        // Each held entity first takes the spell's strike. Entities that strike kills are not
        // stored, frozen or stunned.
        for (LivingEntity e : stasis.held) {
            // The contact hit to enter the stasis.
            ElementalSpellManager.strike(player, spell, level, e, 1.0);
            if (!e.m_6084_()) {
                continue;
            }
            // putIfAbsent keeps any damage already banked by an overlapping stasis.
            STORED.putIfAbsent(e.m_19879_(), new double[1]);
            // Bosses are only slowed for the duration. Everyone else is frozen, has velocity
            // zeroed with hurtMarked set so the change reaches the client, and is stunned.
            if (ElementalSpellManager.isBoss(e)) {
                e.m_147207_(new MobEffectInstance(MobEffects.f_19597_, duration,
                        spell.getBossSlownessAmplifier(), false, true, true), player);
            } else {
                FROZEN.add(e.m_19879_());
                e.m_20256_(Vec3.f_82478_);
                e.f_19864_ = true;
                e.m_147207_(new MobEffectInstance(ModMobEffects.STUN.get(), duration, 0,
                        false, true, true), player);
            }
        }
        STASES.add(stasis);
    }

    /**
     * Runs at lowest priority, so it banks the amount left after other handlers have adjusted it.
     * Only server-side damage to an id in STORED counts, and amounts of zero or less are ignored.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onLivingDamage(LivingDamageEvent event) {
        if (STORED.isEmpty() || releasing) {
            return;
        }
        if (event.getEntity().m_9236_().m_5776_()) {
            return;
        }
        double[] stored = STORED.get(event.getEntity().m_19879_());
        if (stored != null && event.getAmount() > 0f) {
            stored[0] += event.getAmount();
        }
    }

    private static void tickStases() {
        java.util.Iterator<Stasis> it = STASES.iterator();
        while (it.hasNext()) {
            Stasis s = it.next();
            // Hold the frozen in place (the vanilla slowness handles bosses).
            for (LivingEntity e : s.held) {
                if (e.m_6084_() && FROZEN.contains(e.m_19879_())) {
                    Vec3 v = e.m_20184_();
                    e.m_20334_(0.0, Math.min(0.0, v.f_82480_), 0.0);
                }
            }
            if (serverTick < s.end) {
                // Ticking hourglass: alternating tick and tock every half second.
                long left = s.end - serverTick;
                // A sound plays whenever the remaining ticks are a multiple of 10, and the
                // quotient's parity picks which one. With 40 left, TICK plays; with 30 left, TOCK
                // plays.
                if (left % 10 == 0) {
                    playAt(s.player.m_284548_(), s.center,
                            (left / 10) % 2 == 0 ? ModSounds.TIME_STASIS_TICK.get()
                                    : ModSounds.TIME_STASIS_TOCK.get(), 0.9f, 1.0f);
                }
            } else {
                // Removing the stasis before breakStasis keeps the iterator valid and means each
                // zone releases exactly once.
                it.remove();
                breakStasis(s);
            }
        }
    }

    /**
     * Sends the break effect, then handles each held entity: clears its banked damage and frozen
     * flag, lifts the stun from non-bosses and deals the stored share back as damage from the
     * caster.
     */
    private static void breakStasis(Stasis s) {
        ServerPlayer player = s.player;
        ServerLevel world = player.m_284548_();
        int[] ids = new int[Math.min(16, s.held.size())];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = s.held.get(i).m_19879_();
        }
        send(world, s.center, new ElementalSpellEffectPacket(
                (byte) 48, ids,
                s.center.f_82479_, s.center.f_82480_, s.center.f_82481_, (float) s.radius));
        playAt(world, s.center, ModSounds.ARCANE_IMPACT.get(), 1.0f, 1.1f);
        // A stored percent of 50 turns 30 banked damage into 15 released.
        double pct = s.spell.getStoredPercent(s.level) / 100.0;
        for (LivingEntity e : s.held) {
            double[] stored = STORED.remove(e.m_19879_());
            FROZEN.remove(e.m_19879_());
            // The entries were already removed above, so dead targets or a removed caster still
            // leave no state behind.
            if (stored == null || !e.m_6084_() || player.m_213877_()) {
                continue;
            }
            if (!ElementalSpellManager.isBoss(e)) {
                e.m_21195_(ModMobEffects.STUN.get());
            }
            float amount = (float) (stored[0] * pct);
            if (amount <= 0f) {
                continue;
            }
            releasing = true;
            try {
                // Released damage goes through the leveling bridge when it is loaded; otherwise it
                // is plain damage attributed to the caster.
                if (LevelingBridge.isLoaded()) {
                    LevelingBridge.dealAlterationTickDamage(player, e, amount);
                } else {
                    e.m_6469_(player.m_269291_().m_269104_(player, player), amount);
                }
            } finally {
                releasing = false;
            }
        }
    }

    // --------------------------------------------------------------------------
    // Singularity — lift, slam, catch the fall
    // --------------------------------------------------------------------------

    private static final class Lifted {
        /**
         * A lifted entity with its starting polar angle and horizontal distance from the center.
         * radius0 is at least 1, so an entity standing at the center still orbits.
         */
        final LivingEntity entity;
        final double angle0;
        final double radius0;

        Lifted(LivingEntity entity, double angle0, double radius0) {
            this.entity = entity;
            this.angle0 = angle0;
            this.radius0 = radius0;
        }
    }

    private static final class Singularity {
        final ServerPlayer player;
        final SingularitySpellDefinition spell;
        final int level;
        final Vec3 center;
        final double height;
        final long start;
        final long end;
        final int interval;
        final List<Lifted> lifted = new ArrayList<>();
        final List<LivingEntity> bosses = new ArrayList<>();
        /**
         * Number of tick hits already dealt, compared against getTickHits.
         */
        int hits;

        Singularity(ServerPlayer player, SingularitySpellDefinition spell, int level,
                    Vec3 center, double height, int hold) {
            this.player = player;
            this.spell = spell;
            this.level = level;
            this.center = center;
            this.height = height;
            this.start = serverTick;
            this.end = serverTick + hold;
            // Divides the hold into getTickHits equal parts. Hold 60 with 4 tick hits gives 15,
            // and hit n is due once age reaches n * 15 while age has not passed the hold.
            this.interval = Math.max(1, hold / Math.max(1, spell.getTickHits()));
        }
    }

    private static final List<Singularity> SINGULARITIES = new ArrayList<>();

    /** Plays the singularity hum above the zone center. */
    public static void startSingularitySound(ServerPlayer player, double range) {
        // Resolves the zone center the same way castSingularity does and plays the hum 2 blocks
        // above it.
        playAt(player.m_284548_(), zoneCenter(player, range).m_82520_(0, 2.0, 0),
                ModSounds.SINGULARITY.get(), 1.2f, 1.0f);
    }

    public static void castSingularity(ServerPlayer player, SingularitySpellDefinition spell, int level) {
        ServerLevel world = player.m_284548_();
        Vec3 center = zoneCenter(player, spell.getProjectileRange(level));
        double r = spell.getRadius(level);
        int hold = spell.getHoldTicks();
        Singularity sg = new Singularity(player, spell, level, center, spell.getSphereHeight(), hold);
        for (LivingEntity e : world.m_45976_(LivingEntity.class,
                new AABB(center, center).m_82377_(r, 3.0, r))) {
            if (e == player || !e.m_6084_() || !SpellCastManager.canAffect(player, e)) {
                continue;
            }
            Vec3 d = e.m_20182_().m_82546_(center);
            if (d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_
                    > (r + e.m_20205_() * 0.5) * (r + e.m_20205_() * 0.5)) {
                continue;
            }
            // Bosses and entities already frozen by a stasis are never moved; they only take the
            // tick hits and the slam strike.
            if (ElementalSpellManager.isBoss(e) || isFrozenByStasis(e)) {
                sg.bosses.add(e);
            } else {
                // atan2(z, x) matches the cos/sin placement in tickSingularities, so each orbit
                // starts at the entity's current bearing.
                sg.lifted.add(new Lifted(e, Math.atan2(d.f_82481_, d.f_82479_),
                        Math.max(1.0, Math.sqrt(d.f_82479_ * d.f_82479_ + d.f_82481_ * d.f_82481_))));
            }
        }
        int[] ids = new int[Math.min(16, sg.lifted.size())];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = sg.lifted.get(i).entity.m_19879_();
        }
        send(world, center, new ElementalSpellEffectPacket(
                (byte) 49, ids,
                center.f_82479_, center.f_82480_, center.f_82481_, (float) r, (float) sg.height, hold / 20f));
        playAt(world, player.m_20182_().m_82520_(0, 1.2, 0), ModSounds.ARCANE_SIGNATURE.get(), 0.9f, 0.9f);
        SINGULARITIES.add(sg);
        // Harvest: charges and mana for the entities the sphere took in.
        if (spell.hasMilestone("singularity_harvest", level)) {
            int taken = sg.lifted.size() + sg.bosses.size();
            if (taken > 0) {
                LevelingBridge.addArcaneCharges(player, Math.min(spell.getHarvestMaxCharges(), taken));
                LevelingBridge.restoreManaPercent(player, spell.getHarvestManaPercent());
            }
        }
    }

    private static void tickSingularities() {
        java.util.Iterator<Singularity> it = SINGULARITIES.iterator();
        while (it.hasNext()) {
            Singularity sg = it.next();
            long age = serverTick - sg.start;
            long hold = sg.end - sg.start;
            // Smoothstep over the first 14 ticks. Age 7 gives t 0.5, eased to 0.5; age 3.5 gives
            // 0.25, eased to about 0.156. From age 14 on, lift stays 1.
            double lift = Mth.m_14008_(age / 14.0, 0.0, 1.0);
            lift = lift * lift * (3 - 2 * lift);
            for (Lifted l : sg.lifted) {
                LivingEntity e = l.entity;
                if (!e.m_6084_() || e.m_213877_()) {
                    continue;
                }
                // The orbit angle advances 0.09 radians per tick. The radius eases from the
                // starting distance to 1.9, and the height rises to height - 1 with a 0.4-block
                // bob.
                double a = l.angle0 + age * 0.09;
                double r = l.radius0 + (1.9 - l.radius0) * lift;
                double y = sg.center.f_82480_ + (sg.height - 1.0 + 0.4 * Math.sin(age * 0.12 + l.angle0)) * lift;
                Vec3 goal = new Vec3(sg.center.f_82479_ + Math.cos(a) * r, y, sg.center.f_82481_ + Math.sin(a) * r);
                // Velocity is set to 35% of the remaining gap each tick, plus 0.08 upward, which
                // offsets the usual 0.08 per-tick gravity of living entities.
                Vec3 v = goal.m_82546_(e.m_20182_()).m_82490_(0.35);
                e.m_20334_(v.f_82479_, v.f_82480_ + 0.08, v.f_82481_);
                // hurtMarked pushes the velocity to the client. Zeroing fall distance keeps the
                // lift from building fall damage before the slam sets it on purpose.
                e.f_19864_ = true;
                e.f_19789_ = 0.0f;
            }
            // Tick hits stop once the count reaches getTickHits or the hold ends, whichever comes
            // first.
            if (sg.hits < sg.spell.getTickHits() && age >= (long) (sg.hits + 1) * sg.interval && age <= hold) {
                sg.hits++;
                for (Lifted l : sg.lifted) {
                    tickHit(sg, l.entity);
                }
                for (LivingEntity e : sg.bosses) {
                    tickHit(sg, e);
                }
            }
            // The iterator removal happens before slam, so each singularity slams exactly once.
            if (age >= hold) {
                it.remove();
                slam(sg);
            }
        }
    }

    /**
     * Deals one tick of damage. With the leveling bridge loaded, it uses base and ratio and
     * records a progression hit when the bridge reports success; otherwise it deals half the tick
     * base as plain damage from the caster.
     */
    private static void tickHit(Singularity sg, LivingEntity e) {
        if (!e.m_6084_() || e.m_213877_() || sg.player.m_213877_()) {
            return;
        }
        if (LevelingBridge.isLoaded()) {
            if (LevelingBridge.dealSpellDamage(sg.player, e, null,
                    sg.spell.getTickBase(), sg.spell.getTickRatio(), false,
                    sg.spell.getElement().getId())) {
                SpellProgressionManager.onSpellHit(sg.player, sg.spell, e);
            }
        } else {
            e.m_6469_(sg.player.m_269291_().m_269104_(sg.player, sg.player),
                    (float) (sg.spell.getTickBase() * 0.5));
        }
    }

    private static void slam(Singularity sg) {
        ServerPlayer player = sg.player;
        ServerLevel world = player.m_284548_();
        send(world, sg.center, new ElementalSpellEffectPacket(
                (byte) 50, new int[0],
                sg.center.f_82479_, sg.center.f_82480_, sg.center.f_82481_, (float) sg.spell.getRadius(sg.level),
                (float) sg.height));
        playAt(world, sg.center, ModSounds.ARCANE_IMPACT.get(), 1.4f, 0.75f);
        double cap = sg.spell.getPlayerFallCapPercent();
        for (Lifted l : sg.lifted) {
            LivingEntity e = l.entity;
            if (!e.m_6084_() || e.m_213877_()) {
                continue;
            }
            // A hard downward velocity pulls lifted entities back to the ground.
            e.m_20334_(0.0, -2.2, 0.0);
            e.f_19864_ = true;
            // The landing registers as a fall on the imminent fall damage.
            e.f_19789_ = (float) Math.max(0.0, e.m_20186_() - sg.center.f_82480_);
            if (e instanceof Player) {
                // Players get a 100-tick window in which onLivingHurt caps their next fall damage.
                CRUSHED.put(e.m_20148_(), new Crushed(serverTick + 100, cap));
            }
            if (!player.m_213877_()) {
                if (!LevelingBridge.isLoaded()) {
                    e.f_19802_ = 0;
                }
                ElementalSpellManager.strike(player, sg.spell, sg.level, e, 1.0);
            }
        }
        for (LivingEntity e : sg.bosses) {
            // Bosses are slammed in place, never moved; they just eat the burst.
            if (e.m_6084_() && !player.m_213877_()) {
                if (!LevelingBridge.isLoaded()) {
                    e.f_19802_ = 0;
                }
                ElementalSpellManager.strike(player, sg.spell, sg.level, e, 1.0);
            }
        }
    }

    /** The slammed player's next fall damage is capped to a share of max health for a few seconds. */
    private record Crushed(long until, double capPercent) {
    }

    private static final java.util.Map<java.util.UUID, Crushed> CRUSHED = new java.util.HashMap<>();

    /**
     * Consumes the crush entry on the first damage carrying the tag checked below, even when that
     * hit is already under the cap. The cap is a percentage of max health: 25 percent of 20 allows
     * at most 5. Expired entries are removed only by onServerTick.
     */
    @SubscribeEvent(priority = net.minecraftforge.eventbus.api.EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        if (CRUSHED.isEmpty()) {
            return;
        }
        LivingEntity victim = event.getEntity();
        if (victim.m_9236_().m_5776_() || !(victim instanceof Player)) {
            return;
        }
        if (!event.getSource().m_269533_(DamageTypeTags.f_268549_)) {
            return;
        }
        Crushed crushed = CRUSHED.remove(victim.m_20148_());
        if (crushed == null) {
            return;
        }
        float cap = (float) (victim.m_21233_() * crushed.capPercent() / 100.0);
        if (event.getAmount() > cap) {
            event.setAmount(Math.max(0f, cap));
        }
    }

    // --------------------------------------------------------------------------
    // Shared zone placement: lock circle under the lock, else the crosshair ground
    // --------------------------------------------------------------------------

    private static Vec3 zoneCenter(ServerPlayer player, double range) {
        // The center is the ground under the locked target when there is one, else the ground
        // under the crosshair within range, else the caster's own position.
        LivingEntity lock = SpellProjectileLauncher.findLockTarget(player, range);
        if (lock != null) {
            double gy = ElementalSpellManager.groundAt(player.m_284548_(),
                    lock.m_20185_(), lock.m_20186_(), lock.m_20189_());
            return new Vec3(lock.m_20185_(), gy, lock.m_20189_());
        }
        Vec3 spot = com.calnotia.aylelrpgspells.entity.RunicTrapEntity.groundUnderCrosshair(player, range);
        return spot != null ? spot : player.m_20182_();
    }

    // --------------------------------------------------------------------------
    // Lifetime plumbing
    // --------------------------------------------------------------------------

    private static boolean surging;

    /**
     * Runs once per tick at the END phase. The early return skips all work when no spell is active
     * but still expires crush entries.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        ++serverTick;
        if (TASKS.isEmpty() && CHANNELS.isEmpty() && ORBS.isEmpty()
                && STASES.isEmpty() && SINGULARITIES.isEmpty()) {
            if (!CRUSHED.isEmpty()) {
                CRUSHED.values().removeIf(c -> c.until < serverTick);
            }
            return;
        }
        // ticking redirects later into ADDED, so tasks scheduled by running tasks or spell steps
        // cannot modify TASKS mid-iteration. They are merged in the finally block and run no
        // sooner than the next tick.
        ticking = true;
        try {
            java.util.Iterator<Task> it = TASKS.iterator();
            while (it.hasNext()) {
                Task task = it.next();
                if (task.at > serverTick) {
                    continue;
                }
                // A due task is removed before it runs, so a task that throws is not retried; the
                // exception still escapes after the finally clears ticking.
                it.remove();
                task.action.run();
            }
            // Spells step after tasks, so missile impacts and trap bursts due this tick land
            // before channels and orbs advance.
            if (!CHANNELS.isEmpty()) {
                tickChannels();
            }
            if (!ORBS.isEmpty()) {
                tickOrbs();
            }
            if (!STASES.isEmpty()) {
                tickStases();
            }
            if (!SINGULARITIES.isEmpty()) {
                tickSingularities();
            }
        } finally {
            ticking = false;
            if (!ADDED.isEmpty()) {
                TASKS.addAll(ADDED);
                ADDED.clear();
            }
        }
        // An entry expires once serverTick passes until; an entry created at tick 500 lasts
        // through tick 600.
        if (!CRUSHED.isEmpty()) {
            CRUSHED.values().removeIf(c -> c.until < serverTick);
        }
    }

    /**
     * Drops the leaving player's missile channel and orbs. Stases and singularities stay, and
     * their steps check whether the caster was removed.
     */
    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        java.util.UUID id = event.getEntity().m_20148_();
        CHANNELS.remove(id);
        ORBS.removeIf(o -> o.player.m_20148_().equals(id));
    }

    /**
     * Static state outlives a server in the same JVM, so everything is cleared to keep one world's
     * entities and ids from reaching the next. serverTick is not reset.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        TASKS.clear();
        ADDED.clear();
        CHANNELS.clear();
        ORBS.clear();
        STASES.clear();
        SINGULARITIES.clear();
        STORED.clear();
        FROZEN.clear();
        CRUSHED.clear();
    }

    private ArcaneSpellManager() {
    }
}
