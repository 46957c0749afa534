/*
 * The server throws the stone along a computed arc from the caster's right hand. It switches to an
 * anchored state on a block hit, on a hit against the locked target, or when flight time runs out.
 * While anchored it rescans nearby creatures, drags the ordinary ones inward and redirects bosses,
 * then deals area damage and possibly repeats once. The state and ground gap are synced so the
 * client can draw flight or pull particles and measure time since the last state change.
 * Server-only fields (flight, the lists, the wave counters) drive every decision.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellImpactPacket;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.RuneStoneSpellDefinition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

/**
 * A thrown runestone that anchors where it lands, pulls nearby hostiles toward itself,
 * taunts bosses instead of pulling them, and then detonates (optionally with a second wave).
 * <p>
 * Flight applies a manual gravity of 0.06 per tick to the stored flight velocity; the launcher
 * computes the launch velocity with the same per-tick integration so the stone reaches the aim point.
 */
public class RuneStoneEntity extends ThrowableProjectile {
    /**
     * Values stored in DATA_STATE; a stone only ever moves from FLIGHT to ANCHORED, and is
     * discarded from either state.
     */
    public static final byte STATE_FLIGHT = 0;
    public static final byte STATE_ANCHORED = 1;

    /**
     * Between rescans the cached pulled and taunted lists are reused, so a creature entering the
     * radius waits up to this many ticks before being affected.
     */
    private static final int RESCAN_TICKS = 5;
    /**
     * Compared against the stone's whole age, not anchoredAge, so a long flight shortens the time
     * available while anchored.
     */
    private static final int MAX_LIFE_TICKS = 400;

    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.m_135353_(RuneStoneEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Gap between the stone's base and the ground found when anchoring; -1 means no ground was
     * found within the downward probe.
     */
    private static final EntityDataAccessor<Float> DATA_GROUND_DEPTH =
            SynchedEntityData.m_135353_(RuneStoneEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Starts at 1 for stones built by the public constructor; the launch constructor clamps it to
     * at least 1.
     */
    private int spellLevel = 1;
    /**
     * Server-side velocity that gets gravity applied each flight tick; null when the stone was not
     * launched through launch, in which case the manual gravity step is skipped.
     */
    private Vec3 flight;
    private int anchoredAge;
    private boolean secondWave;
    /**
     * Anchored-age value at which the second detonation fires; only read once secondWave is true.
     */
    private int secondWaveAt;
    /**
     * Entity id of the lock target, or -1 when the throw had no lock; entity hits are only
     * possible with a lock.
     */
    private int aimedTargetId = -1;

    /**
     * Rebuilt by scan; holds the ordinary attracted creatures and, separately, the bosses, so the
     * same creature is never in both lists.
     */
    private final List<LivingEntity> pulled = new ArrayList<>();
    private final List<LivingEntity> taunted = new ArrayList<>();
    /**
     * Value of f_19797_ when the client last saw DATA_STATE change; stays 0 until then, so the
     * state age first equals the full counter.
     */
    private int clientStateTick;

    /** Max squared distance between the predicted first block hit and the aim point for an arc to count as clear. */
    private static final double ARRIVAL_TOLERANCE_SQ = 2.25;

    public RuneStoneEntity(EntityType<? extends RuneStoneEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Used only by launch; the other constructor leaves spellLevel at its default.
     */
    private RuneStoneEntity(Level level, LivingEntity owner, int spellLevel) {
        super(ModEntities.RUNE_STONE.get(), owner, level);
        this.spellLevel = Math.max(1, spellLevel);
    }

    /**
     * Both the start point and an aimed target's centre are lowered by half, so the same offset
     * cancels out and the arc connects like points. Horizontal distance alone picks the arc
     * height, so height differences do not raise the apex.
     */
    public static void launch(ServerPlayer player, RuneStoneSpellDefinition spell, int spellLevel) {
        Level level = player.m_9236_();
        RuneStoneEntity stone = new RuneStoneEntity(level, player, spellLevel);
        double range = spell.getProjectileRange(spellLevel);
        double half = stone.m_20206_() / 2.0;
        Vec3 start = SpellProjectileLauncher.rightHandPoint(player).m_82492_(0.0, half, 0.0);
        stone.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        LivingEntity aimed = SpellProjectileLauncher.findLockTarget(player, range);
        Vec3 target;
        if (aimed != null) {
            stone.aimedTargetId = aimed.m_19879_();
            target = aimed.m_20191_().m_82399_().m_82492_(0.0, half, 0.0);
        } else {
            // Without a lock the stone flies at terrain, and entity collisions are disabled for
            // the whole flight.
            target = blockUnderCrosshair(player, range);
        }
        double distance = Math.sqrt(Math.pow(target.f_82479_ - start.f_82479_, 2.0)
                + Math.pow(target.f_82481_ - start.f_82481_, 2.0));
        // flight is kept separately from the motion set on the next line so the server can keep
        // integrating gravity on it each tick.
        stone.flight = clearArc(level, stone, start, target, spell.getThrowArcHeight(distance));
        stone.m_20256_(stone.flight);
        stone.m_146922_(player.m_146908_());
        level.m_7967_(stone);
    }

    /** The block the player looks at, or the ground below the end of the view ray, or the ray end itself. */
    private static Vec3 blockUnderCrosshair(ServerPlayer player, double range) {
        Level level = player.m_9236_();
        Vec3 eye = player.m_146892_();
        Vec3 end = eye.m_82549_(player.m_20252_(1.0F).m_82490_(Math.max(1.0, range)));
        BlockHitResult hit = level.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, player));
        if (hit.m_6662_() != HitResult.Type.MISS) {
            return hit.m_82450_();
        }
        // Probes straight down from the end of the view ray, as far as the range, so aiming at
        // open air still lands on the floor below.
        BlockHitResult ground = level.m_45547_(new ClipContext(end, end.m_82492_(0.0, Math.max(1.0, range), 0.0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        return ground.m_6662_() != HitResult.Type.MISS ? ground.m_82450_() : end;
    }

    /** Tries progressively flatter arcs until one is not blocked before the target; falls back to the flattest. */
    private static Vec3 clearArc(Level level, Entity stone, Vec3 start, Vec3 target, double apex) {
        // If none of the four arcs passes, the loop ends with the 0.1-high arc's velocity, because
        // velocity is overwritten on every pass.
        double[] heights = {apex, apex * 0.5, apex * 0.25, 0.1};
        Vec3 velocity = null;
        for (double height : heights) {
            double[] arc = tickExactArc(start, target, height);
            velocity = new Vec3(arc[0], arc[1], arc[2]);
            if (arcReachesTarget(level, stone, start, velocity, target, arc[3])) {
                break;
            }
        }
        return velocity;
    }

    /** Returns {vx, vy, vz, ticks} for a per-tick integrated throw peaking {@code apexBlocks} above the higher end. */
    private static double[] tickExactArc(Vec3 from, Vec3 to, double apexBlocks) {
        // Must match the 0.06 step used in m_8119_ and arcReachesTarget; otherwise the predicted
        // landing point drifts away from the real one.
        double g = 0.06;
        double top = Math.max(from.f_82480_, to.f_82480_) + Math.max(0.1, apexBlocks);
        // Start speed at which the speed of a parabola sent up hits zero at the apex, given the
        // clamp of at least 0.1 block above the higher endpoint.
        double vy = Math.sqrt(2.0 * g * (top - from.f_82480_));
        double b = vy + g / 2.0;
        // After n ticks of applying velocity and then subtracting g, height is n*(vy+g/2) -
        // g*n*n/2; solving for the rise dy takes the larger root, the descending pass. Example:
        // level ends, apex 2, vy ≈ 0.490, b ≈ 0.520, ticks ≈ 17.3, so a 10-block throw gets vx ≈
        // 0.577.
        double ticks = (b + Math.sqrt(Math.max(0.0, b * b - 2.0 * g * (to.f_82480_ - from.f_82480_)))) / g;
        ticks = Math.max(1.0, ticks);
        // Horizontal speed divides by the fractional tick count, so the stone covers the
        // horizontal gap exactly as it descends through the target height.
        return new double[]{(to.f_82479_ - from.f_82479_) / ticks, vy, (to.f_82481_ - from.f_82481_) / ticks, ticks};
    }

    private static boolean arcReachesTarget(Level level, Entity stone, Vec3 start, Vec3 velocity, Vec3 target,
            double ticks) {
        Vec3 pos = start;
        Vec3 step = velocity;
        // One segment beyond the rounded-up flight time, so the simulation crosses the target
        // height rather than stopping just short of it.
        int steps = (int) Math.ceil(ticks) + 1;
        for (int i = 0; i < steps; i++) {
            Vec3 next = pos.m_82549_(step);
            BlockHitResult hit = level.m_45547_(new ClipContext(pos, next, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, stone));
            if (hit.m_6662_() != HitResult.Type.MISS) {
                // The first block struck decides: the arc counts as clear only if that impact is
                // within 1.5 blocks of the target, the square root of the tolerance.
                return hit.m_82450_().m_82557_(target) <= ARRIVAL_TOLERANCE_SQ;
            }
            pos = next;
            step = step.m_82520_(0.0, -0.06, 0.0);
        }
        // No block was struck within the simulated ticks, so nothing blocks the path on the way to
        // the target.
        return true;
    }

    protected void m_8097_() {
        f_19804_.m_135372_(DATA_STATE, STATE_FLIGHT);
        // -1 matches the "no ground" value that anchor writes when the downward probe misses.
        f_19804_.m_135372_(DATA_GROUND_DEPTH, -1.0F);
    }

    public byte getState() {
        return f_19804_.m_135370_(DATA_STATE);
    }

    public float getGroundDepth() {
        return f_19804_.m_135370_(DATA_GROUND_DEPTH);
    }

    /**
     * Ticks since the client last saw a state change, plus the partial tick for smooth
     * interpolation between frames.
     */
    public float getClientStateAge(float partialTick) {
        return f_19797_ - clientStateTick + partialTick;
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Only a state change resets the clock; depth updates leave it untouched.
        if (DATA_STATE.equals(key)) {
            clientStateTick = f_19797_;
        }
    }

    protected float m_7139_() {
        // Returns 0.06 only while in flight and zero once anchored, so the anchored stone holds
        // its height.
        return getState() == STATE_FLIGHT ? 0.06F : 0.0F;
    }

    public boolean m_6090_() {
        return true;
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Entity collisions are allowed only in flight, only with a lock, and only when
        // canHitLocked accepts the entity for that target. Every other case returns false, so the
        // stone passes through bystanders.
        if (getState() == STATE_FLIGHT && aimedTargetId != -1) {
            LivingEntity aimed = SpellProjectileLauncher.lockedTarget(this, aimedTargetId);
            return aimed != null && SpellProjectileLauncher.canHitLocked(aimed, entity) && super.m_5603_(entity)
                    && SpellCastManager.canAffect(m_19749_(), entity);
        }
        return false;
    }

    @Override
    public void m_8119_() {
        // Anchored ticks skip the parent tick, so no projectile movement or collision runs after
        // anchoring.
        if (getState() == STATE_ANCHORED) {
            m_6075_();
            if (m_9236_().m_5776_()) {
                clientPullParticles();
            } else {
                tickAnchored();
            }
            return;
        }
        super.m_8119_();
        if (m_9236_().m_5776_()) {
            // Checked after super.m_8119_(), which may already have removed the stone during its
            // hit handling.
            if (!m_213877_()) {
                clientFlightParticles();
            }
            return;
        }
        if (!m_213877_() && getState() == STATE_FLIGHT) {
            // Losing the owner mid-flight discards the stone instead of letting it anchor without
            // a caster.
            if (ownerPlayer() == null) {
                m_146870_();
                return;
            }
            if (flight != null) {
                // Same 0.06 step the launch simulation used, applied after the parent tick so the
                // next tick moves with the updated velocity.
                flight = flight.m_82520_(0.0, -0.06, 0.0);
                m_20256_(flight);
            }
            if (f_19797_ > RuneStoneSpellDefinition.INSTANCE.getProjectileLifetimeTicks()) {
                // Lifetime expiry anchors in mid-air position with no face, so no wall offset
                // applies.
                anchor(m_20182_(), null);
            }
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Guards against a further hit in the same tick after a first one has already anchored the
        // stone.
        if (getState() != STATE_FLIGHT) {
            return;
        }
        super.m_6532_(result);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        if (m_9236_().m_5776_()) {
            return;
        }
        // Anchors at the struck entity's position with no face; the ground probe then settles it
        // beneath.
        anchor(result.m_82443_().m_20182_(), null);
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        if (m_9236_().m_5776_()) {
            return;
        }
        anchor(result.m_82450_(), result.m_82434_());
    }

    /** Stops the stone and settles it hovering above the ground below {@code at}, kept under any low ceiling. */
    private void anchor(Vec3 at, Direction face) {
        // A side or bottom face pushes the spot 0.4 outward along its normal, so a wall hit does
        // not anchor inside the block; top faces and entity hits use the point as is.
        Vec3 spot = face != null && face != Direction.UP
                ? at.m_82520_(face.m_122429_() * 0.4, face.m_122430_() * 0.4, face.m_122431_() * 0.4) : at;
        double half = m_20206_() / 2.0;
        // Without ground under the spot, the base stays at the hit point and depth keeps -1.
        double centerY = spot.f_82480_ + half;
        float depth = -1.0F;
        // Starts 0.2 above the spot so a point lying exactly on a surface still finds that
        // surface, and reaches at most 6 blocks down.
        BlockHitResult ground = m_9236_()
                .m_45547_(new ClipContext(spot.m_82520_(0.0, 0.2, 0.0), spot.m_82520_(0.0, -6.0, 0.0),
                        ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (ground.m_6662_() != HitResult.Type.MISS) {
            double groundY = ground.m_82450_().f_82480_;
            centerY = groundY + RuneStoneSpellDefinition.INSTANCE.getHoverHeight();
            Vec3 from = new Vec3(spot.f_82479_, groundY + 0.1, spot.f_82481_);
            BlockHitResult roof = m_9236_()
                    .m_45547_(new ClipContext(from, new Vec3(spot.f_82479_, centerY + half + 0.1, spot.f_82481_),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            if (roof.m_6662_() != HitResult.Type.MISS) {
                // A low ceiling pulls the centre down to just below it, but never lower than
                // resting on the ground. Example: ground 64, hover 1.5, half 0.25, roof at 65.5
                // gives centre max(64.25, 65.15) = 65.15 and depth 0.9.
                centerY = Math.max(groundY + half, roof.m_82450_().f_82480_ - half - 0.1);
            }
            depth = (float) (centerY - half - groundY);
        }
        m_20256_(Vec3.f_82478_);
        // Clearing flight stops the manual gravity step, which only runs while flight is non-null.
        flight = null;
        m_6034_(spot.f_82479_, centerY - half, spot.f_82481_);
        anchoredAge = 0;
        // Depth is written before the state, and explode later reads it to find the ground level
        // again.
        f_19804_.m_135381_(DATA_GROUND_DEPTH, depth);
        f_19804_.m_135381_(DATA_STATE, STATE_ANCHORED);
        m_9236_()
                .m_6263_(null, spot.f_82479_, centerY, spot.f_82481_, SoundEvents.f_11739_, SoundSource.PLAYERS, 1.0F,
                        1.5F);
    }

    private void tickAnchored() {
        anchoredAge++;
        ServerPlayer owner = ownerPlayer();
        // Either an invalid owner or an age above MAX_LIFE_TICKS discards the stone immediately,
        // without a detonation.
        if (owner != null && f_19797_ <= MAX_LIFE_TICKS) {
            RuneStoneSpellDefinition spell = RuneStoneSpellDefinition.INSTANCE;
            // The first detonation happens at the pull duration; once a second wave is armed,
            // secondWaveAt takes over as the threshold.
            if (anchoredAge >= (secondWave ? secondWaveAt : spell.getPullDurationTicks())) {
                explode(owner, spell);
                return;
            }
            double cx = m_20185_();
            double cy = m_20186_() + m_20206_() / 2.0;
            double cz = m_20189_();
            // Scans on the first anchored tick so pulling starts at once, then every RESCAN_TICKS
            // ticks.
            if (anchoredAge == 1 || anchoredAge % RESCAN_TICKS == 0) {
                scan(owner, spell, cx, cy, cz);
            }
            double strength = spell.getPullStrength();
            for (LivingEntity target : pulled) {
                // Cached entries may have died, been removed or changed level since the last scan,
                // so each is checked again before it is moved.
                if (target.m_6084_() && !target.m_213877_() && target.m_9236_() == m_9236_()) {
                    pull(target, cx, cz, strength);
                }
            }
            for (LivingEntity boss : taunted) {
                if (boss.m_6084_() && !boss.m_213877_() && boss.m_9236_() == m_9236_()) {
                    taunt(boss, owner, cx, cy, cz);
                }
            }
            return;
        }
        m_146870_();
    }

    /** Rebuilds the pulled and taunted lists from the attractable entities within the pull radius. */
    private void scan(ServerPlayer owner, RuneStoneSpellDefinition spell, double cx, double cy, double cz) {
        pulled.clear();
        taunted.clear();
        double r = spell.getPullRadius();
        double rSq = r * r;
        AABB zone = new AABB(cx - r, cy - r, cz - r, cx + r, cy + r, cz + r);
        for (LivingEntity target : m_9236_().m_45976_(LivingEntity.class, zone)) {
            // The box only roughly narrows the search; the squared distance check keeps targets
            // inside the true sphere.
            if (!attracts(owner, target) || target.m_20275_(cx, cy, cz) > rSq) {
                continue;
            }
            // Bosses are never pulled; they are only collected for taunting.
            if (LevelingBridge.isBoss(target)) {
                taunted.add(target);
                continue;
            }
            pulled.add(target);
        }
    }

    private static boolean attracts(ServerPlayer owner, LivingEntity entity) {
        if (entity.m_6084_() && !entity.m_5833_() && SpellCastManager.canAffect(owner, entity)) {
            if (entity instanceof Player player) {
                // The caster and players for whom m_7500_ is true are never attracted; other
                // players also need owner.m_7099_ to accept them.
                return player != owner && !player.m_7500_() && owner.m_7099_(player);
            }
            boolean hostile = entity instanceof Enemy || entity.m_6095_().m_20674_() == MobCategory.MONSTER;
            // Hostility comes from the Enemy type or the MONSTER category, and creatures owned by
            // a player are excluded even then.
            return hostile && !SpellProgressionManager.isOwnedByAPlayer(entity);
        }
        return false;
    }

    /** Drags the target toward the stone with a sideways swirl; close targets are only slowed. */
    private static void pull(LivingEntity target, double cx, double cz, double strength) {
        double dx = cx - target.m_20185_();
        double dz = cz - target.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        Vec3 velocity = target.m_20184_();
        // Within 0.6 blocks the horizontal motion is only damped to 30%, which avoids dividing by
        // a tiny distance and jittering across the centre.
        if (distance < 0.6) {
            target.m_20334_(velocity.f_82479_ * 0.3, velocity.f_82480_, velocity.f_82481_ * 0.3);
        } else {
            // Speed grows with distance but is capped by strength. Example: 1 block gives 0.18,
            // while 5 blocks gives 0.66 unless strength is lower.
            double speed = Math.min(strength, distance * 0.12 + 0.06);
            double ux = dx / distance;
            double uz = dz / distance;
            // A sideways part at 55% of the inward speed, perpendicular to the pull direction,
            // bends the approach into a spiral.
            double swirl = speed * 0.55;
            // A small upward push of 0.12 when m_20096_ is true lets grounded targets clear bumps;
            // otherwise their vertical motion is kept.
            double vy = target.m_20096_() ? 0.12 : velocity.f_82480_;
            target.m_20334_(ux * speed - uz * swirl, vy, uz * speed + ux * swirl);
        }
        target.f_19864_ = true;
        target.f_19789_ = 0.0F;
        if (target instanceof Mob mob) {
            // Stopping navigation every tick keeps the mob's own path from undoing the pull.
            mob.m_21573_().m_26573_();
        }
    }

    /** Makes a boss drop the owner as target, look at the stone and periodically walk toward it. */
    private void taunt(LivingEntity boss, ServerPlayer owner, double cx, double cy, double cz) {
        if (boss instanceof Mob mob) {
            // Only clears the target when it is the owner, so a boss fighting someone else keeps
            // that target.
            if (mob.m_5448_() == owner) {
                mob.m_6710_(null);
            }
            mob.m_21563_().m_24946_(cx, cy, cz);
            // Re-paths on anchored ages 1, 11, 21 and so on, toward the stone's base height rather
            // than its centre.
            if (anchoredAge % 10 == 1) {
                mob.m_21573_().m_26519_(cx, m_20186_(), cz, 1.1);
            }
        }
    }

    private void explode(ServerPlayer owner, RuneStoneSpellDefinition spell) {
        if (m_9236_() instanceof ServerLevel server) {
            double radius = spell.getSplashRadius();
            double radiusSq = radius * radius;
            float depth = getGroundDepth();
            // Rebuilds the ground level from the synced depth; with no ground (-1) the stone's own
            // y is used.
            double groundY = depth >= 0.0F ? m_20186_() - depth : m_20186_();
            // The box reaches from 1 below the ground to radius above the stone, and the loop then
            // applies a horizontal circle test, so the hit area is a cylinder.
            AABB zone = new AABB(m_20185_() - radius, groundY - 1.0, m_20189_() - radius, m_20185_() + radius,
                    m_20186_() + radius, m_20189_() + radius);
            for (LivingEntity target : server.m_45976_(LivingEntity.class, zone)) {
                if (target.m_6084_() && !target.m_5833_() && SpellCastManager.canAffect(owner, target)) {
                    double dx = target.m_20185_() - m_20185_();
                    double dz = target.m_20189_() - m_20189_();
                    if (dx * dx + dz * dz > radiusSq) {
                        continue;
                    }
                    strike(owner, spell, target);
                }
            }
            double x = m_20185_();
            double z = m_20189_();
            // The impact packet goes to players within 64 blocks of the ground point under the
            // stone.
            ModNetwork.CHANNEL.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(x, groundY, z,
                    64.0, server.m_46472_())), new SpellImpactPacket("rune_stone", x, groundY, z));
            // secondWave is set before any later strike, so only strikes from the second
            // detonation take the reduced share; after the second detonation the stone is
            // discarded.
            if (!secondWave && spell.hasMilestone("second_wave", spellLevel)) {
                secondWave = true;
                secondWaveAt = anchoredAge + spell.getSecondWaveDelayTicks();
                // The pull restarts with a fresh scan around the current centre until
                // secondWaveAt.
                scan(owner, spell, m_20185_(), m_20186_() + m_20206_() / 2.0, m_20189_());
                return;
            }
            m_146870_();
        }
    }

    private void strike(ServerPlayer owner, RuneStoneSpellDefinition spell, LivingEntity target) {
        // The second wave's percent becomes a multiplier, e.g. 40 gives 0.4 on both base damage
        // and ratio; at 0 or below it deals nothing.
        double part = secondWave ? spell.getSecondWaveDamagePercent() / 100.0 : 1.0;
        if (part <= 0.0) {
            return;
        }
        boolean hit;
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(owner, target, this, spell.getBaseDamage(spellLevel) * part,
                    spell.getRatioPercent(spellLevel) * part, spell.isPhysical(), spell.getElement().getId());
        } else {
            hit = target.m_6469_(m_269291_().m_269104_(this, owner),
                    (float) (spell.getStandaloneDamage(spellLevel) * part));
        }
        // Progression and status effects require the damage call to report a successful hit.
        if (!hit) {
            return;
        }
        SpellProgressionManager.onSpellHit(owner, spell, target);
        int duration = spell.getDisorientDurationTicks();
        // Bosses never get disoriented, and the milestone check ties the effect to spell level.
        if (duration > 0 && target.m_6084_() && !LevelingBridge.isBoss(target)
                && spell.hasMilestone("disorient", spellLevel)) {
            target.m_147207_(new MobEffectInstance(ModMobEffects.DISORIENTED.get(), duration, 0, false,
                    true, true), owner);
            // Players additionally get the f_19604_ effect for the same duration, with its
            // particles and icon hidden.
            if (target instanceof Player) {
                target.m_147207_(new MobEffectInstance(MobEffects.f_19604_, duration, 0, false, false, false), owner);
            }
        }
    }

    /** The owner if it is a living, non-spectator server player in the same level, otherwise null. */
    private ServerPlayer ownerPlayer() {
        // Checked anew each call, so an owner who dies, leaves, spectates or changes level stops
        // the spell on the next tick.
        if (m_19749_() instanceof ServerPlayer player
                && player.m_6084_() && !player.m_213877_() && !player.m_5833_() && player.m_9236_() == m_9236_()) {
            return player;
        }
        return null;
    }

    private void clientFlightParticles() {
        double cy = m_20186_() + m_20206_() / 2.0;
        m_9236_().m_7106_(RuneStoneSpellDefinition.VIOLET_DUST, m_20185_(), cy, m_20189_(), 0.0, 0.0, 0.0);
        // The second particle appears only on even ticks, halving its rate.
        if ((f_19797_ & 1) == 0) {
            m_9236_().m_7106_(ParticleTypes.f_123810_, m_20185_(), cy, m_20189_(), 0.0, 0.0, 0.0);
        }
    }

    private void clientPullParticles() {
        double r = RuneStoneSpellDefinition.INSTANCE.getPullRadius();
        double cx = m_20185_();
        double cy = m_20186_() + m_20206_() / 2.0;
        double cz = m_20189_();
        for (int i = 0; i < 3; i++) {
            double a = f_19796_.m_188500_() * Math.PI * 2.0;
            // Spawn distance runs from 2 out to 2 + max(0.5, r - 2), so even a small radius has a
            // visible ring.
            double d = 2.0 + f_19796_.m_188500_() * Math.max(0.5, r - 2.0);
            double px = cx + Math.cos(a) * d;
            double pz = cz + Math.sin(a) * d;
            double py = cy - 0.8 + f_19796_.m_188500_() * 1.6;
            // Each particle's velocity is 3.5% of its offset from the centre, so it drifts inward,
            // echoing the pull.
            m_9236_()
                    .m_7106_(ParticleTypes.f_123810_, px, py, pz, (cx - px) * 0.035, (cy - py) * 0.035,
                            (cz - pz) * 0.035);
        }
        // Two dust points at 0.9 blocks, on opposite sides, orbit 0.35 radians per tick and bob
        // vertically.
        double spin = f_19797_ * 0.35;
        for (int k = 0; k < 2; k++) {
            double a = spin + Math.PI * k;
            m_9236_()
                    .m_7106_(RuneStoneSpellDefinition.VIOLET_DUST, cx + Math.cos(a) * 0.9,
                            cy + Math.sin(spin * 0.7) * 0.3, cz + Math.sin(a) * 0.9, 0.0, 0.0, 0.0);
        }
    }

    @Override
    public AABB m_6921_() {
        // Once anchored, the box grows horizontally by the pull radius instead of 1; the vertical
        // growth stays 3.
        double r = getState() == STATE_ANCHORED ? RuneStoneSpellDefinition.INSTANCE.getPullRadius() : 1.0;
        return m_20191_().m_82377_(r, 3.0, r);
    }

    public boolean m_6783_(double distanceSq) {
        // Compares squared distance against the square of 96 times m_20150_, so no square root is
        // needed.
        double max = 96.0 * m_20150_();
        return distanceSq < max * max;
    }
}
