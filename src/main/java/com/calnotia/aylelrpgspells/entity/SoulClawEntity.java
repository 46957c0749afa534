/*
 * Runs the Soul Claw spell as one short-lived server entity. start turns the caster's aim into a
 * start point and a strike point on the ground, stores them with the crush flag and hold length in
 * synched data, and spawns the claw. Each server tick then follows a fixed timeline by age: a
 * slam, a smoothstep travel in which gather fills the parallel caught and lateral lists and
 * pushPack drags those targets along, one or two strikes at the pack centre, and holdPack pinning
 * captives until the release. On the client, the tick only hands the claw to the renderer.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.spell.builtin.SoulClawSpellDefinition;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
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
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;

import org.joml.Vector3f;

/**
 * The Soul Claw: a single transient entity, spawned at the cast point, that
 * runs the whole strike and then removes itself.
 *
 *   slam        {@link #SLAM}    ground-slam sounds and particles at the start point
 *   travel      {@link #EMERGE}-{@link #ARRIVE}   the hand moves to the strike point, gathering targets and kicking up dust
 *   strike      {@link #GRIP}     first strike; caught non-bosses are imprisoned
 *   crush       {@link #CRUSH}    second strike (milestone claw_crush)
 *   release     {@link #getReleaseTick()}        the hand lets go
 *
 * The claw is removed {@link #SINK_TICKS} ticks after the release. The number
 * of caught targets is capped; the locked target always gets in, taking the
 * place of the last one caught.
 */
public class SoulClawEntity extends Entity
{
    /* ----------------------------- phase ticks ----------------------------- */

    /** Ground slam at the start point. */
    public static final int SLAM = 20;
    /** The hand starts travelling and gathering. */
    public static final int EMERGE = 25;
    /** The hand reaches the strike point. */
    public static final int ARRIVE = 35;
    /** Swing ends. */
    public static final int SWING_END = 40;
    /** Hand grips; first strike + imprisonment. */
    public static final int GRIP = 43;

    /** Crush phase: rise begins. */
    public static final int CRUSH_RISE = 49;
    /** Crush phase: top. */
    public static final int CRUSH_TOP = 56;
    /** Crush phase: over. */
    public static final int CRUSH_OVER = 60;
    /** Second strike (milestone claw_crush). */
    public static final int CRUSH = 63;
    /** Ticks after the release before the claw is removed. */
    public static final int SINK_TICKS = 14;

    /**
     * Entity id of the caster, synched for the client side; it stays at -1 until start sets it.
     */
    private static final EntityDataAccessor<Integer> DATA_CASTER =
            SynchedEntityData.m_135353_(SoulClawEntity.class, EntityDataSerializers.f_135028_);

    /** Start point on the ground just ahead of the caster. */
    private static final EntityDataAccessor<Vector3f> DATA_START =
            SynchedEntityData.m_135353_(SoulClawEntity.class, EntityDataSerializers.f_268676_);
    /** Strike point on the ground. */
    private static final EntityDataAccessor<Vector3f> DATA_END =
            SynchedEntityData.m_135353_(SoulClawEntity.class, EntityDataSerializers.f_268676_);

    /**
     * Whether the second strike at CRUSH runs; start sets it from the claw_crush milestone at the
     * cast level.
     */
    private static final EntityDataAccessor<Boolean> DATA_CRUSH =
            SynchedEntityData.m_135353_(SoulClawEntity.class, EntityDataSerializers.f_135035_);

    /** The imprisonment length, in ticks. */
    private static final EntityDataAccessor<Integer> DATA_HOLD =
            SynchedEntityData.m_135353_(SoulClawEntity.class, EntityDataSerializers.f_135028_);

    /**
     * Shortest reach. An aim closer than 3 blocks still strikes 3 blocks out, and the spell's
     * range is raised to at least this value.
     */
    private static final double MIN_REACH = 3.0;

    /**
     * Caster and locked target are set only by start and are never saved, so a claw restored from
     * a save has a null caster and removes itself on its first server tick.
     */
    private LivingEntity caster;
    private LivingEntity locked;
    /**
     * Set by start to at least 1; maxTargets comes from the spell at that level and caps the size
     * of caught.
     */
    private int spellLevel = 1;
    private int maxTargets = 3;

    /**
     * Parallel lists: every caught target, and its sideways offset across the
     * travel line (clamped to [-0.9, 0.9]), which sets the lane it follows
     * while the hand travels.
     */
    private final List<LivingEntity> caught = new ArrayList<>();
    private final List<Double> lateral = new ArrayList<>();

    public SoulClawEntity(EntityType<? extends SoulClawEntity> type, Level level)
    {
        super(type, level);
        this.f_19794_ = true;
    }

    /* ----------------------------- spawning ----------------------------- */

    /**
     * Launches one claw toward the aim point.
     *
     * @param aim    the point the caster aimed at
     * @param locked the targeted entity, if any
     */
    public static void start(LivingEntity caster, Vec3 aim, LivingEntity locked, int spellLevel)
    {
        Level level = caster.m_9236_();
        // Only the server builds and spawns the claw; a client-side call returns at once.
        if (level.m_5776_())
        {
            return;
        }

        SoulClawSpellDefinition spell = SoulClawSpellDefinition.INSTANCE;
        Vec3 from = caster.m_20182_();

        // The aim, flattened to the ground plane; without a horizontal offset
        // the look direction (or +Z) is used instead.
        Vec3 flat = new Vec3(aim.f_82479_ - from.f_82479_, 0.0, aim.f_82481_ - from.f_82481_);
        // A squared length under 1e-4 means the aim is within 0.01 blocks horizontally, for
        // example at the caster's own feet. The flattened look direction is used then, and +Z if
        // the caster looks straight up or down.
        if (flat.m_82556_() < 1.0E-4)
        {
            Vec3 look = caster.m_20154_();
            flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
            if (flat.m_82556_() < 1.0E-4)
            {
                flat = new Vec3(0.0, 0.0, 1.0);
            }
        }
        // Reach is the flat distance to the aim, clamped to [3, range]. For example, with a range
        // of 12, an aim 20 blocks away strikes at 12 and an aim 1 block away strikes at 3.
        double range = Math.max(MIN_REACH, spell.getProjectileRange(spellLevel));
        double reach = Mth.m_14008_(flat.m_82553_(), MIN_REACH, range);
        Vec3 dir = flat.m_82541_();

        // Horizontal reach, ground heights from the terrain; the start sits
        // 1.3 blocks ahead of the caster.
        Vec3 start = from.m_82549_(dir.m_82490_(1.3));
        Vec3 end = from.m_82549_(dir.m_82490_(reach));
        start = new Vec3(start.f_82479_, groundY(level, start, from.f_82480_), start.f_82481_);
        // Both points keep the caster's Y until groundY adjusts them. The strike point searches
        // from the locked target's height when there is one, so a target standing above the caster
        // is still reached.
        end = new Vec3(end.f_82479_, groundY(level, end, locked != null ? locked.m_20186_() : from.f_82480_), end.f_82481_);

        SoulClawEntity claw = new SoulClawEntity(ModEntities.SOUL_CLAW.get(), level);
        claw.caster = caster;
        claw.locked = locked;
        // Levels below 1 are raised to 1 before the cap and milestone lookups use them.
        claw.spellLevel = Math.max(1, spellLevel);
        claw.maxTargets = spell.getMaxTargets(claw.spellLevel);
        claw.f_19804_.m_135381_(DATA_CASTER, caster.m_19879_());
        claw.f_19804_.m_135381_(DATA_START, new Vector3f((float) start.f_82479_, (float) start.f_82480_, (float) start.f_82481_));
        claw.f_19804_.m_135381_(DATA_END, new Vector3f((float) end.f_82479_, (float) end.f_82480_, (float) end.f_82481_));
        claw.f_19804_.m_135381_(DATA_CRUSH, spell.hasMilestone("claw_crush", claw.spellLevel));
        claw.f_19804_.m_135381_(DATA_HOLD, spell.getHoldTicks());
        // The entity itself stays at the start point; travel and strikes read positions from the
        // synched points, never from the entity's own position.
        claw.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_);
        level.m_7967_(claw);
    }

    /** Scans down from just above the point for the first solid block with open space above it. */
    private static double groundY(Level level, Vec3 at, double fallback)
    {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans nine heights, from two above the higher of the point and fallback heights
        // downward. Example: at Y 64.7 with fallback 63, it checks 66 down to 58; a solid block at
        // 63 with air above returns 64.0.
        int top = Mth.m_14107_(Math.max(at.f_82480_, fallback)) + 2;
        for (int y = top; y > top - 9; y--)
        {
            pos.m_122178_(Mth.m_14107_(at.f_82479_), y, Mth.m_14107_(at.f_82481_));
            if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_())
            {
                BlockPos above = pos.m_7494_();
                if (level.m_8055_(above).m_60812_(level, above).m_83281_())
                {
                    return y + 1.0;
                }
            }
        }
        // When no solid block with space above is found among those nine, the given height
        // (caster's or locked target's Y) is used unchanged.
        return fallback;
    }

    /* ----------------------------- synched data ----------------------------- */

    @Override
    protected void m_8097_()
    {
        // Defaults until start fills them: no caster, both points at the origin, no crush, and a
        // hold of 50 ticks.
        this.f_19804_.m_135372_(DATA_CASTER, -1);
        this.f_19804_.m_135372_(DATA_START, new Vector3f());
        this.f_19804_.m_135372_(DATA_END, new Vector3f());
        this.f_19804_.m_135372_(DATA_CRUSH, false);
        this.f_19804_.m_135372_(DATA_HOLD, 50);
    }

    /* ----------------------------- accessors ----------------------------- */

    public int getCasterId()
    {
        return this.f_19804_.m_135370_(DATA_CASTER);
    }

    public Vec3 getStart()
    {
        // The point is rebuilt from the synched float vector on each call, so both sides read the
        // same value at float precision.
        Vector3f v = this.f_19804_.m_135370_(DATA_START);
        return new Vec3(v.x(), v.y(), v.z());
    }

    public Vec3 getEnd()
    {
        Vector3f v = this.f_19804_.m_135370_(DATA_END);
        return new Vec3(v.x(), v.y(), v.z());
    }

    public boolean hasCrush()
    {
        return this.f_19804_.m_135370_(DATA_CRUSH);
    }

    /** The imprisonment length, at least 10 ticks. */
    public int getHoldTicks()
    {
        // Example: a synched hold of 5 gives 10, so the release never comes before GRIP + 10 = 53.
        return Math.max(10, this.f_19804_.m_135370_(DATA_HOLD));
    }

    /** The tick the hand lets go: the grip plus the hold. */
    public int getReleaseTick()
    {
        // With the default hold of 50, the release is at tick 93 and the claw removes itself on
        // tick 108.
        return GRIP + getHoldTicks();
    }

    /** Horizontal unit vector from the start point toward the strike point. */
    public Vec3 forward()
    {
        // Only the horizontal part counts, so a height difference between the two points never
        // tilts the direction; coincident points fall back to +Z.
        Vec3 d = getEnd().m_82546_(getStart());
        d = new Vec3(d.f_82479_, 0.0, d.f_82481_);
        return d.m_82556_() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : d.m_82541_();
    }

    /** Horizontal perpendicular of {@link #forward()}. */
    public Vec3 right()
    {
        Vec3 f = forward();
        // A quarter turn about the vertical axis: forward (0, 0, 1) gives right (-1, 0, 0).
        return new Vec3(-f.f_82481_, 0.0, f.f_82479_);
    }

    /** Hand position on the travel line, eased (smoothstep) from EMERGE to ARRIVE. */
    public Vec3 handTravelPoint(float age)
    {
        // Example: at age 30, k = (30 - 25) / 10 = 0.5, which smoothstep keeps at 0.5, so the hand
        // is halfway. At age 27, k = 0.2 becomes 0.104, a slow start. Ages outside EMERGE..ARRIVE
        // clamp to the two ends.
        float k = Mth.m_14036_((age - EMERGE) / (float) (ARRIVE - EMERGE), 0.0F, 1.0F);
        k = k * k * (3.0F - 2.0F * k);
        return getStart().m_165921_(getEnd(), k);
    }

    /** Where the gripping hand holds its captives: just past the strike point, along the travel axis. */
    public Vec3 packCenter()
    {
        return getEnd().m_82549_(forward().m_82490_(0.25));
    }

    /* ----------------------------- behavior ----------------------------- */

    @Override
    public void m_8119_()
    {
        super.m_8119_();

        if (this.m_9236_().m_5776_())
        {
            // The client side only feeds the claw to the renderer's client tick; all gameplay
            // below runs on the server.
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SoulClawRenderer.clientTick(this));
            return;
        }

        if (!(this.m_9236_() instanceof ServerLevel server))
        {
            return;
        }

        int age = this.f_19797_;
        int release = getReleaseTick();

        // without a caster (it is not saved) or once the hand has sunk,
        // the claw removes itself
        if (this.caster == null || age > release + SINK_TICKS)
        {
            this.m_146870_();
            return;
        }

        // Phases keyed on an exact age fire once each, since age rises by one per tick.
        if (age == SLAM)
        {
            slam(server);
        }

        // the travelling hand gathers targets and kicks dust from the ground
        if (age >= EMERGE && age <= ARRIVE)
        {
            // Gathering runs on every travel tick, ARRIVE included, so targets standing at the
            // strike point are caught on the last pass.
            Vec3 hand = handTravelPoint(age);
            gather(hand);
            dust(server, hand);
        }

        // caught targets move with the travelling hand
        if (age >= EMERGE && age < GRIP)
        {
            // Pushing continues after ARRIVE up to GRIP - 1; in those ticks pushPack moves targets
            // to their ring slots.
            pushPack(age);
        }

        if (age == GRIP)
        {
            // The grip deals full damage and imprisons. The crush deals the spell's crush
            // percentage, for example 60 giving part 0.6, and imprisons no one.
            strike(server, 1.0, true);
        }
        if (age == CRUSH && hasCrush())
        {
            strike(server, SoulClawSpellDefinition.INSTANCE.getCrushDamagePercent() / 100.0, false);
        }

        // during the hold, captives are kept on their ring slots
        if (age > GRIP && age < release)
        {
            // Pinning starts only after GRIP, so the imprisonment applied by the grip strike on
            // that tick is already in place.
            holdPack();
        }

        if (age == release)
        {
            // the hand lets go
            server.m_6263_(null, getEnd().f_82479_, getEnd().f_82480_, getEnd().f_82481_,
                    SoundEvents.f_12404_,
                    SoundSource.PLAYERS, 1.0F, 0.6F);
        }
    }

    /** The ground slam: sounds, a ring of particles and a burst at the start point. */
    private void slam(ServerLevel server)
    {
        Vec3 s = getStart();
        server.m_6263_(null, s.f_82479_, s.f_82480_, s.f_82481_, SoundEvents.f_215778_,
                SoundSource.PLAYERS, 0.8F, 0.7F);
        server.m_6263_(null, s.f_82479_, s.f_82480_, s.f_82481_, SoundEvents.f_12404_,
                SoundSource.PLAYERS, 1.2F, 0.5F);
        // Eighteen particles spaced 20 degrees apart on a circle of radius 1.2 around the start
        // point.
        for (int i = 0; i < 18; i++)
        {
            double a = Math.PI * 2.0 * i / 18.0;
            server.m_8767_(ParticleTypes.f_123745_, s.f_82479_ + Math.cos(a) * 1.2, s.f_82480_ + 0.1,
                    s.f_82481_ + Math.sin(a) * 1.2, 1, 0.0, 0.02, 0.0, 0.02);
        }
        server.m_8767_(ParticleTypes.f_123746_, s.f_82479_, s.f_82480_ + 0.3, s.f_82481_, 12, 0.6, 0.2, 0.6, 0.03);
    }

    /** The hand kicking up ground as it travels: block dust plus a few particles. */
    private void dust(ServerLevel server, Vec3 hand)
    {
        // Samples the block half a block under the hand; air gives no block dust, only the three
        // extra particles.
        BlockPos below = BlockPos.m_274561_(hand.f_82479_, hand.f_82480_ - 0.5, hand.f_82481_);
        BlockState ground = this.m_9236_().m_8055_(below);
        if (!ground.m_60795_())
        {
            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, ground),
                    hand.f_82479_, hand.f_82480_ + 0.2, hand.f_82481_, 10, 0.6, 0.15, 0.6, 0.15);
        }
        server.m_8767_(ParticleTypes.f_123745_, hand.f_82479_, hand.f_82480_ + 0.1, hand.f_82481_, 3, 0.5, 0.05, 0.5, 0.01);
    }

    /** Everyone the travelling hand passes over is caught (up to the cap; the locked target swaps in for the last one). */
    private void gather(Vec3 hand)
    {
        double radius = SoulClawSpellDefinition.INSTANCE.getCatchRadius();
        // The query box is padded one block past the catch radius and spans from 1.5 below to 3.5
        // above the hand; the exact test below is a horizontal circle.
        AABB zone = new AABB(hand.f_82479_ - radius - 1.0, hand.f_82480_ - 1.5, hand.f_82481_ - radius - 1.0,
                hand.f_82479_ + radius + 1.0, hand.f_82480_ + 3.5, hand.f_82481_ + radius + 1.0);
        Vec3 right = right();

        for (LivingEntity entity : this.m_9236_().m_45976_(LivingEntity.class, zone))
        {
            // Armor stands, the caster and anything already caught are never gathered; canAffect
            // then decides for the rest.
            if (entity == this.caster || !entity.m_6084_() || entity.m_5833_()
                    || entity instanceof ArmorStand
                    || this.caught.contains(entity) || (entity instanceof Player p && p.m_7500_()))
            {
                continue;
            }
            if (!SpellCastManager.canAffect(this.caster, entity))
            {
                continue;
            }

            double dx = entity.m_20185_() - hand.f_82479_;
            double dz = entity.m_20189_() - hand.f_82481_;
            // A target counts when its centre lies within the catch radius plus half its width.
            // For example, radius 1.5 and width 0.6 allow 1.8 blocks.
            if (Math.sqrt(dx * dx + dz * dz) > radius + entity.m_20205_() * 0.5)
            {
                continue;
            }

            // Example with a cap of 3: A, B and C are caught, then the locked target L passes
            // under the hand. C is dropped and L takes its place, while any other newcomer, C
            // included, is skipped from then on.
            if (this.caught.size() >= this.maxTargets)
            {
                // the locked target always joins, swapping out the last one
                if (entity != this.locked || this.caught.contains(this.locked))
                {
                    continue;
                }
                // Removing the same index from both lists keeps caught and lateral aligned.
                this.caught.remove(this.caught.size() - 1);
                this.lateral.remove(this.lateral.size() - 1);
            }
            this.caught.add(entity);
            // The lane is the offset's component along right. For example, a target 2 blocks to
            // the right of the hand is clamped to 0.9.
            this.lateral.add(Mth.m_14008_(dx * right.f_82479_ + dz * right.f_82481_, -0.9, 0.9));
        }
    }

    /**
     * Moves caught targets with the hand: before ARRIVE each one stays just
     * ahead of the travelling hand on its own lane, afterwards it takes its
     * ring slot.
     */
    private void pushPack(int age)
    {
        Vec3 f = forward();
        Vec3 right = right();

        for (int i = 0; i < this.caught.size(); i++)
        {
            LivingEntity target = this.caught.get(i);
            // dead targets and bosses are left alone
            if (!target.m_6084_() || LevelingBridge.isBoss(target))
            {
                continue;
            }
            // ahead of the hand, shifted sideways onto this target's lane
            Vec3 want = age < ARRIVE ? handTravelPoint(age).m_82549_(f.m_82490_(0.9)).m_82549_(right.m_82490_(this.lateral.get(i)))
                    : packSlot(i);
            place(target, want);
        }
    }

    /** Keeps imprisoned, non-player captives on their ring slots for the whole hold. */
    private void holdPack()
    {
        for (int i = 0; i < this.caught.size(); i++)
        {
            LivingEntity target = this.caught.get(i);
            // Unlike pushPack, the hold also leaves players alone, so only non-player captives are
            // pinned.
            if (!target.m_6084_() || target instanceof Player || LevelingBridge.isBoss(target))
            {
                continue;
            }
            // Pinning depends on the effect from the grip strike. A captive whose hit did not
            // land, or whose effect has ended, is free to move.
            if (!target.m_21023_(ModMobEffects.IMPRISONED.get()))
            {
                continue; // not imprisoned: left alone
            }
            place(target, packSlot(i));
        }
    }

    /** Ring slot: the first target stands at the centre, the rest on a circle around it. */
    private Vec3 packSlot(int i)
    {
        Vec3 c = packCenter();
        if (i == 0)
        {
            return c;
        }
        // Slots after the first share the circle evenly; with four caught, targets 1 to 3 sit 120
        // degrees apart at radius 0.55 from the centre.
        double a = Math.PI * 2.0 * (i - 1) / Math.max(1, this.caught.size() - 1);
        return c.m_82520_(Math.cos(a) * 0.55, 0.0, Math.sin(a) * 0.55);
    }

    /** Places a target on XZ at its own height; non-players lose horizontal and upward motion. */
    private static void place(LivingEntity target, Vec3 at)
    {
        // The target keeps its current height rather than following the terrain. Players are moved
        // by the ServerPlayer call; other entities are set directly and keep only downward speed,
        // so they can fall but not drift or jump.
        double y = target.m_20186_();
        if (target instanceof ServerPlayer sp)
        {
            sp.m_6021_(at.f_82479_, y, at.f_82481_);
        }
        else
        {
            target.m_7678_(at.f_82479_, y, at.f_82481_, target.m_146908_(), target.m_146909_());
            target.m_20334_(0.0, Math.min(0.0, target.m_20184_().f_82480_), 0.0);
        }
    }

    /**
     * Plays the strike sound and particles at the pack centre, then damages each living captive,
     * scaled by part. The grip and crush strikes differ only in the sound, particle counts, damage
     * share and imprisonment.
     */
    private void strike(ServerLevel server, double part, boolean grip)
    {
        SoulClawSpellDefinition spell = SoulClawSpellDefinition.INSTANCE;
        Vec3 c = packCenter();

        server.m_6263_(null, c.f_82479_, c.f_82480_, c.f_82481_,
                grip ? SoundEvents.f_11708_ : SoundEvents.f_215778_,
                SoundSource.PLAYERS, grip ? 1.4F : 1.1F, grip ? 0.5F : 0.6F);
        server.m_8767_(ParticleTypes.f_123746_, c.f_82479_, c.f_82480_ + 1.0, c.f_82481_, grip ? 16 : 26, 0.8, 0.6, 0.8, 0.05);
        server.m_8767_(ParticleTypes.f_123745_, c.f_82479_, c.f_82480_ + 1.0, c.f_82481_, grip ? 10 : 20, 0.9, 0.5, 0.9, 0.04);

        // The sound and particles still play when the caster is gone; only the damage is skipped.
        if (this.caster == null || this.caster.m_213877_())
        {
            return;
        }

        for (LivingEntity target : this.caught)
        {
            if (!target.m_6084_())
            {
                continue;
            }

            boolean hit;
            if (LevelingBridge.isLoaded())
            {
                hit = LevelingBridge.dealSpellDamage(this.caster, target, this,
                        spell.getBaseDamage(this.spellLevel) * part,
                        spell.getRatioPercent(this.spellLevel) * part,
                        spell.isPhysical(), spell.getElement().getId());
            }
            else
            {
                // Without the leveling bridge, the standalone damage is scaled and raised to at
                // least 0.5. For example, 8 at part 0.6 gives 4.8, and 0.5 at part 0.6 gives 0.3,
                // raised to 0.5.
                hit = target.m_6469_(this.m_269291_().m_269104_(this, this.caster),
                        (float) Math.max(0.5, spell.getStandaloneDamage(this.spellLevel) * part));
            }
            // Only hits that land count toward the caster's spell progression and lead to
            // imprisonment.
            if (!hit)
            {
                continue;
            }

            if (this.caster instanceof ServerPlayer shooter)
            {
                SpellProgressionManager.onSpellHit(shooter, spell, target);
            }

            // the grip imprisons surviving non-boss captives for the hold
            if (grip && target.m_6084_() && !LevelingBridge.isBoss(target))
            {
                target.m_8127_();
                // The effect lasts getHoldTicks, the same span as GRIP to the release, so
                // imprisonment and pinning end together.
                target.m_147207_(new MobEffectInstance(ModMobEffects.IMPRISONED.get(), getHoldTicks(), 0, false, true, true), this.caster);
            }
        }
    }

    /* ----------------------------- behavior flags ----------------------------- */

    @Override
    public boolean m_6087_()
    {
        return false;
    }

    @Override
    public boolean m_6094_()
    {
        return false;
    }

    public boolean m_142391_()
    {
        return false;
    }

    @Override
    public boolean m_20068_()
    {
        return true;
    }

    @Override
    protected void m_7378_(CompoundTag tag)
    {
        // nothing is saved: the strike is transient
    }

    @Override
    protected void m_7380_(CompoundTag tag)
    {
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_()
    {
        return new ClientboundAddEntityPacket(this);
    }
}
