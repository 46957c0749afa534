/*
 * Runs the server-side timing for four archer abilities: delayed waves of area damage, fanned
 * arrow volleys, a backward leap with a fall-damage waiver, and a held charge that fires one
 * piercing arrow. Volleys and leaps act at once when called, but rains, charges and waivers live
 * in three static collections that the END phase of each server tick advances and prunes. Every
 * hit goes through canHit, then strike, and then optionally slow, so damage, progression credit
 * and the pinned effect are applied the same way. Death, logout and dimension change all route to
 * stopAll, which clears the player's entries in all three collections.
 */
package com.calnotia.aylelrpgspells.handler;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.entity.ArcherSpellArrowProjectile;
import com.calnotia.aylelrpgspells.network.ArrowRainPacket;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.DoubleArrowSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.PiercingArrowSpellDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/**
 * Server-side state for the archer spells: arrow rain, multi-shot fans,
 * disengage (jump-back shot) and the charged Piercing Arrow. Ticked from the
 * server tick event; the per-player state is stopped when the caster dies,
 * changes dimension, or logs out.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public final class ArcherSpellManager {

    /**
     * Holds only static state and handlers, so no instance is ever created.
     */
    private ArcherSpellManager() {
    }

    /**
     * A target qualifies only if it is not the owner, passes m_6084_ and not m_5833_, and is not
     * an armor stand or a player for whom m_7500_ is true. SpellCastManager.canAffect then decides
     * last, so team or PvP rules stay in one place.
     */
    private static boolean canHit(ServerPlayer owner, LivingEntity target) {
        return target != owner && target.m_6084_() && !target.m_5833_() && !(target instanceof ArmorStand)
                && !(target instanceof Player player && player.m_7500_())
                && SpellCastManager.canAffect(owner, target);
    }

    /**
     * Applies the spell's damage to one target: through {@link LevelingBridge}
     * when it is loaded, otherwise the configured standalone amount as a
     * player attack. On a successful hit the spell's progression is credited
     * via {@link SpellProgressionManager#onSpellHit}. Returns whether the hit
     * landed.
     */
    private static boolean strike(ServerPlayer owner, ISpellDefinition spell, int level, LivingEntity target) {
        final boolean hit;
        if (LevelingBridge.isLoaded()) {
            // The null third argument is passed as-is; scaling comes from the spell's base damage
            // and ratio percent at this level.
            hit = LevelingBridge.dealSpellDamage(owner, target, null,
                    spell.getBaseDamage(level), spell.getRatioPercent(level), spell);
        } else {
            // Without the leveling bridge, the fixed standalone amount is applied as an attack
            // sourced from the owner.
            hit = target.m_6469_(owner.m_269291_().m_269075_(owner), (float) spell.getStandaloneDamage(level));
        }
        // Progression is credited only for hits that landed, so a blocked or cancelled hit earns
        // nothing.
        if (hit) {
            SpellProgressionManager.onSpellHit(owner, spell, target);
        }
        return hit;
    }

    /**
     * Applies the shot's slow (the pinned effect, percent mapped to its
     * amplifier). Skipped on bosses.
     */
    private static void slow(ServerPlayer owner, LivingEntity target, int percent, int ticks) {
        // A non-positive percent or duration, a target failing m_6084_, or a boss all mean no
        // effect is applied.
        if (percent <= 0 || ticks <= 0 || !target.m_6084_() || LevelingBridge.isBoss(target)) {
            return;
        }
        // The percent is clamped to 1..99 and shifted down by one to form the amplifier: 30% gives
        // amplifier 29, 150% clamps to 99 and gives 98, and 1% gives 0.
        target.m_147207_(new MobEffectInstance(ModMobEffects.PINNED.get(), ticks,
                Math.max(0, Math.min(99, percent) - 1), false, false, true), owner);
    }

    // -- arrow rain -----------------------------------------------------

    private static final List<Rain> RAINS = new ArrayList<>();

    /** Airborne ticks the disengage leap length is spread over. */
    public static final int DISENGAGE_FLIGHT = 10;

    /** How long fall damage stays negated after a disengage. */
    private static final int DISENGAGE_NO_FALL_TICKS = 60;

    /**
     * Starts a multi-wave rain at the given ground point and sends the
     * visuals to nearby clients.
     */
    public static void startRain(ServerPlayer owner, ISpellDefinition spell, int level, Vec3 center,
                                 double radius, int waves, int firstDelay, int interval,
                                 int slowPercent, int slowTicks) {
        // Waves, first delay and interval are raised to at least 1, so a zero or negative input
        // still yields one wave on the next tick.
        RAINS.add(new Rain(owner, spell, level, center, radius, Math.max(1, waves),
                Math.max(1, firstDelay), Math.max(1, interval), slowPercent, slowTicks));
        // The packet goes to clients within 64 blocks of the centre in the owner's dimension. It
        // carries the same clamped timing the server uses, so the client visuals line up with the
        // server waves.
        ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() ->
                        new PacketDistributor.TargetPoint(center.f_82479_, center.f_82480_, center.f_82481_, 64.0D,
                                owner.m_9236_().m_46472_())),
                new ArrowRainPacket(center.f_82479_, center.f_82480_, center.f_82481_, (float) radius,
                        Math.max(1, waves), Math.max(1, firstDelay), Math.max(1, interval)));
    }

    /**
     * Returns false once the rain should be dropped, either because the owner fails the checks or
     * because the last wave fired. For example, firstDelay 20, interval 10 and 3 waves strike on
     * ticks 20, 30 and 40, and the rain is removed after the third.
     */
    private static boolean tickRain(Rain rain) {
        if (rain.owner.m_213877_() || !rain.owner.m_6084_()) {
            return false;
        }
        // Pre-decrement means a delay of 1 fires on the very first tick processed.
        if (--rain.nextWaveIn > 0) {
            return true;
        }
        rainWave(rain);
        rain.nextWaveIn = rain.interval;
        return --rain.wavesLeft > 0;
    }

    /** One falling-arrow wave: hits every valid target in a cylinder around the point. */
    private static void rainWave(Rain rain) {
        ServerLevel level = rain.owner.m_284548_();
        Vec3 c = rain.center;
        double r = rain.radius;
        // The box is a cheap broad query reaching 1.5 below and 3.5 above the centre. The squared
        // horizontal distance test below trims it to a cylinder.
        AABB area = new AABB(c.f_82479_ - r, c.f_82480_ - 1.5D, c.f_82481_ - r,
                c.f_82479_ + r, c.f_82480_ + 3.5D, c.f_82481_ + r);
        for (LivingEntity target : level.m_45976_(LivingEntity.class, area)) {
            double dx = target.m_20185_() - c.f_82479_;
            double dz = target.m_20189_() - c.f_82481_;
            // The boundary is inclusive, so a target exactly r blocks away is still hit. The slow
            // follows only a landed strike.
            if (!(dx * dx + dz * dz > r * r) && canHit(rain.owner, target)
                    && strike(rain.owner, rain.spell, rain.level, target)) {
                slow(rain.owner, target, rain.slowPercent, rain.slowTicks);
            }
        }
        level.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_, SoundEvents.f_11685_,
                SoundSource.PLAYERS, 0.9F, 0.85F);
    }

    /**
     * One pending rain. Only wavesLeft and nextWaveIn change after construction, and tickRain
     * counts both down.
     */
    private static final class Rain {
        final ServerPlayer owner;
        final ISpellDefinition spell;
        final int level;
        final Vec3 center;
        final double radius;
        final int interval;
        final int slowPercent;
        final int slowTicks;
        int wavesLeft;
        int nextWaveIn;

        Rain(ServerPlayer owner, ISpellDefinition spell, int level, Vec3 center, double radius,
             int waves, int firstDelay, int interval, int slowPercent, int slowTicks) {
            this.owner = owner;
            this.spell = spell;
            this.level = level;
            this.center = center;
            this.radius = radius;
            this.wavesLeft = waves;
            this.nextWaveIn = firstDelay;
            this.interval = interval;
            this.slowPercent = slowPercent;
            this.slowTicks = slowTicks;
        }
    }

    // -- multirow shot --------------------------------------------------

    /**
     * Fires a horizontal fan of arrows across the given total spread angle,
     * each from the owner's right hand. Vertical aim stays at the caster's
     * pitch.
     */
    public static void fireVolley(ServerPlayer player, ISpellDefinition spell, int level, int count,
                                  double spreadDegrees, double range, float speed, int pierce,
                                  int slowPercent, int slowTicks) {
        // All arrows of the volley share one shot group.
        ArcherSpellArrowProjectile.ShotGroup group =
                new ArcherSpellArrowProjectile.ShotGroup(true);
        // Every arrow starts from the same right-hand point, so the fan spreads only by direction.
        Vec3 start = SpellProjectileLauncher.rightHandPoint(player);
        int n = Math.max(1, count);
        for (int i = 0; i < n; i++) {
            // Offsets run evenly from minus half to plus half the spread. For example, 3 arrows
            // over 30 degrees give -15, 0 and +15, and a single arrow flies straight.
            double offset = n == 1 ? 0.0D : -spreadDegrees / 2.0D + spreadDegrees * i / (n - 1);
            // Pitch is kept from the caster and only the yaw is offset, so the fan is horizontal.
            Vec3 dir = Vec3.m_82498_(player.m_146909_(), (float) (player.m_146908_() + offset));
            // The shared group is passed to every arrow of this volley.
            ArcherSpellArrowProjectile arrow = new ArcherSpellArrowProjectile(player.m_9236_(),
                    player, spell, level, group)
                    .range(start, range, speed)
                    .pierce(pierce, 0.0D, 1.0D)
                    .slow(slowPercent, slowTicks);
            // Position is set before m_6686_ gives the arrow its heading and speed with zero
            // inaccuracy, and only then is it added to the level.
            arrow.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
            arrow.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, speed, 0.0F);
            player.m_9236_().m_7967_(arrow);
        }
        player.m_9236_().m_6263_(null, start.f_82479_, start.f_82480_, start.f_82481_, SoundEvents.f_11687_,
                SoundSource.PLAYERS, 1.0F, 0.9F);
        player.m_9236_().m_6263_(null, start.f_82479_, start.f_82480_, start.f_82481_, SoundEvents.f_11847_,
                SoundSource.PLAYERS, 0.6F, 1.3F);
    }

    // -- disengage ------------------------------------------------------

    /** Fall-damage waivers: player UUID → game time the waiver ends. */
    private static final Map<UUID, Long> NO_FALL_UNTIL = new HashMap<>();

    /**
     * Disengage: shoots an aim-locked arrow and leaps the player backward,
     * then waives fall damage for a short window.
     *
     * @param leapBlocks the horizontal leap length; the launch speed is sized
     *        so the per-tick 0.91 drag sums to it over the flight ticks.
     */
    public static void disengage(ServerPlayer player, ISpellDefinition spell, int level, double range,
                                 float speed, double leapBlocks, int slowPercent, int slowTicks, int rootTicks) {
        // No shot group is passed, so this arrow stands alone.
        ArcherSpellArrowProjectile arrow = new ArcherSpellArrowProjectile(player.m_9236_(), player,
                spell, level, null).slow(slowPercent, slowTicks).root(rootTicks);
        // The launcher aims the arrow and returns its start point. The range is applied only
        // afterwards because it needs that start.
        Vec3 start = SpellProjectileLauncher.shootLockedFromRightHand(player, arrow, range, speed);
        arrow.range(start, range, speed);
        player.m_9236_().m_7967_(arrow);
        player.m_9236_().m_6263_(null, start.f_82479_, start.f_82480_, start.f_82481_, SoundEvents.f_11687_,
                SoundSource.PLAYERS, 1.0F, 1.1F);
        // The yaw-only direction, negated, gives a flat backward unit vector regardless of where
        // the player looks up or down.
        Vec3 back = Vec3.m_82498_(0.0F, player.m_146908_()).m_82490_(-1.0D);
        // This is the geometric sum of the 0.91 drag over 10 ticks: (1 - 0.91^10) / 0.09 ≈ 6.784.
        // A 6-block leap therefore needs an initial horizontal speed of about 0.884.
        double horizontalSum = (1.0D - Math.pow(0.91D, DISENGAGE_FLIGHT)) / 0.09D;
        double h = Math.max(0.0D, leapBlocks) / horizontalSum;
        // Upward speed is fixed at 0.42; a negative leap length is clamped to zero, leaving only
        // the hop.
        player.m_20334_(back.f_82479_ * h, 0.42D, back.f_82481_ * h);
        player.f_19864_ = true;
        player.f_19812_ = true;
        // The waiver ends 60 ticks after the current level time. A second disengage overwrites it
        // with a later end.
        NO_FALL_UNTIL.put(player.m_20148_(),
                player.m_9236_().m_46467_() + DISENGAGE_NO_FALL_TICKS);
        player.m_284548_().m_8767_(ParticleTypes.f_123759_, player.m_20185_(), player.m_20186_() + 0.1D,
                player.m_20189_(), 8, 0.3D, 0.05D, 0.3D, 0.02D);
    }

    // -- piercing arrow (charged) --------------------------------------

    /** Fixed id of the multiply-total movement modifier applied while charging. */
    private static final UUID CHARGE_SLOW_UUID =
            UUID.fromString("5b1f7e3a-2c94-4d6e-8a07-c3e9f41b6d58");

    /** A player's charge in progress. */
    private static final class Charge {
        final ServerPlayer player;
        final PiercingArrowSpellDefinition spell;
        final int level;
        final long startTick;

        Charge(ServerPlayer player, PiercingArrowSpellDefinition spell, int level, long startTick) {
            this.player = player;
            this.spell = spell;
            this.level = level;
            this.startTick = startTick;
        }
    }

    /**
     * Keyed by player UUID, so each player has at most one charge. A new startCharge replaces the
     * old entry.
     */
    private static final Map<UUID, Charge> CHARGES = new HashMap<>();

    /** Whether the player is currently charging. */
    public static boolean isCharging(ServerPlayer player) {
        return !CHARGES.isEmpty() && CHARGES.containsKey(player.m_20148_());
    }

    /** Starts a charge: applies the self-slow, broadcasts the hold state and plays the draw sound. */
    public static void startCharge(ServerPlayer player, PiercingArrowSpellDefinition spell, int level) {
        // The start time is the level's game time, which fireCharged subtracts to get the hold
        // length.
        CHARGES.put(player.m_20148_(), new Charge(player, spell, level, player.m_9236_().m_46467_()));
        net.minecraft.world.entity.ai.attributes.AttributeInstance speed =
                player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
        // The null check on the modifier keeps it from stacking if a charge restarts. A 40% slow
        // gives -0.4 under MULTIPLY_TOTAL, leaving 60% speed, and anything above 100% is clamped
        // to a full stop.
        if (speed != null && speed.m_22111_(CHARGE_SLOW_UUID) == null) {
            speed.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    CHARGE_SLOW_UUID, "aylelrpgspells_piercing_arrow_slow",
                    -Math.min(100.0D, spell.getChargeSlowPercent()) / 100.0D,
                    net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
        // The full-charge tick count is sent with the hold state, presumably for a client-side
        // charge display.
        SpellCastManager.broadcastHoldState(player, spell.getId(),
                spell.getFullChargeTicks(level), true);
        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20188_(), player.m_20189_(),
                SoundEvents.f_11843_, SoundSource.PLAYERS, 0.8F, 0.7F);
    }

    /** Fires the player's charge, if one is in progress. */
    public static void release(ServerPlayer player) {
        if (CHARGES.isEmpty()) {
            return;
        }
        // remove both fetches and clears the entry, so a second release does nothing.
        Charge charge = CHARGES.remove(player.m_20148_());
        if (charge != null) {
            fireCharged(charge);
        }
    }

    /** One tick of a live charge. Returns whether the channel continues. */
    private static boolean tickCharge(Charge c) {
        if (c.player.m_213877_() || !c.player.m_6084_()) {
            return false;
        }
        // Hold time is measured in level game time since startCharge.
        long held = c.player.m_9236_().m_46467_() - c.startTick;
        // The charge keeps running only while under the auto-release limit and while the main-hand
        // item is still a bow.
        if (held < c.spell.getAutoReleaseTicks()
                && DoubleArrowSpellDefinition.isBow(c.player.m_21205_())) {
            return true;
        }
        // Auto-release once the hold limit is reached or the bow is no longer held.
        fireCharged(c);
        return false;
    }

    private static void fireCharged(Charge c) {
        ServerPlayer player = c.player;
        // endCharge runs first, so the self-slow is lifted and the cooldown started before the
        // arrow exists.
        endCharge(c);
        long held = player.m_9236_().m_46467_() - c.startTick;
        // Charge is held time over full-charge ticks, clamped to 0..1, with the divisor at least
        // 1. For example, 15 of 30 ticks gives 0.5, and 40 of 30 clamps to 1.0.
        double charge = Math.max(0.0D, Math.min(1.0D,
                (double) held / Math.max(1, c.spell.getFullChargeTicks(c.level))));
        double range = c.spell.getRangeAt(charge);
        float speed = c.spell.getArrowSpeed();
        boolean full = charge >= 1.0D;
        // Hunter mark stacks apply only on a full charge and only when the level has that
        // milestone.
        int eyeStacks = full && c.spell.hasMilestone("hunter_mark", c.level)
                ? c.spell.getHunterMarkStacks() : 0;
        ArcherSpellArrowProjectile arrow = new ArcherSpellArrowProjectile(player.m_9236_(),
                player, c.spell, c.level, null)
                .damageFactor(c.spell.getDamageFactorAt(charge))
                .pierce(Integer.MAX_VALUE, c.spell.getFalloffPerTarget(), c.spell.getMinDamageFactor())
                .hunterEyeStacks(eyeStacks)
                .visualScale((float) c.spell.getVisualScaleAt(charge));
        Vec3 start = SpellProjectileLauncher.shootFromRightHand(player, arrow, range, speed);
        arrow.range(start, range, speed);
        player.m_9236_().m_7967_(arrow);
        SpellCastManager.broadcastGesture(player, "cast_piercing_arrow_release");
        // Pitch drops as charge grows: 0.5 charge gives 0.95 and a full charge gives 0.7. A full
        // charge also plays a second sound.
        player.m_9236_().m_6263_(null, start.f_82479_, start.f_82480_, start.f_82481_, SoundEvents.f_11687_,
                SoundSource.PLAYERS, 1.0F, (float) (1.2D - 0.5D * charge));
        if (full) {
            player.m_9236_().m_6263_(null, start.f_82479_, start.f_82480_, start.f_82481_, SoundEvents.f_12520_,
                    SoundSource.PLAYERS, 0.9F, 0.7F);
        }
    }

    /** Ends a charge: removes the self-slow, broadcasts the hold-state end and starts the cooldown. */
    private static void endCharge(Charge c) {
        // The modifier is removed even if it was never added, since removal is by id.
        net.minecraft.world.entity.ai.attributes.AttributeInstance speed =
                c.player.m_21051_(net.minecraft.world.entity.ai.attributes.Attributes.f_22279_);
        if (speed != null) {
            speed.m_22120_(CHARGE_SLOW_UUID);
        }
        // Zero ticks and false end the hold state on clients.
        SpellCastManager.broadcastHoldState(c.player, c.spell.getId(), 0, false);
        // The cooldown starts for every charge, fired or cancelled.
        SpellCastManager.startCooldown(c.player, c.spell);
    }

    // -- event plumbing -------------------------------------------------

    private static boolean isIdle() {
        // All handlers bail out early when nothing is pending, keeping idle ticks and events
        // cheap.
        return RAINS.isEmpty() && CHARGES.isEmpty() && NO_FALL_UNTIL.isEmpty();
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Work runs once per tick, in the END phase.
        if (event.phase != TickEvent.Phase.END || isIdle()) {
            return;
        }
        MinecraftServer server = event.getServer();
        if (server == null) {
            return;
        }
        if (!RAINS.isEmpty()) {
            // tickRain both advances and judges each rain, so finished or orphaned rains drop out
            // in the same pass.
            // A snapshot is walked because a wave may kill a caster whose rains stopAll removes.
            for (Rain rain : new ArrayList<>(RAINS)) {
                if (RAINS.contains(rain) && !tickRain(rain)) {
                    RAINS.remove(rain);
                }
            }
        }
        if (!CHARGES.isEmpty()) {
            // Entries are removed through the iterator because tickCharge and endCharge run
            // mid-iteration.
            java.util.Iterator<Charge> it = CHARGES.values().iterator();
            while (it.hasNext()) {
                Charge c = it.next();
                // A missing or dead caster drops the charge without firing, yet endCharge still
                // runs, so the cooldown starts anyway.
                if (c.player.m_213877_() || !c.player.m_6084_()) {
                    // Caster gone or dead: drop the charge without firing.
                    it.remove();
                    endCharge(c);
                } else if (!tickCharge(c)) {
                    // The false result covers the auto-release, which has already fired and ended
                    // the charge inside tickCharge.
                    it.remove();
                }
            }
        }
        // Expired waivers are pruned only every 20 server ticks. An unused waiver therefore
        // lingers up to a second, which is harmless because onLivingFall checks the end time
        // itself.
        if (!NO_FALL_UNTIL.isEmpty() && server.m_129921_() % 20 == 0) {
            long now = server.m_129783_().m_46467_();
            // The comparison is strict, so a waiver ending exactly now survives this pass.
            NO_FALL_UNTIL.values().removeIf(until -> until < now);
        }
    }

    /** The disengage guarantee: no fall damage inside the no-fall window. */
    @SubscribeEvent
    public static void onLivingFall(LivingFallEvent event) {
        if (!NO_FALL_UNTIL.isEmpty() && event.getEntity() instanceof ServerPlayer player) {
            Long until = NO_FALL_UNTIL.get(player.m_20148_());
            // The window is inclusive of its last tick. Zeroing the distance removes the fall
            // damage, and the waiver is used up by that one landing.
            if (until != null && player.m_9236_().m_46467_() <= until) {
                event.setDistance(0.0F);
                NO_FALL_UNTIL.remove(player.m_20148_());
            }
        }
    }

    /** Cleanup: a channel must never survive its caster. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        // Death ends every pending effect of the caster, including charges, which are cancelled
        // without firing.
        if (!isIdle() && event.getEntity() instanceof ServerPlayer player) {
            stopAll(player);
        }
    }

    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout clears the player's entries, so none of them keeps a reference to a player who is
        // gone.
        if (!isIdle() && event.getEntity() instanceof ServerPlayer player) {
            stopAll(player);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // A dimension change stops rains and charges that were tied to the old level, and drops
        // the fall waiver too.
        if (!isIdle() && event.getEntity() instanceof ServerPlayer player) {
            stopAll(player);
        }
    }

    /**
     * Removes all of this player's rains, cancels any charge through endCharge, which still starts
     * the cooldown, and drops the fall waiver. Each step is a no-op when there is no matching
     * entry.
     */
    private static void stopAll(ServerPlayer player) {
        UUID id = player.m_20148_();
        RAINS.removeIf(rain -> rain.owner.m_20148_().equals(id));
        Charge c = CHARGES.remove(id);
        if (c != null) {
            endCharge(c);
        }
        NO_FALL_UNTIL.remove(id);
    }
}
