/*
 * Runs a snowball spell entity that circles its caster, grows and picks up creatures, then is
 * launched to chase a locked target or roll free, and bursts for area damage. The static methods
 * start, feed and launch are the entry points. They find the caster's ball in ORBITING, and the
 * per-tick method then drives ORBIT (tickOrbit), RUSH (tickRush with followGround and surfaceAt)
 * and BURST, while holdPassengers pins glued creatures every tick. Server state lives in fields
 * and in the static ORBITING and HELD maps. Clients see only the synced state, size, ghost flag
 * and passenger ids, from which clientTick and the render getters derive roll, yaw, smoothed size
 * and particles. Every exit path (launch, ward stop, melt, removal) takes the ball out of ORBITING
 * and may start the spell cooldown through endEffect.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.capability.PlayerSpellCapability;
import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.data.PlayerSpellData;
import com.calnotia.aylelrpgspells.handler.ArcaneSpellManager;
import com.calnotia.aylelrpgspells.handler.ElementalSpellManager;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.WaterMageSpellManager;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.RollingSnowballSpellDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Rolling Snowball spell entity.
 *
 * <p>Server logic runs in {@link #m_8119_}; visuals are GeckoLib animations
 * ({@code rolling_snowball.*}) plus synced data for size, ghost mode and the
 * glued passengers. Each client derives roll and yaw from the ball's own
 * position deltas.
 *
 * <p><strong>State machine:</strong> ORBIT → RUSH → BURST. While orbiting the
 * ball grows and glues entities it touches; on launch it chases the lock
 * target (or rolls freely) and bursts on contact.
 */
@Mod.EventBusSubscriber(modid = "aylelrpgspells")
public class RollingSnowballEntity extends Entity implements GeoEntity {

    /** States of the state machine. Stored in synced data. */
    public static final byte STATE_ORBIT = 0;
    public static final byte STATE_RUSH = 1;
    public static final byte STATE_BURST = 2;

    /** Ticks of the form animation; the ball is harmless and doesn't grow during them. */
    public static final int FORM_TICKS = 8;
    /** Ticks the burst lingers before the entity is removed. */
    public static final int BURST_TICKS = 12;
    /** Max steering per tick while chasing, in radians. */
    private static final double TURN_PER_TICK = 0.15;
    /** Chase is abandoned beyond this distance to the target. */
    private static final double LOST_TARGET_BLOCKS = 96.0;

    /**
     * Each accessor below gets its default in m_8097_. getState, getSize and isGhost read them on
     * both sides, so the server's writes are exactly what clients see.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.m_135353_(RollingSnowballEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Holds STATE_ORBIT, STATE_RUSH or STATE_BURST. Only startRush, burst and wardStopped change
     * it, and nothing ever sets it back to ORBIT.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.m_135353_(RollingSnowballEntity.class, EntityDataSerializers.f_135027_);
    /**
     * grow writes this only on big steps, every 4th tick or at max size, so a client's value can
     * trail the server's size field by a few ticks. clientTick smooths the jumps.
     */
    private static final EntityDataAccessor<Float> DATA_SIZE =
            SynchedEntityData.m_135353_(RollingSnowballEntity.class, EntityDataSerializers.f_135029_);
    /**
     * followGround writes this only when the value changes, and burst and wardStopped clear it.
     * While it is true, clientTick adds extra particles.
     */
    private static final EntityDataAccessor<Boolean> DATA_GHOST =
            SynchedEntityData.m_135353_(RollingSnowballEntity.class, EntityDataSerializers.f_135035_);
    /** Serialized {@code {"ids": int[]}} — entity ids of the glued passengers. */
    private static final EntityDataAccessor<CompoundTag> DATA_PASSENGERS =
            SynchedEntityData.m_135353_(RollingSnowballEntity.class, EntityDataSerializers.f_135042_);

    // GeckoLib animations: "form" plays once while the ball forms, "roll"
    // loops while it rolls, "burst" plays on the burst.
    private static final RawAnimation FORM =
            RawAnimation.begin().thenPlayAndHold("animation.rolling_snowball.form");
    private static final RawAnimation ROLL =
            RawAnimation.begin().thenLoop("animation.rolling_snowball.roll");
    private static final RawAnimation BURST =
            RawAnimation.begin().thenPlayAndHold("animation.rolling_snowball.burst");

    /** owner → orbiting ball; the client never touches this map. */
    private static final Map<UUID, RollingSnowballEntity> ORBITING = new HashMap<>();

    /** Entity ids glued to a ball on the server. */
    private static final Set<Integer> HELD = new HashSet<>();

    /** Client-side passenger → ball map, driven by passenger-sync data updates.
     *  Lets the renderer find a passenger's ball. */
    private static final Map<Integer, RollingSnowballEntity> CLIENT_PASSENGERS = new HashMap<>();

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Server-side owner reference. {@code null} on the client. */
    private ServerPlayer owner;

    /**
     * start clamps this to at least 1. It selects passenger capacity, lock range, milestones and
     * damage through the spell definition.
     */
    private int spellLevel = 1;
    /**
     * Server-side value that never shrinks, because grow only adds and caps at getMaxSize.
     */
    private double size = 0.6; // diameter in blocks
    /**
     * Radians around the owner, with x = cos and z = sin. It also seeds the locked rush heading,
     * which is this angle plus π/2.
     */
    private double orbitAngle;
    /**
     * Counted only on ticks when size is at max, because the size test short-circuits before the
     * increment. Every 20th such tick charges mana.
     */
    private int maxTicks; // ticks spent at max size, for the mana drain

    /** Glued passengers — each re-placed on every server tick to follow the ball. */
    private final List<LivingEntity> passengers = new ArrayList<>();

    // RUSH data
    private LivingEntity target;
    /**
     * Direction of travel in radians, using the same x = cos, z = sin convention as orbitAngle. It
     * drives movement, facing, sideways bumps and fling directions.
     */
    private double heading;
    /**
     * Blocks per tick, recomputed on every rush tick from rushTicks.
     */
    private double speed;
    private int rushTicks;
    /**
     * Countdown consumed only during a free roll; the ball bursts where it is when it reaches
     * zero.
     */
    private int noTargetTicks;
    // BURST data
    private int burstAge;
    private boolean freeRoll; // RUSH without a lock target

    // CLIENT-SIDE render state, updated in clientTick().
    /** Accumulated roll from movement on the client. */
    private float roll;
    /**
     * Previous tick's roll, so getRenderRoll can interpolate between the two values.
     */
    private float rollO;
    /** Client-only yaw derived from the position delta between ticks. */
    private float clientYaw;
    /** Last known posX/posZ — base for the delta in {@link #clientTick()}. Client-only. */
    private double clientLastX = Double.NaN, clientLastZ;
    /** Client-only smoothed size, chasing {@link #getSize()}. */
    private float sizeO = -1f;

    public RollingSnowballEntity(EntityType<? extends RollingSnowballEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    // ======================================================================
    // Launch / queries
    // ======================================================================

    /** Spawn a fresh ball on the caster, replacing any existing one. */
    public static void start(ServerPlayer player, RollingSnowballSpellDefinition spell, int spellLevel) {
        // The old entry is removed first, so the old ball's melt finds nothing to remove. melt
        // still calls endEffect for an orbiting ball, so recasting can start the cooldown if the
        // effect is still active.
        RollingSnowballEntity prev = ORBITING.remove(player.m_20148_());
        if (prev != null) prev.melt();

        RollingSnowballEntity ball = new RollingSnowballEntity(ModEntities.ROLLING_SNOWBALL.get(), player.m_9236_());
        ball.owner = player;
        ball.spellLevel = Math.max(1, spellLevel);
        // Starting at the minimum size makes progress() return 0, so the first orbit turns at
        // getOrbitTurnsMin.
        ball.size = spell.getMinSize();
        ball.orbitAngle = player.m_146908_() * 0.017453292F + Math.PI / 2; // start in front of the player
        ball.f_19804_.m_135381_(DATA_OWNER_ID, player.m_19879_());
        ball.f_19804_.m_135381_(DATA_SIZE, (float) ball.size);
        // Positions the ball before it is added to the level, so it appears on the orbit rather
        // than at its default position.
        ball.placeOnOrbit(spell);
        player.m_9236_().m_7967_(ball);
        // Registered after spawning. isOrbiting, feed and launch find the ball here by the owner's
        // UUID.
        ORBITING.put(player.m_20148_(), ball);

        player.m_9236_().m_6263_(null, ball.m_20185_(), ball.m_20186_(), ball.m_20189_(),
                SoundEvents.f_12474_, SoundSource.PLAYERS, 1.0f, 0.7f);
    }

    public static boolean isOrbiting(Player player) {
        // The isEmpty test keeps the common case, with no ball anywhere, to a single map check.
        if (ORBITING.isEmpty()) return false;
        if (player == null) return false;
        RollingSnowballEntity ball = ORBITING.get(player.m_20148_());
        // Requires the mapped ball to be live and still in ORBIT.
        return ball != null && !ball.m_213877_() && ball.getState() == STATE_ORBIT;
    }

    /** Feeds the orbiting ball, growing it by
     *  {@link RollingSnowballSpellDefinition#getFeedBlocks()}. */
    public static void feed(ServerPlayer player) {
        if (ORBITING.isEmpty()) return;
        RollingSnowballEntity ball = ORBITING.get(player.m_20148_());
        // Feeding is ignored unless the ball is live and orbiting, and grow caps any growth at
        // getMaxSize.
        if (ball == null || ball.m_213877_() || ball.getState() != STATE_ORBIT) return;
        RollingSnowballSpellDefinition spell = RollingSnowballSpellDefinition.INSTANCE;
        ball.grow(spell.getFeedBlocks(), spell);
        // small snow particle burst + sound at the ball's position
        if (ball.m_9236_() instanceof ServerLevel sl) {
            // Particle spread is 0.4 of the size on each axis, so a 2-block ball scatters them
            // over ±0.8.
            sl.m_8767_(ParticleTypes.f_175821_, ball.m_20185_(), ball.m_20186_() + ball.size * 0.5,
                    ball.m_20189_(), 12, ball.size * 0.4, ball.size * 0.4, ball.size * 0.4, 0.05);
        }
        ball.m_9236_().m_6263_(null, ball.m_20185_(), ball.m_20186_(), ball.m_20189_(),
                SoundEvents.f_12482_, SoundSource.PLAYERS, 0.9f, 1.1f);
    }

    /**
     * Launch the orbiting ball toward the target found by {@link
     * SpellProjectileLauncher#findLockTarget}, or free-roll along the aim if
     * there is none. The spell's cooldown starts at release.
     *
     * @return whether a ball was orbiting
     */
    public static boolean launch(ServerPlayer player) {
        // The entry is removed before validation. An invalid entry is therefore dropped from the
        // map even when false is returned.
        RollingSnowballEntity ball = ORBITING.remove(player.m_20148_());
        if (ball == null || ball.m_213877_() || ball.getState() != STATE_ORBIT) return false;

        RollingSnowballSpellDefinition spell = RollingSnowballSpellDefinition.INSTANCE;
        // A null lock makes startRush free-roll along the owner's facing instead of chasing.
        LivingEntity lock = SpellProjectileLauncher.findLockTarget(player, spell.getProjectileRange(ball.spellLevel));
        ball.startRush(lock, spell);
        // The cooldown starts after the rush begins. Later exits find no ORBITING entry
        // (wardStopped, removal) or a non-ORBIT state (melt), so none of them starts it a second
        // time.
        endEffect(player, spell);
        return true;
    }

    // ======================================================================
    // State transitions
    // ======================================================================

    private void startRush(LivingEntity lock, RollingSnowballSpellDefinition spell) {
        // noTargetTicks is set in both modes but only counts down in a free roll. The synced state
        // switches the client to the rolling visuals.
        f_19804_.m_135381_(DATA_STATE, STATE_RUSH);
        this.target = lock;
        this.freeRoll = lock == null;
        this.speed = spell.getChaseSpeed();
        this.rushTicks = 0;
        this.noTargetTicks = spell.getNoTargetTicks();
        if (lock != null) {
            // leave along the orbit tangent
            this.heading = orbitAngle + Math.PI / 2.0;
        } else {
            // Builds the heading from the owner's yaw in the same x = cos, z = sin convention that
            // tickRush moves by, so a free roll leaves along the aim.
            float yaw = owner.m_146908_() * 0.017453292F;
            this.heading = Math.atan2(Mth.m_14089_(yaw), -Mth.m_14031_(yaw));
        }
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_12474_, SoundSource.PLAYERS, 1.2f, 0.6f);
    }

    /**
     * Starts the spell's cooldown on the caster, but only while the spell's
     * effect is still active (see {@link SpellCastManager#startCooldown}).
     */
    private static void endEffect(ServerPlayer caster, RollingSnowballSpellDefinition spell) {
        // Returns early without a caster or when the caster fails the liveness checks, so a ball
        // ending after its owner is gone starts no cooldown.
        if (caster == null || !caster.m_6084_() || caster.m_9232_()) return;
        PlayerSpellData pd = caster.getCapability(PlayerSpellCapability.SPELL_DATA).orElse(null);
        if (pd != null && pd.isEffectActive(spell.getId())) {
            SpellCastManager.startCooldown(caster, spell);
        }
    }

    // ======================================================================
    // Server tick
    // ======================================================================

    @Override
    public void m_8119_() {
        // super runs first on both sides. The client then only updates render state and particles,
        // and all movement, contact and passenger logic stays on the server.
        super.m_8119_();

        if (m_9236_().m_5776_()) {
            clientTick();
            return;
        }

        // BURST has its own lifespan.
        if (getState() == STATE_BURST) {
            // burstAge is 0 at the burst and increments before the test, so the ball lingers for
            // BURST_TICKS ticks and is removed on the 13th.
            if (++burstAge > BURST_TICKS) this.m_146870_();
            return;
        }

        // Owner gone, disconnected, dead, spectating or in another level — melt the ball.
        if (owner == null || owner.m_213877_() || owner.m_9232_() || !owner.m_6084_()
                || owner.m_5833_() || owner.m_9236_() != m_9236_()) {
            // Nothing is saved, so a ball loaded back from disk has a null owner and melts on its
            // first server tick.
            melt();
            return;
        }

        RollingSnowballSpellDefinition spell = RollingSnowballSpellDefinition.INSTANCE;

        // tickOrbit may launch the ball itself when mana runs out, and the rush then begins on the
        // next tick.
        if (getState() == STATE_ORBIT) tickOrbit(spell);
        else tickRush(spell);

        // Passengers are pinned after movement so they follow the ball's new position. A burst or
        // removal this tick has already released them, which is why this is skipped then.
        if (!m_213877_() && getState() != STATE_BURST) holdPassengers();
    }

    // -- ORBIT ---------------------------------------------------------------

    private void tickOrbit(RollingSnowballSpellDefinition spell) {
        // grows only after the form animation
        if (f_19797_ > FORM_TICKS) grow(spell.getGrowPerTick(), spell);

        // at max size, holding the ball drains mana every second
        if (size >= spell.getMaxSize() - 1e-4 && ++maxTicks % 20 == 0
                && spell.getHoldManaPerSecond() > 0 && LevelingBridge.isLoaded()) {
            // Every 20th tick at max size charges getHoldManaPerSecond, but only when the cost is
            // positive and LevelingBridge is loaded. Without enough mana the ball launches through
            // the same path a player release uses, which starts the rush and the cooldown.
            if (!LevelingBridge.hasManaExact(owner, spell.getHoldManaPerSecond())) {
                launch(owner); // out of mana — launch the ball
                return;
            }
            LevelingBridge.consumeManaExact(owner, spell.getHoldManaPerSecond());
        }

        // advance around the orbit, faster as the ball grows
        double t = progress(spell);
        // Turns per second are interpolated between min and max by growth. For example, 0.5 and
        // 1.5 turns with progress 0.5 give 1 turn per second, which adds 2π/20 ≈ 0.314 rad per
        // tick.
        double turns = spell.getOrbitTurnsMin()
                + (spell.getOrbitTurnsMax() - spell.getOrbitTurnsMin()) * t;
        orbitAngle += turns * Math.PI * 2.0 / 20.0;
        placeOnOrbit(spell);

        // A ward stop turns the ball into a soft burst, so contact handling is skipped on that
        // tick.
        if (wardStopped()) return;
        if (f_19797_ <= FORM_TICKS) return; // harmless during the form phase

        // contact → glue as passenger, or bump away from the owner
        for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class, ballBox(0.1))) {
            // ballBox(0.1) reaches 0.1 past the ball. Entities that fail canTouch, or are held by
            // stasis or a spout, are left alone.
            if (!canTouch(e)) continue;
            if (heldByAnotherSpell(e)) continue;
            if (!glue(e, spell)) {
                // The push runs from the owner through the entity, so creatures that can't be
                // glued (bosses, or a full ball) are shoved outward from the orbit's centre.
                double dx = e.m_20185_() - owner.m_20185_();
                double dz = e.m_20189_() - owner.m_20189_();
                bump(e, dx, dz);
            }
        }
    }

    private void placeOnOrbit(RollingSnowballSpellDefinition spell) {
        // The orbit radius grows with size as 1.5 + size/2: a 0.6 ball circles at 1.8 blocks and a
        // 3-block ball at 3.0.
        double r = 1.5 + size * 0.5;
        double cx = owner.m_20185_(), cz = owner.m_20189_();
        double cos = Math.cos(orbitAngle), sin = Math.sin(orbitAngle);
        double x = cx + cos * r, z = cz + sin * r;
        // try shorter radii until the ball fits on the ground without colliding
        double y = owner.m_20186_();
        // Tries the full radius, then 70% and 45% (1.8, 1.26 and 0.81 for r = 1.8), keeping the
        // first spot whose box is free. x, y and z are assigned before the test, so if no spot is
        // free the 45% spot is used anyway.
        for (double k : new double[]{1.0, 0.7, 0.45}) {
            double tx = cx + cos * r * k, tz = cz + sin * r * k;
            // On the server the height comes from ElementalSpellManager.groundAt; otherwise the
            // owner's height is used.
            double ty = (m_9236_() instanceof ServerLevel level)
                    ? ElementalSpellManager.groundAt(level, tx, owner.m_20186_(), tz)
                    : owner.m_20186_();
            // The test box is 0.8 of the size wide and at most 1.8 tall. It is lifted 0.05 off the
            // ground so the floor under it is not part of the test.
            AABB box = new AABB(tx - size * 0.4, ty + 0.05, tz - size * 0.4,
                    tx + size * 0.4, ty + Math.min(size, 1.8), tz + size * 0.4);
            x = tx; z = tz; y = ty;
            if (m_9236_().m_45756_(this, box)) break;
        }
        m_6034_(x, y, z);
        // face along the orbit tangent
        m_146922_((float)Math.toDegrees(orbitAngle + Math.PI / 2.0) - 90f);
    }

    private void grow(double blocks, RollingSnowballSpellDefinition spell) {
        // Caps at getMaxSize. Once the cap is reached, next equals size and nothing is written or
        // synced.
        double next = Math.min(spell.getMaxSize(), size + blocks);
        if (next == size) return;
        // Steps over 0.05, such as feeding or the 0.2 glue gain, sync at once. Small per-tick
        // growth syncs only every 4th tick, plus once on reaching the cap so clients get the exact
        // maximum.
        boolean big = next - size > 0.05; // feed-sized bite
        size = next;
        // sync on big steps, every 4th tick, or on reaching max size
        if (big || f_19797_ % 4 == 0 || size >= spell.getMaxSize())
            f_19804_.m_135381_(DATA_SIZE, (float) size);
    }

    /** Progress through orbit loop as a 0..1 scale between min & max size. */
    private double progress(RollingSnowballSpellDefinition spell) {
        // For min 0.6, max 2.6 and size 1.6 this gives 1.0 / 2.0 = 0.5. The 0.01 floor avoids
        // division by zero when min equals max, and the clamp keeps the result in 0..1.
        return Mth.m_14008_(
                (size - spell.getMinSize()) / Math.max(0.01, spell.getMaxSize() - spell.getMinSize()),
                0.0, 1.0);
    }

    // -- RUSH ----------------------------------------------------------------

    private void tickRush(RollingSnowballSpellDefinition spell) {
        // rushTicks is 1 on the first rush tick. Speed is chaseSpeed + accel × rushTicks, capped
        // at chaseSpeedMax; for example 0.47 + 0.0025 × 20 = 0.52 after twenty ticks.
        rushTicks++;

        // Linear acceleration up to the max chase speed.
        speed = Math.min(spell.getChaseSpeedMax(),
                spell.getChaseSpeed() + spell.getChaseAccelPerTick() * rushTicks);

        // Free roll: burst in the air once noTargetTicks run out.
        if (freeRoll) {
            // Pre-decrement: with getNoTargetTicks at 40 the ball bursts on its 40th rush tick. It
            // bursts with no main target, so only passengers and the avalanche take hits.
            if (--noTargetTicks <= 0) {
                burst(null, spell);
                return;
            }
        } else {
            // Target must stay valid and within max chase distance.
            if (target == null || !target.m_6084_() || target.m_213877_()
                    || target.m_9236_() != m_9236_() || target.m_20280_(this) > LOST_TARGET_BLOCKS * LOST_TARGET_BLOCKS) {
                // Losing the target bursts the ball where it is rather than switching to a free
                // roll. The 96-block limit is compared as a squared distance, 9216.
                burst(null, spell);
                return;
            }
            // steer toward the target, capped per tick
            double want = Math.atan2(target.m_20189_() - this.m_20189_(), target.m_20185_() - this.m_20185_());
            double turn = Mth.m_14175_(Math.toDegrees(want - heading)) * 0.017453292F;
            heading += Mth.m_14008_(turn, -TURN_PER_TICK, TURN_PER_TICK);
        }

        // Advance and follow the ground profile along the heading.
        double nx = this.m_20185_() + Math.cos(heading) * speed;
        double nz = this.m_20189_() + Math.sin(heading) * speed;
        double ahead = speed + 1.0 + size * 0.5;
        double ny = followGround(nx, this.m_20186_(), nz,
                this.m_20185_() + Math.cos(heading) * ahead,
                this.m_20189_() + Math.sin(heading) * ahead, spell);

        this.m_6034_(nx, ny, nz);
        this.m_146922_((float)Math.toDegrees(heading) - 90f);

        if (wardStopped()) return;

        // contacts: the target, anything during a free roll, or a boss bursts
        // the ball; others get glued or knocked aside
        double hitW = 0.15;
        // The hit box reaches 0.15 past the ball. The first contact that bursts the ball ends the
        // tick, and entities earlier in the list may already have been glued or bumped.
        for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class, ballBox(hitW))) {
            if (!canTouch(e)) continue;
            // In a free roll any touchable entity bursts the ball. Bosses always burst it because
            // glue and bump both ignore them. Stasis or spout holds are checked only after this,
            // so such a target still takes the burst.
            if (e == target || freeRoll || ElementalSpellManager.isBoss(e)) {
                burst(e, spell);
                return;
            }
            if (heldByAnotherSpell(e)) continue;
            if (!glue(e, spell)) {
                // knock it sideways off the path
                double dx = -Math.sin(heading);
                double dz = Math.cos(heading);
                bump(e, dx, dz);
            }
        }
    }

    /** Height to roll at: snaps to nearby ground, climbs or drops at most 0.6
     *  per tick, and switches to ghost mode when there is no ground or the
     *  ball would clip into blocks. */
    private double followGround(double x, double y, double z, double aheadX, double aheadZ,
                                RollingSnowballSpellDefinition spell) {
        // hop sets how far above the current height surfaceAt begins scanning, which is the
        // tallest step it can find.
        double hop = spell.getHopBlocks();
        Double ground = surfaceAt(x, y, z, hop);
        boolean ghost = (ground == null);
        double ny = y;
        if (ground != null) {
            double rise = ground - y;
            // Worked cases from y = 64: ground at 65 (rise 1) snaps to 65, ground at 66.5 climbs
            // to 64.6, and ground at 63 (rise −1) drops to 63.4. Snapping allows 1.05 up and 0.6
            // down; anything beyond moves 0.6 per tick.
            if (rise <= 1.05 && rise >= -0.6) ny = ground;
            else if (rise > 1.05) ny = Math.min(ground, y + 0.6);
            else ny = Math.max(ground, y - 0.6);

            // start climbing early when a tall step lies ahead
            Double front = surfaceAt(aheadX, y, aheadZ, hop);
            // The point ahead is measured against the current y, so only steps more than 1.05
            // above the ball count. ny never ends below the value the ground alone gave.
            if (front != null && front - y > 1.05)
                ny = Math.max(ny, Math.min(front, y + 0.6));

            // mid-climb: ghost while the ball would collide with blocks
            if ((ny - ground) > 1.05 || rise > 1.05) {
                // While the ball is lifted more than 1.05 above the ground or faces a tall rise,
                // it is ghost only if a 0.6-wide, 0.8-tall box at the new height is blocked.
                ghost = !m_9236_().m_45756_(this, new AABB(x - 0.3, ny + 0.1, z - 0.3, x + 0.3, ny + 0.9, z + 0.3));
            }
        } else if (target != null) {
            // Without ground, a free roll keeps its height, and a chase drifts toward the target's
            // height by at most 0.3 per tick.
            ny = y + Mth.m_14008_(target.m_20186_() - y, -0.3, 0.3);
        }
        // Written only on a change, so the same flag is not resent every tick.
        if (ghost != isGhost()) f_19804_.m_135381_(DATA_GHOST, ghost);
        return ny;
    }

    /** Scans from {@code y + hop} down to {@code y - 6} and returns the top of the
     *  solid-below-air surface closest to {@code y}, or null if there is none. */
    private Double surfaceAt(double x, double y, double z, double hop) {
        // The scan starts at the block holding y + hop and walks down one block per step. Whether
        // the block just above the start is empty seeds airAbove, so a solid start block counts as
        // a surface only if it is open above.
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(Mth.m_14107_(x), Mth.m_14107_(y + hop), Mth.m_14107_(z));
        int bottom = Mth.m_14107_(y - 6);
        boolean airAbove = m_9236_().m_8055_(pos.m_7494_()).m_60812_(m_9236_(), pos.m_7494_()).m_83281_();
        Double best = null;
        while (pos.m_123342_() >= bottom) {
            VoxelShape shape = m_9236_().m_8055_(pos).m_60812_(m_9236_(), pos);
            if (shape.m_83281_()) {
                airAbove = true;
            } else {
                if (airAbove) {
                    // The top is the block's y plus its shape height, so a half-height block at 63
                    // gives 63.5.
                    double top = pos.m_123342_() + shape.m_83297_(Direction.Axis.Y);
                    // Among all solid-under-empty tops in range, the one nearest y wins. For
                    // example, tops at 63 and 66 seen from y = 64.2 pick 63.
                    if (best == null || Math.abs(top - y) < Math.abs(best - y)) best = top;
                }
                airAbove = false;
            }
            pos.m_122184_(0, -1, 0);
        }
        return best;
    }

    // ======================================================================
    // Touch / glue / bump
    // ======================================================================

    private boolean canTouch(LivingEntity e) {
        // HELD is shared by all balls, so an entity glued to any ball, this one included, is
        // skipped. The owner and armor stands are never touched.
        return e != owner && e.m_6084_() && !(e instanceof ArmorStand)
                && !e.m_5833_() && !HELD.contains(e.m_19879_()) && SpellCastManager.canAffect(owner, e);
    }

    /** True while stasis or a water spout already holds the target. */
    private static boolean heldByAnotherSpell(LivingEntity e) {
        return ArcaneSpellManager.isFrozenByStasis(e) || WaterMageSpellManager.isHeldByWaterSpout(e);
    }

    /** True while a rolling ball holds the target. */
    public static boolean isHeld(LivingEntity e) {
        // The isEmpty test keeps the common case, with no ball holding anything, to a single
        // check.
        return !HELD.isEmpty() && HELD.contains(e.m_19879_());
    }

    /** Glues the entity as a passenger if it isn't a boss and there is room.
     *  Returns {@code true} on a successful glue. */
    private boolean glue(LivingEntity e, RollingSnowballSpellDefinition spell) {
        // Bosses and full balls return false so callers bump instead. Capacity is getPassengers at
        // the ball's spell level.
        if (ElementalSpellManager.isBoss(e)) return false;
        if (passengers.size() >= spell.getPassengers(spellLevel)) return false;
        passengers.add(e);
        // With the id in HELD, canTouch skips the entity for every ball and onLivingAttack cancels
        // the listed damage on it.
        HELD.add(e.m_19879_());
        syncPassengers();
        // Each glue adds 0.2 blocks, which is over the 0.05 threshold, so the size syncs at once.
        grow(0.2, spell); // snow mass gain
        if (m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_175821_, e.m_20185_(), e.m_20186_() + e.m_20206_() * 0.5,
                    e.m_20189_(), 14, 0.4, 0.4, 0.4, 0.06);
        }
        m_9236_().m_6263_(null, e.m_20185_(), e.m_20186_(), e.m_20189_(),
                SoundEvents.f_12482_, SoundSource.PLAYERS, 1.0f, 0.8f);
        return true;
    }

    /** Knocks a non-boss entity away along (dx, dz). */
    private void bump(LivingEntity e, double dx, double dz) {
        if (ElementalSpellManager.isBoss(e)) return;
        double len = Math.sqrt(dx * dx + dz * dz);
        // A near-zero direction, such as an entity exactly at the owner's position, is skipped to
        // avoid dividing by zero.
        if (len < 1.0e-4) return;
        // Sets velocity outright, 0.45 along the unit direction and 0.25 upward, replacing any
        // current motion.
        e.m_20334_((dx / len) * 0.45, 0.25, (dz / len) * 0.45);
        e.f_19864_ = true;
        e.f_19812_ = true;
    }

    // ======================================================================
    // Passengers
    // ======================================================================

    /** Drops passengers that died, left or got taken by another spell, then
     *  pins the rest inside the ball and stops their navigation and targeting. */
    private void holdPassengers() {
        if (passengers.isEmpty()) return;
        // Drops passengers that died, left the level, or were taken by stasis or a spout, and
        // frees their HELD entries. Clients are resynced only if something changed.
        boolean changed = passengers.removeIf(e -> {
            boolean gone = !e.m_6084_() || e.m_213877_() || e.m_9236_() != m_9236_()
                    || heldByAnotherSpell(e);
            if (gone) HELD.remove(e.m_19879_());
            return gone;
        });
        if (changed) syncPassengers();
        // cy is the ball's centre, and each passenger is centred on it. A 1.8-tall passenger in a
        // 2-block ball sits at ball y + 1 − 0.9 = y + 0.1.
        double cy = m_20186_() + size * 0.5;
        for (LivingEntity e : passengers) {
            double py = cy - e.m_20206_() * 0.5;
            // Velocity is zeroed every tick so passengers neither drift nor build speed; f_19789_
            // is reset as well.
            e.m_20256_(Vec3.f_82478_);
            e.f_19789_ = 0;
            // Teleports only when the passenger is more than 0.05 blocks off (0.0025 squared), so
            // an entity already in place gets no position update.
            if (e.m_20275_(m_20185_(), py, m_20189_()) > 0.0025)
                e.m_6021_(m_20185_(), py, m_20189_());
            if (e instanceof Mob mob) {
                mob.m_21573_().m_26573_();
                mob.m_6710_(null);
            }
            e.f_19864_ = true;
        }
    }

    /** Releases every passenger and returns them. */
    private List<LivingEntity> releasePassengers() {
        // The list is copied before clearing so burst can still strike and fling the released
        // entities. From here on, canTouch no longer skips them.
        List<LivingEntity> out = new ArrayList<>(passengers);
        for (LivingEntity e : passengers) HELD.remove(e.m_19879_());
        passengers.clear();
        syncPassengers();
        return out;
    }

    private void syncPassengers() {
        // Builds a fresh tag of the current passenger ids in list order; passengerIndex on the
        // client reads slots in that same order.
        CompoundTag tag = new CompoundTag();
        int[] ids = new int[passengers.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = passengers.get(i).m_19879_();
        tag.m_128385_("ids", ids);
        f_19804_.m_135381_(DATA_PASSENGERS, tag);
    }

    // ======================================================================
    // Events
    // ======================================================================

    /** Cancels these damage types on entities held by a ball. */
    @SubscribeEvent
    public static void onLivingAttack(LivingAttackEvent event) {
        // isEmpty check keeps the per-hit path cheap in the normal case
        if (HELD.isEmpty() || event.getEntity().m_9236_().m_5776_()) return;
        // Only entities in HELD on the server are affected, and damage outside the listed type and
        // tag still passes through.
        if (!HELD.contains(event.getEntity().m_19879_())) return;
        if (event.getSource().m_276093_(DamageTypes.f_268612_)
                || event.getSource().m_269533_(DamageTypeTags.f_268549_))
            event.setCanceled(true);
    }

    /** Clears the static maps when the server stops. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // CLIENT_PASSENGERS is not cleared here; it loses each ball's entries when the client copy
        // of that ball is removed.
        ORBITING.clear();
        HELD.clear();
    }

    // ======================================================================
    // BURST
    // ======================================================================

    private void burst(LivingEntity main, RollingSnowballSpellDefinition spell) {
        // State and ghost flag are written before any damage, so clients switch to the burst
        // animation. m_8119_ then counts burstAge up to removal.
        f_19804_.m_135381_(DATA_STATE, STATE_BURST);
        f_19804_.m_135381_(DATA_GHOST, false);
        burstAge = 0;

        Vec3 at = new Vec3(m_20185_(), m_20186_() + size * 0.5, m_20189_());
        // real sets the damage factor and snow stacks by size, capped at getMaxSize.
        double real = Math.min(size, spell.getMaxSize());
        double factor = spell.damageFactor(real);
        int stacks = spell.snowStacks(real);
        double fallCap = spell.getPlayerFallCapPercent();

        // Released first, so riders are no longer in HELD during the avalanche scan, which
        // excludes them through riders.contains instead.
        List<LivingEntity> riders = releasePassengers();

        // primary target — full hit, flung along the heading
        if (main != null && main.m_6084_()) {
            // The main target is flung along the heading only if strike reports success and it is
            // still alive afterwards.
            if (ElementalSpellManager.strike(owner, spell, spellLevel, main, factor) && main.m_6084_()) {
                LevelingBridge.addSnowStacks(owner, main, stacks);
                fling(main, Math.cos(heading), Math.sin(heading), spell, fallCap);
            }
        }
        // passengers take a reduced hit and are flung out in a ring
        for (int i = 0; i < riders.size(); i++) {
            LivingEntity e = riders.get(i);
            if (!e.m_6084_()) continue;
            // Riders spread evenly around a circle offset from the heading by π/2 + 0.4, so three
            // riders leave 120° apart. Unlike the main target, they are flung even when the strike
            // fails, as long as they live.
            double a = heading + Math.PI / 2 + i * (Math.PI * 2 / Math.max(1, riders.size())) + 0.4;
            if (ElementalSpellManager.strike(owner, spell, spellLevel, e, factor * spell.getPassengerFactor()) && e.m_6084_()) {
                LevelingBridge.addSnowStacks(owner, e, stacks);
            }
            if (e.m_6084_()) {
                fling(e, Math.cos(a), Math.sin(a), spell, fallCap);
            }
        }
        // Milestone "rolling_snowball_avalanche" — area damage around the burst,
        // one snow stack each, flung away from the center.
        double r = spell.getAvalancheRadius();
        if (spell.hasMilestone("rolling_snowball_avalanche", spellLevel) && r > 0) {
            // Candidates come from a box extending r horizontally and 2 vertically each way. They
            // are kept if their squared distance from the centre is within r² + 1, so r = 4 allows
            // up to √17 ≈ 4.12 blocks.
            for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class, new AABB(at, at).m_82377_(r, 2, r))) {
                if (e == main || riders.contains(e) || !canTouch(e)) continue;
                if (e.m_20238_(at) > r * r + 1.0) continue;
                if (ElementalSpellManager.strike(owner, spell, spellLevel, e, factor * spell.getAvalancheFactor()) && e.m_6084_()) {
                    LevelingBridge.addSnowStacks(owner, e, 1);
                    // Flung away from the burst centre. An entity exactly at the centre falls back
                    // to the heading inside fling.
                    fling(e, e.m_20185_() - at.f_82479_, e.m_20189_() - at.f_82481_, spell, fallCap);
                }
            }
        }

        // burst particles + sounds
        if (m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_175821_, at.f_82479_, at.f_82480_, at.f_82481_,
                    40, size * 0.6, size * 0.5, size * 0.6, 0.15);
            level.m_8767_(ParticleTypes.f_123796_, at.f_82479_, at.f_82480_, at.f_82481_,
                    12, size * 0.5, size * 0.4, size * 0.5, 0.05);
        }
        m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_12474_, SoundSource.PLAYERS, 1.6f, 0.5f);
        m_9236_().m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                SoundEvents.f_144200_, SoundSource.PLAYERS, 1.2f, 0.7f);
    }

    /** Flings a non-boss, non-stasis target along (dx, dz) with the spell's lift. */
    private void fling(LivingEntity e, double dx, double dz,
                       RollingSnowballSpellDefinition spell, double fallCap) {
        if (ElementalSpellManager.isBoss(e) || ArcaneSpellManager.isFrozenByStasis(e)) return;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0e-4) { dx = Math.cos(heading); dz = Math.sin(heading); len = 1.0; }
        // vertical lift with the fall damage cap
        WaterMageSpellManager.launch(e, spell.getFlingHeight(), fallCap);
        // WaterMageSpellManager.launch runs first and supplies the vertical motion. Its y velocity
        // is kept while horizontal speed is set to getFlingBlocks / 10 per tick, so 8 blocks gives
        // 0.8.
        double h = spell.getFlingBlocks() / 10.0;
        Vec3 v = e.m_20184_();
        e.m_20334_((dx / len) * h, v.f_82480_, (dz / len) * h);
        e.f_19864_ = true;
        e.f_19812_ = true;
    }

    // ======================================================================
    // Melt / cleanup
    // ======================================================================

    /** If a ward stops the ball, releases the passengers and bursts it softly
     *  without damage. Returns whether it was stopped. */
    private boolean wardStopped() {
        // The ward is tested with the ball's centre and radius. When it stops the ball, passengers
        // are freed with no damage or fling, and the ball enters BURST so m_8119_ removes it after
        // BURST_TICKS.
        if (!WhirlwindWhipEntity.wardStops(owner, new Vec3(m_20185_(), m_20186_() + size * 0.5, m_20189_()), size * 0.5))
            return false;
        boolean orbiting = getState() == STATE_ORBIT;
        releasePassengers();
        f_19804_.m_135381_(DATA_STATE, STATE_BURST);
        f_19804_.m_135381_(DATA_GHOST, false);
        burstAge = 0;
        if (orbiting) {
            // The two-argument remove succeeds only if this ball is still the mapped one, so the
            // cooldown starts once and a newer ball is left alone.
            if (ORBITING.remove(owner.m_20148_(), this)) {
                endEffect(owner, RollingSnowballSpellDefinition.INSTANCE);
            }
        }
        if (m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_175821_, m_20185_(), m_20186_() + size * 0.5, m_20189_(),
                    30, size * 0.5, size * 0.4, size * 0.5, 0.12);
        }
        m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(),
                SoundEvents.f_12474_, SoundSource.PLAYERS, 1.2f, 0.9f);
        return true;
    }

    /** Removes the ball without damage; an orbiting ball still starts the
     *  spell's cooldown. */
    private void melt() {
        // The guard keeps a second melt on a removed ball from repeating the particles, the HELD
        // cleanup and endEffect.
        if (m_213877_()) return;
        releasePassengers();
        if (owner != null) {
            boolean orbiting = getState() == STATE_ORBIT;
            // The two-argument remove leaves a newer ball for the same owner mapped. If the
            // removal hook runs afterwards, its own remove finds no entry, so endEffect is not
            // repeated there.
            ORBITING.remove(owner.m_20148_(), this);
            if (orbiting) endEffect(owner, RollingSnowballSpellDefinition.INSTANCE);
        }
        if (m_9236_() instanceof ServerLevel level) {
            level.m_8767_(ParticleTypes.f_175821_, m_20185_(), m_20186_() + size * 0.5, m_20189_(),
                    20, size * 0.4, size * 0.4, size * 0.4, 0.04);
        }
        this.m_146870_();
    }

    // Server: free held entities and the orbit entry; client: drop the
    // passenger mapping for this ball.
    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // The server side repeats the cleanup that melt and burst normally do, so a ball removed
        // any other way still frees HELD and, if it was orbiting, starts the cooldown.
        if (!m_9236_().m_5776_()) {
            for (LivingEntity e : passengers) HELD.remove(e.m_19879_());
            passengers.clear();
            if (owner != null && ORBITING.remove(owner.m_20148_(), this) && getState() == STATE_ORBIT) {
                endEffect(owner, RollingSnowballSpellDefinition.INSTANCE);
            }
        } else {
            // Drops every client mapping to this ball so clientBallOf stops returning it.
            CLIENT_PASSENGERS.values().removeIf(b -> b == this);
        }
        super.m_142687_(reason);
    }

    // ======================================================================
    // Helpers
    // ======================================================================

    /** The ball's box from its feet up to its size, grown by {@code inflate}. */
    private AABB ballBox(double inflate) {
        double h = size * 0.5 + inflate;
        return new AABB(m_20185_() - h, m_20186_(), m_20189_() - h,
                m_20185_() + h, m_20186_() + size + inflate, m_20189_() + h);
    }

    // ======================================================================
    // Client
    // ======================================================================

    private void clientTick() {
        // Smooth size toward the synced value.
        rollO = roll;
        float s = getSize();
        // sizeO starts at −1 as a marker and snaps to the first synced size. After that it closes
        // 35% of the gap each tick, so 1.0 heading for 2.0 becomes 1.35, then 1.5775.
        if (sizeO < 0) sizeO = s;
        else sizeO += (s - sizeO) * 0.35f;
        // Roll and yaw from this client's movement deltas; bigger balls roll slower.
        if (Double.isNaN(clientLastX)) { clientLastX = m_20185_(); clientLastZ = m_20189_(); }
        // The first tick only seeds the last position, so no delta is taken then.
        double dx = m_20185_() - clientLastX, dz = m_20189_() - clientLastZ;
        clientLastX = m_20185_(); clientLastZ = m_20189_();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // Steps under 0.001 keep the previous yaw and roll. Steps of 8 blocks or more count as
        // teleports and are ignored.
        if (dist > 1.0e-3 && dist < 8.0) {
            // ignore teleports
            clientYaw = (float)Math.toDegrees(Math.atan2(dz, dx)) - 90f;
            // Roll grows by the distance divided by the radius, with a 0.15 floor, so 0.5 blocks
            // on a 2-block ball adds 0.5.
            roll += (float)(dist / Math.max(0.15, s * 0.5));
        }
        // Particles: light trail while orbiting, heavier while rushing, extra in ghost mode.
        if (getState() != STATE_BURST && f_19797_ >= 2) {
            // Particles wait until f_19797_ reaches 2 and stop in BURST, and their spread scales
            // with the synced size s.
            int n = getState() == STATE_RUSH ? 3 : 1;
            for (int i = 0; i < n; i++) {
                double ox = (f_19796_.m_188500_() - 0.5) * s;
                double oz = (f_19796_.m_188500_() - 0.5) * s;
                m_9236_().m_7106_(ParticleTypes.f_175821_, m_20185_() + ox,
                        m_20186_() + 0.1, m_20189_() + oz,
                        (f_19796_.m_188500_() - 0.5) * 0.05, 0.03 + f_19796_.m_188500_() * 0.04,
                        (f_19796_.m_188500_() - 0.5) * 0.05);
            }
            if (isGhost()) {
                for (int i = 0; i < 4; i++) {
                    m_9236_().m_7106_(ParticleTypes.f_123796_,
                            m_20185_() + (f_19796_.m_188500_() - 0.5) * s,
                            m_20186_() + f_19796_.m_188500_() * s,
                            m_20189_() + (f_19796_.m_188500_() - 0.5) * s,
                            0, 0.01, 0);
                }
            }
        }
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Runs on the client when the passenger tag changes. This ball's old mappings are dropped
        // and each current id is mapped to it, overwriting any other ball's entry for that id.
        if (DATA_PASSENGERS.equals(key) && m_9236_().m_5776_()) {
            CLIENT_PASSENGERS.values().removeIf(b -> b == this);
            for (int id : getPassengerIds()) CLIENT_PASSENGERS.put(id, this);
        }
    }

    /** Client-only: the ball currently carrying {@code e}, if any. */
    public static RollingSnowballEntity clientBallOf(Entity e) {
        // Returns null when no mapping exists or the mapped ball has been removed.
        if (CLIENT_PASSENGERS.isEmpty()) return null;
        RollingSnowballEntity ball = CLIENT_PASSENGERS.get(e.m_19879_());
        return ball != null && !ball.m_213877_() ? ball : null;
    }

    public int[] getPassengerIds() { return f_19804_.m_135370_(DATA_PASSENGERS).m_128465_("ids"); }

    /** Slot index of {@code e} among the passengers, 0 if absent. */
    public int passengerIndex(Entity e) {
        int[] ids = getPassengerIds();
        // An absent entity returns 0, the same as the first slot, so callers cannot tell the two
        // apart.
        for (int i = 0; i < ids.length; i++) if (ids[i] == e.m_19879_()) return i;
        return 0;
    }

    /** Interpolated roll for rendering. */
    public float getRenderRoll(float partialTick) {
        return Mth.m_14179_(partialTick, rollO, roll);
    }

    /**
     * Last direction of travel this client saw, in degrees, offset by −90 like the server's
     * facing.
     */
    public float getRenderYaw() {
        return clientYaw;
    }

    public float getRenderSize(float partialTick) {
        float s = getSize();
        if (sizeO < 0) return s;
        // Interpolates from sizeO toward the value clientTick will reach next tick (35% of the
        // remaining gap), matching its easing.
        return Mth.m_14179_(partialTick, sizeO, sizeO + (s - sizeO) * 0.35f);
    }

    public byte getState() { return f_19804_.m_135370_(DATA_STATE); }
    public float getSize() { return f_19804_.m_135370_(DATA_SIZE); }
    public boolean isGhost() { return f_19804_.m_135370_(DATA_GHOST); }

    // ======================================================================
    // Synced data / save
    // ======================================================================

    @Override
    protected void m_8097_() {
        // Defaults: owner id −1 until start sets it, ORBIT state, 0.6 size to match the size
        // field, not ghost, and an empty passenger tag.
        f_19804_.m_135372_(DATA_OWNER_ID, -1);
        f_19804_.m_135372_(DATA_STATE, STATE_ORBIT);
        f_19804_.m_135372_(DATA_SIZE, 0.6f);
        f_19804_.m_135372_(DATA_GHOST, false);
        f_19804_.m_135372_(DATA_PASSENGERS, new CompoundTag());
    }

    @Override
    public AABB m_6921_() {
        // Grows the box by the synced size plus 1.5 on every side, so a 2-block ball adds 3.5.
        return m_20191_().m_82400_(getSize() + 1.5);
    }

    @Override
    public boolean m_6783_(double distance) {
        // Compares squared distance: true below 9216, which is within 96 blocks.
        return distance < 96.0 * 96.0;
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Runtime-only: nothing is saved.
    }

    /**
     * Nothing is written either, so owner, passengers and state never survive a reload.
     */
    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return (Packet<ClientGamePacketListener>) new ClientboundAddEntityPacket(this);
    }

    // ======================================================================
    // GeckoLib
    // ======================================================================

    // One controller picks the animation from the state and tick count.
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // A transition length of 0 switches animations at once. BURST takes priority in any state;
        // otherwise FORM plays while f_19797_ is at most FORM_TICKS, and ROLL plays after that.
        controllers.add(new AnimationController<>(this, "shape", 0, state -> {
            if (getState() == STATE_BURST) return state.setAndContinue(BURST);
            return state.setAndContinue(f_19797_ <= FORM_TICKS ? FORM : ROLL);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
