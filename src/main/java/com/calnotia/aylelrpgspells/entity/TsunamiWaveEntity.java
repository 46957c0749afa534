/*
 * Runs a spell wave that forms at the caster's position, pushes a curved front outward along the
 * caster's facing, damages each enemy the front reaches once, then collapses and removes itself.
 * spawn copies range, arc, speed and height from the spell into four synced floats. Because of
 * this, getTravelTicks, getFrontAt and getHeightAt give both sides the same timeline from the
 * entity's age alone. On the server each tick calls strike during the travel window; strike
 * filters targets by band, arc and line of sight and passes them to hit. On the client the tick
 * only spawns particles.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.builtin.TsunamiSpellDefinition;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.particles.DustParticleOptions;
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Tsunami — a crescent wave that sweeps forward in an arc from the cast point,
 * hitting and carrying along each enemy it reaches.
 *
 * The entity lives, locally (server clock):
 *   0 .. {@link #FORM_TICKS}                -> wave forms in place;
 *   .. + travel ticks                       -> front sweeps {@link #START_RADIUS}->range;
 *   .. +{@link #COLLAPSE_TICKS}             -> wave collapses, then is removed.
 * Each entity is struck at most once; particles and sounds are client-side.
 */
public class TsunamiWaveEntity extends Entity {

    /** Radius of the arc at the cast point when the wave forms. */
    public static final double START_RADIUS = 1.5D;
    /** Ticks for the wave to form in place before it starts travelling. */
    public static final int FORM_TICKS = 10;
    /** Ticks the wave spends collapsing at the tip. */
    public static final int COLLAPSE_TICKS = 12;

    /**
     * Distance from the spawn point at which the front stops travelling, read through getRange on
     * both sides.
     */
    private static final EntityDataAccessor<Float> DATA_RANGE =
            SynchedEntityData.m_135353_(TsunamiWaveEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Full arc width in radians, converted from the spell's degrees in spawn; strike and the
     * particles each use half of it on either side of the facing.
     */
    private static final EntityDataAccessor<Float> DATA_ARC =
            SynchedEntityData.m_135353_(TsunamiWaveEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Blocks the front advances per tick; getTravelTicks divides by it.
     */
    private static final EntityDataAccessor<Float> DATA_SPEED =
            SynchedEntityData.m_135353_(TsunamiWaveEntity.class, EntityDataSerializers.f_135029_);
    /** Peak wave height. */
    private static final EntityDataAccessor<Float> DATA_HEIGHT =
            SynchedEntityData.m_135353_(TsunamiWaveEntity.class, EntityDataSerializers.f_135029_);

    /**
     * Set only by spawn and used as the damage owner and progression target; if it is null or
     * removed, the server tick discards the wave.
     */
    private LivingEntity caster;
    /**
     * Clamped to at least 1 in spawn; selects damage, ratio and milestone values in hit.
     */
    private int spellLevel = 1;
    /** Entities already struck by this wave — each is hit at most once. */
    private final Set<Integer> struck = new HashSet<>();

    public TsunamiWaveEntity(EntityType<? extends TsunamiWaveEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /** Spawn a wave facing the caster's current yaw. */
    public static void spawn(ServerPlayer player, TsunamiSpellDefinition spell, int spellLevel) {
        Level level = player.m_9236_();
        TsunamiWaveEntity wave = new TsunamiWaveEntity(ModEntities.TSUNAMI_WAVE.get(), level);
        wave.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        wave.m_146922_(player.m_146908_());
        wave.f_19859_ = player.m_146908_();
        // All synced values and the caster are written before the entity is added to the level, so
        // its first tick works from the spell's numbers rather than the defaults.
        wave.f_19804_.m_135381_(DATA_RANGE, (float) spell.getProjectileRange(spellLevel));
        wave.f_19804_.m_135381_(DATA_ARC,
                (float) Math.toRadians(spell.getArcDegrees()));
        wave.f_19804_.m_135381_(DATA_SPEED, (float) spell.getWaveSpeed());
        wave.f_19804_.m_135381_(DATA_HEIGHT, (float) spell.getWaveHeight());
        wave.caster = player;
        wave.spellLevel = Math.max(1, spellLevel);
        level.m_7967_(wave);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.MAGE_TSUNAMI.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
    }

    @Override
    protected void m_8097_() {
        // Starting values used until spawn overwrites them: 16 blocks, 100 degrees stored as
        // radians, 0.5 blocks per tick, height 6.
        this.f_19804_.m_135372_(DATA_RANGE, 16.0F);
        this.f_19804_.m_135372_(DATA_ARC, (float) Math.toRadians(100.0D));
        this.f_19804_.m_135372_(DATA_SPEED, 0.5F);
        this.f_19804_.m_135372_(DATA_HEIGHT, 6.0F);
    }

    public float getRange() { return this.f_19804_.m_135370_(DATA_RANGE); }
    public float getArcRadians() { return this.f_19804_.m_135370_(DATA_ARC); }
    public float getSpeed() { return this.f_19804_.m_135370_(DATA_SPEED); }
    public float getWaveHeight() { return this.f_19804_.m_135370_(DATA_HEIGHT); }

    /** Depth of the fluid column behind the crest; never less than 1.5. */
    public float getWaveDepth() {
        // Height 6 gives depth 6, and a height of 1 still gives 1.5, which keeps strike's hit band
        // at least 2.5 blocks deep.
        return Math.max(1.5F, getWaveHeight());
    }

    /** Ticks the front takes to travel from {@link #START_RADIUS} to range. */
    public int getTravelTicks() {
        // With the defaults, (16 - 1.5) / 0.5 = 29 ticks. The ceiling counts a partial last step
        // as a full tick, and a range at or below START_RADIUS gives 0, so the wave goes straight
        // from forming to collapse.
        return (int) Math.ceil(Math.max(0.0D, getRange() - START_RADIUS) / getSpeed());
    }

    /** Radial position of the front at a local tick (slows once collapsing). */
    public double getFrontAt(float age) {
        if (age <= FORM_TICKS) {
            return START_RADIUS;
        }
        // With the defaults, age 20 gives 1.5 + 0.5 * 10 = 6.5.
        double front = START_RADIUS + getSpeed() * (age - FORM_TICKS);
        double range = getRange();
        // Beyond the range the overshoot is scaled by 0.3 and capped at 12 blocks of raw travel.
        // Age 45 gives a raw front of 19, so the result is 16 + 0.15 * 3 = 16.45, and the front
        // never passes 16 + 0.15 * 12 = 17.8.
        if (front <= range) {
            return front;
        }
        // Past the range the front only creeps on at reduced speed.
        return range + getSpeed() * 0.3D * Math.min(COLLAPSE_TICKS, front - range);
    }

    /** Wave height at a local tick: rises while forming, shrinks slightly while
     *  travelling, then drops to nothing during the collapse. */
    public double getHeightAt(float age) {
        double height = getWaveHeight();
        int travel = getTravelTicks();
        if (age < FORM_TICKS) {
            // Ease-out rise: age 5 gives k 0.5 and a factor of 1 - 0.25, so 4.5 of a height of 6.
            double k = age / FORM_TICKS;
            return height * (1.0D - (1.0D - k) * (1.0D - k));
        }
        double t = age - FORM_TICKS;
        if (t <= travel) {
            // Loses at most a quarter of its height over the travel.
            return height * (1.0D - 0.25D * (travel > 0 ? t / travel : 1.0D));
        }
        // Starts from 0.75 of the height, the travel phase's final value, and falls as the square
        // of the remaining fraction to 0 after COLLAPSE_TICKS; past that k stays 1, so the height
        // stays 0.
        double k = Math.min(1.0D, (t - travel) / (double) COLLAPSE_TICKS);
        return height * 0.75D * (1.0D - k) * (1.0D - k);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Computed before the side check because both the client and server branches need the same
        // travel length.
        int travel = getTravelTicks();

        // Client instances only spawn particles; all hits and removal happen on the server.
        if (this.m_9236_().m_5776_()) {
            clientEffects(travel);
            return;
        }

        // This also catches a wave restored from a save, since the caster is never stored.
        if (caster == null || caster.m_213877_()) {
            this.m_146870_();
            return;
        }

        int age = this.f_19797_;
        // Strikes only while travelling, which is ages 11 to 39 with the defaults; the front comes
        // from the same formula the renderer uses, so hits follow the drawn crest.
        if (age > FORM_TICKS && age <= FORM_TICKS + travel) {
            strike(getFrontAt(age));
        }
        // Removed after age 51 with the defaults (10 + 29 + 12).
        if (age > FORM_TICKS + travel + COLLAPSE_TICKS) {
            this.m_146870_();
        }
    }

    /** Damage, carry and milestone riders on every enemy in the crest band. */
    private void strike(double front) {
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        TsunamiSpellDefinition spell = TsunamiSpellDefinition.INSTANCE;
        double height = getWaveHeight();
        double depth = getWaveDepth();
        double halfArc = getArcRadians() / 2.0D;
        // Yaw 0 gives a forward of (0, 1) in x/z, that is +Z; yaw 90 gives (-1, 0).
        double yaw = Math.toRadians(this.m_146908_());
        double fx = -Math.sin(yaw);
        double fz = Math.cos(yaw);
        double ox = this.m_20185_();
        double oy = this.m_20186_();
        double oz = this.m_20189_();

        // Coarse square query around the origin, one block wider than the front on each side and
        // from 1.5 below the origin up to the wave height; the band and arc tests below do the
        // exact filtering.
        AABB zone = new AABB(ox - front - 1, oy - 1.5D, oz - front - 1,
                ox + front + 1, oy + height, oz + front + 1);
        for (LivingEntity target : server.m_45976_(LivingEntity.class, zone)) {
            // Skips ids already in struck and any target that fails the two state checks.
            if (struck.contains(target.m_19879_()) || !target.m_6084_() || target.m_5833_()) {
                continue;
            }
            // Targets rejected here are not added to struck, so they are tested again on every
            // later tick.
            if (!SpellCastManager.canAffect(caster, target)) {
                continue;
            }
            double dx = target.m_20185_() - ox;
            double dz = target.m_20189_() - oz;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Edge is the horizontal distance to the near side of the target's width, so a
            // 0.6-wide target 5 blocks out has an edge of 4.7.
            double edge = dist - target.m_20205_() / 2.0D;
            if (edge > front) {
                continue; // still ahead of the crest
            }
            // Band behind the crest: with front 6.5 and depth 6, edges from -0.5 to 6.5 qualify,
            // so a target the front jumped past in one tick is still caught.
            if (edge < front - depth - 1) {
                continue;
            }
            // Outside the arc, widened by the target's half-width.
            if (dist > 0.001D) {
                // The dot product of the unit offset with the facing gives the cosine of the
                // off-axis angle; clamping keeps acos defined when rounding pushes it past plus or
                // minus 1.
                double cos = (dx * fx + dz * fz) / dist;
                double angle = Math.acos(Math.max(-1.0D, Math.min(1.0D, cos)));
                // Width 0.6 at distance 5 adds atan2(0.3, 5), about 0.06 rad. The distance is
                // floored at 0.5 so close targets get a bounded allowance, and targets within
                // 0.001 of the origin skip the arc test entirely.
                double tolerance = Math.atan2(target.m_20205_() / 2.0D, Math.max(0.5D, dist));
                if (angle > halfArc + tolerance) {
                    continue;
                }
            }
            // Recorded before the line-of-sight check, so a target blocked on this tick is not
            // tried again by this wave.
            struck.add(target.m_19879_());
            // A block in the way shields the target.
            Vec3 from = new Vec3(ox, oy + 1.0D, oz);
            Vec3 to = target.m_20182_().m_82520_(0.0D, target.m_20206_() / 2.0D, 0.0D);
            if (server.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, this)).m_6662_() != HitResult.Type.MISS) {
                continue;
            }
            hit(spell, target, dx, dz);
        }
    }

    private void hit(TsunamiSpellDefinition spell, LivingEntity target, double dx, double dz) {
        boolean hit;
        // When LevelingBridge is loaded, its damage call takes base damage, ratio percent, the
        // physical flag and the element id. Otherwise a flat standalone amount is applied with a
        // source built from this wave and the caster.
        if (LevelingBridge.isLoaded()) {
            hit = LevelingBridge.dealSpellDamage(this.caster, target, null,
                    spell.getBaseDamage(spellLevel), spell.getRatioPercent(spellLevel),
                    spell.isPhysical(), spell.getElement().getId());
        } else {
            hit = target.m_6469_(this.m_269291_().m_269104_(this, this.caster),
                    (float) spell.getStandaloneDamage(spellLevel));
        }
        // A hit that did not land gets no carry, knockback or progression credit.
        if (!hit) {
            return;
        }

        // The carry: every hit target that is not a boss is pushed along the
        // wave's path, away from its origin (or along the cast yaw when at it).
        if (target.m_6084_() && !LevelingBridge.isBoss(target)) {
            // The direction is the unit offset from the wave origin; at the origin it falls back
            // to the cast facing, matching fx and fz in strike.
            double flat = Math.sqrt(dx * dx + dz * dz);
            double px = flat > 0.001D ? dx / flat : -Math.sin(Math.toRadians(this.m_146908_()));
            double pz = flat > 0.001D ? dz / flat : Math.cos(Math.toRadians(this.m_146908_()));
            double carry = spell.getCarryStrength();
            // Horizontal speed is the carry strength times the unit direction, and the vertical
            // part is the spell's carry lift.
            target.m_20334_(px * carry, spell.getCarryLift(), pz * carry);
            target.f_19812_ = true;
            target.f_19864_ = true;
        }

        // Knockback milestone: away from the wave's origin.
        double strength = spell.getKnockbackStrength();
        // Runs after the carry, so a non-boss target with this milestone gets both pushes, while a
        // boss can still get this one.
        if (strength > 0.0D && target.m_6084_() && spell.hasMilestone("knockback", spellLevel)) {
            target.m_147240_(strength, -dx, -dz);
            target.f_19864_ = true;
        }

        // Progression is credited only when the caster is a player.
        if (caster instanceof ServerPlayer player) {
            SpellProgressionManager.onSpellHit(player, spell, target);
        }
    }

    /**
     * Colours are RGB in the range 0 to 1, followed by a size scale; the constants are shared by
     * all waves.
     */
    private static final DustParticleOptions LIGHT_WATER =
            new DustParticleOptions(
                    new Vector3f(0.62F, 0.91F, 1.0F), 1.2F);
    private static final DustParticleOptions FOAM =
            new DustParticleOptions(
                    new Vector3f(0.87F, 0.97F, 1.0F), 1.0F);

    /** Client-side particles: spray along the crest while the wave travels,
     *  a foam trail behind it, and a larger burst with a sound on collapse. */
    private void clientEffects(int travel) {
        int age = this.f_19797_;
        // Particles run from the first travel tick through the collapse tick, ages 10 to 40 with
        // the defaults.
        if (age < FORM_TICKS || age > FORM_TICKS + travel + 1) {
            return;
        }
        double front = getFrontAt(age);
        double height = getHeightAt(age);
        double depth = getWaveDepth();
        double yaw = Math.toRadians(this.m_146908_());
        double halfArc = getArcRadians() / 2.0D;

        // The collapse: once, on the tick after the travel ends.
        boolean collapse = age == FORM_TICKS + travel + 1;
        if (collapse) {
            this.m_9236_().m_7785_(this.m_20185_(), this.m_20186_(), this.m_20189_(),
                    SoundEvents.f_11917_,
                    SoundSource.PLAYERS, 1.5F, 0.8F, false);
        }
        // 80 particles for the collapse burst and 16 on each travel tick.
        int count = collapse ? 80 : 16;
        for (int i = 0; i < count; i++) {
            // The crest particles sweep the whole arc, not just the near side.
            double a = -yaw + (this.f_19796_.m_188500_() * 2.0D - 1.0D) * halfArc;
            // Using -yaw puts the particles on the same facing as strike. With yaw 0, a spans plus
            // or minus halfArc around +Z, so x = sin(a) * r and z = cos(a) * r land on the drawn
            // crest.
            double sin = Math.sin(a);
            double cos = Math.cos(a);
            // Spray sits just inside the front, 0.3 blocks behind it when the depth is 6.
            double crestR = front - 0.05D * depth;
            double x = this.m_20185_() + sin * crestR;
            double z = this.m_20189_() + cos * crestR;
            // Outward speed of 0.2 to 0.45 along the same radial direction.
            double speed = 0.2D + this.f_19796_.m_188500_() * 0.25D;
            this.m_9236_().m_7106_(ParticleTypes.f_123769_,
                    x, this.m_20186_() + height * 0.8D, z,
                    sin * speed, 0.0D, cos * speed);
            this.m_9236_().m_7106_(LIGHT_WATER,
                    x, this.m_20186_() + height * (0.50D + this.f_19796_.m_188500_() * 0.4D), z,
                    sin * 0.05D, 0.05D, cos * 0.05D);
            // Foam trailing behind the crest.
            if (!collapse && i % 2 == 0) {
                // Foam sits 0.8 of the depth behind the front but never closer than 0.5 to the
                // origin.
                double backR = Math.max(0.5D, front - depth * 0.80D);
                this.m_9236_().m_7106_(FOAM,
                        this.m_20185_() + sin * backR, this.m_20186_() + 0.15D, this.m_20189_() + cos * backR,
                        0.0D, 0.02D, 0.0D);
            }
        }
    }

    /** Culling box covering the full range and wave height. */
    @Override
    public AABB m_6921_() {
        // Extends the range plus 2 in every horizontal direction and from 1 below to 2 above the
        // peak height, so the whole sweep stays drawable while the entity itself stays at the cast
        // point.
        double r = getRange() + 2.0D;
        return new AABB(this.m_20185_() - r, this.m_20186_() - 1.0D, this.m_20189_() - r,
                this.m_20185_() + r, this.m_20186_() + getWaveHeight() + 2.0D, this.m_20189_() + r);
    }

    /** Stays visible up to 96 blocks away. */
    @Override
    public boolean m_6783_(double distance) {
        // Compared against 96 * 96, so the argument is treated as a squared distance.
        return distance < 96.0D * 96.0D;
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_142391_() { return false; }
    /**
     * Nothing is saved or loaded, so a restored wave has the default synced values and no caster,
     * and the server tick removes it.
     */
    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }
    @Override public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }
}
