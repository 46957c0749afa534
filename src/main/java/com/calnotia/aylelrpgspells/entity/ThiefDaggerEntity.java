/*
 * Runs a thrown dagger that flies (optionally homing), may bounce between nearby living bodies,
 * then either plants into a living body or sticks into a block, and later flies back to its owner.
 * Its phase is kept in the synced DATA_STATE byte and moves from FLYING to PLANTED or STUCK, and
 * from any of these to RETURNING; the client reads the host, plant angles, chain and web link ids
 * from the other synced keys. On the server, hit callbacks hand damage and effects to the
 * ThiefSpellDefinition looked up from spellId, and once out of FLYING the tick dispatches to
 * tickPlanted, tickStuck or tickReturning. Setters such as setRange, setBounces, setHitFactor and
 * setReturnOnHit only influence hits that come after them.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.ThiefSpellManager;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.spell.builtin.ThiefSpellDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.DistExecutor;

import org.joml.Vector3f;

public class ThiefDaggerEntity extends ThrowableProjectile implements SpellProjectileLauncher.Homing {

    /**
     * Phase codes held in DATA_STATE; PLANTED and STUCK both count as anchored for getPlantedTicks
     * and isAnchored.
     */
    public static final byte FLYING = 0, PLANTED = 1, RETURNING = 2, STUCK = 3;
    /**
     * Sizes DATA_LINK and clientWebEnds, so link indexes must stay in 0..2.
     */
    public static final int MAX_LINKS = 3;
    /**
     * Sizes DATA_CHAIN; addToChain ignores any body past the fourth.
     */
    public static final int MAX_CHAIN = 4;

    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.m_135353_(ThiefDaggerEntity.class, EntityDataSerializers.f_135027_);
    /**
     * Entity id of the homing target, -1 for none; reset to -1 when the dagger starts its dud
     * fall.
     */
    private static final EntityDataAccessor<Integer> DATA_LOCKED =
            SynchedEntityData.m_135353_(ThiefDaggerEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Id of the body the dagger is planted in, -1 while stuck in a block or not anchored.
     */
    private static final EntityDataAccessor<Integer> DATA_HOST =
            SynchedEntityData.m_135353_(ThiefDaggerEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_PLANT_YAW =
            SynchedEntityData.m_135353_(ThiefDaggerEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_PLANT_PITCH =
            SynchedEntityData.m_135353_(ThiefDaggerEntity.class, EntityDataSerializers.f_135029_);
    /**
     * Height on the host as a fraction of its height; plant clamps it to 0.25..0.85 and followHost
     * reads it every planted tick.
     */
    private static final EntityDataAccessor<Float> DATA_PLANT_HEIGHT =
            SynchedEntityData.m_135353_(ThiefDaggerEntity.class, EntityDataSerializers.f_135029_);
    @SuppressWarnings("unchecked")
    private static final EntityDataAccessor<Integer>[] DATA_CHAIN = new EntityDataAccessor[]{
            SynchedEntityData.m_135353_(ThiefDaggerEntity.class, EntityDataSerializers.f_135028_),
            SynchedEntityData.m_135353_(ThiefDaggerEntity.class, EntityDataSerializers.f_135028_),
            SynchedEntityData.m_135353_(ThiefDaggerEntity.class, EntityDataSerializers.f_135028_),
            SynchedEntityData.m_135353_(ThiefDaggerEntity.class, EntityDataSerializers.f_135028_)};
    /**
     * Set true on the first bounce; while true and a locked target still resolves, block hits are
     * ignored.
     */
    private static final EntityDataAccessor<Boolean> DATA_BOUNCING =
            SynchedEntityData.m_135353_(ThiefDaggerEntity.class, EntityDataSerializers.f_135035_);
    @SuppressWarnings("unchecked")
    private static final EntityDataAccessor<Integer>[] DATA_LINK = new EntityDataAccessor[]{
            SynchedEntityData.m_135353_(ThiefDaggerEntity.class, EntityDataSerializers.f_135028_),
            SynchedEntityData.m_135353_(ThiefDaggerEntity.class, EntityDataSerializers.f_135028_),
            SynchedEntityData.m_135353_(ThiefDaggerEntity.class, EntityDataSerializers.f_135028_)};
    private static final EntityDataAccessor<Boolean> DATA_WEB =
            SynchedEntityData.m_135353_(ThiefDaggerEntity.class, EntityDataSerializers.f_135035_);

    /**
     * Most blocks moved per tick while returning; shorter steps are used when closer than this.
     */
    private static final double RETURN_SPEED = 1.5;
    /**
     * A returning dagger is removed after this many ticks even if it never reaches the owner.
     */
    private static final int RETURN_TIMEOUT_TICKS = 60;
    private static final double HALF_LENGTH = 0.31;
    /**
     * Ticks a falling dud may last before it is removed.
     */
    private static final int FALL_TIMEOUT_TICKS = 120;

    private UUID ownerId;
    private String spellId = "";
    private int spellLevel = 1;
    private double originX, originY, originZ;
    private double rangeSq;
    /**
     * False when the range given was zero or negative, which turns off the distance check; the
     * 80-tick age limit in the tick still applies.
     */
    private boolean originSet;

    private int bouncesLeft;
    private double bounceRange;
    /**
     * Ids already struck or planted into; they are refused by the entity-hit filter and skipped as
     * bounce candidates.
     */
    private final Set<Integer> hit = new HashSet<>();
    /**
     * Bodies passed through on bounces, in order; mirrored into DATA_CHAIN by addToChain.
     */
    private final List<LivingEntity> chain = new ArrayList<>();

    private LivingEntity host;
    /**
     * World game time when the dagger anchored; getPlantedTicks measures from it.
     */
    private long plantedTick;
    private int returnAge;
    /**
     * Steered velocity kept apart from the base motion so the tick can re-apply it after the
     * parent projectile tick.
     */
    private Vec3 flight;
    private boolean falling;
    private int fallAge;

    /**
     * Null when the dagger was dropped and the downward ray found no block, which also skips the
     * block-gone check in tickStuck.
     */
    private BlockPos stuckBlock;
    private Direction stuckFace;
    private Vec3 stuckPoint;

    private boolean pierceOnReturn;
    /**
     * Planted ticks captured at recall time, because getPlantedTicks returns 0 once the state is
     * RETURNING.
     */
    private int recallPlantedTicks;
    /**
     * Ids already hit on the way back, so each foe is pierced once per return.
     */
    private final Set<Integer> pierced = new HashSet<>();
    private double returnBonus = 1.0;
    private double hitFactor = 1.0;
    private boolean returnOnHit;

    /**
     * Client-side render data; nothing here writes it.
     */
    public final Vec3[] clientWebEnds = new Vec3[MAX_LINKS];
    public boolean clientWasInWeb;

    public ThiefDaggerEntity(EntityType<? extends ThiefDaggerEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Server-side constructor; levels below 1 are raised to 1.
     */
    public ThiefDaggerEntity(Level level, ServerPlayer owner, ThiefSpellDefinition spell, int spellLevel) {
        super(ModEntities.THIEF_DAGGER.get(), owner, level);
        this.ownerId = owner.m_20148_();
        this.spellId = spell.getId();
        this.spellLevel = Math.max(1, spellLevel);
    }

    /**
     * Stores the range squared for cheap comparison; a range of 20 gives rangeSq 400.
     */
    public void setRange(Vec3 origin, double range) {
        this.originX = origin.f_82479_;
        this.originY = origin.f_82480_;
        this.originZ = origin.f_82481_;
        this.rangeSq = range * range;
        this.originSet = range > 0;
    }

    public void setHitFactor(double factor) {
        // Negative factors become 0.
        this.hitFactor = Math.max(0, factor);
    }

    public double getHitFactor() {
        return hitFactor;
    }

    public void setReturnOnHit(boolean value) {
        this.returnOnHit = value;
    }

    /**
     * Plants the dagger into target directly, without a flight; does nothing client-side or for a
     * missing or dead target. Setting flight first lets plant derive its angles from the approach
     * direction.
     */
    public void plantInto(LivingEntity target, Vec3 from) {
        if (m_9236_().m_5776_() || target == null || !target.m_6084_()) return;
        // Aim at the centre of the target's bounding box.
        Vec3 center = target.m_20191_().m_82399_();
        Vec3 dir = center.m_82546_(from);
        // If from coincides with the centre, the direction falls back to +Z.
        flight = dir.m_82556_() > 1.0e-6 ? dir.m_82541_() : new Vec3(0, 0, 1);
        // Puts the dagger half the target's width back toward from, with its own centre at the
        // target's centre height, so plant computes a height fraction of 0.5 for that case.
        this.m_6034_(center.f_82479_ - flight.f_82479_ * target.m_20205_() * 0.5,
                center.f_82480_ - m_20206_() * 0.5,
                center.f_82481_ - flight.f_82481_ * target.m_20205_() * 0.5);
        hit.add(target.m_19879_());
        plant(target);
        ThiefSpellDefinition spell = spell();
        if (spell != null && m_19749_() instanceof ServerPlayer owner) {
            spell.onDaggerSettled(owner, this);
        }
    }

    public void setBounces(int bounces, double range) {
        // Bounces are clamped to at least 0 and the search radius to at least 1 block.
        this.bouncesLeft = Math.max(0, bounces);
        this.bounceRange = Math.max(1.0, range);
    }

    public String getSpellId() {
        return spellId;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public int getSpellLevel() {
        return spellLevel;
    }

    public LivingEntity getHost() {
        return host;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<LivingEntity> getChain() {
        return chain;
    }

    @Override
    protected void m_8097_() {
        // Ids default to -1 to mean none; the default plant height matches followHost's fallback
        // look before any plant.
        this.f_19804_.m_135372_(DATA_STATE, FLYING);
        this.f_19804_.m_135372_(DATA_LOCKED, -1);
        this.f_19804_.m_135372_(DATA_HOST, -1);
        this.f_19804_.m_135372_(DATA_PLANT_YAW, 0F);
        this.f_19804_.m_135372_(DATA_PLANT_PITCH, 0F);
        this.f_19804_.m_135372_(DATA_PLANT_HEIGHT, 0.6F);
        for (EntityDataAccessor<Integer> key : DATA_CHAIN) this.f_19804_.m_135372_(key, -1);
        for (EntityDataAccessor<Integer> key : DATA_LINK) this.f_19804_.m_135372_(key, -1);
        this.f_19804_.m_135372_(DATA_WEB, false);
        this.f_19804_.m_135372_(DATA_BOUNCING, false);
    }

    @Override
    public void lockOn(LivingEntity target) {
        // Locking writes the id into synced data so both sides home on the same target.
        this.f_19804_.m_135381_(DATA_LOCKED, target.m_19879_());
    }

    private LivingEntity lockedTarget() {
        return SpellProjectileLauncher.lockedTarget(this, this.f_19804_.m_135370_(DATA_LOCKED));
    }

    public byte getState() {
        return this.f_19804_.m_135370_(DATA_STATE);
    }

    public int getHostId() {
        return this.f_19804_.m_135370_(DATA_HOST);
    }

    public float getPlantYaw() {
        return this.f_19804_.m_135370_(DATA_PLANT_YAW);
    }

    public float getPlantPitch() {
        return this.f_19804_.m_135370_(DATA_PLANT_PITCH);
    }

    public float getPlantHeight() {
        return this.f_19804_.m_135370_(DATA_PLANT_HEIGHT);
    }

    public int getChainId(int index) {
        // index must be within 0..MAX_CHAIN-1 or the array lookup throws.
        return this.f_19804_.m_135370_(DATA_CHAIN[index]);
    }

    public int getLinkId(int index) {
        return this.f_19804_.m_135370_(DATA_LINK[index]);
    }

    public boolean isInWeb() {
        return this.f_19804_.m_135370_(DATA_WEB);
    }

    public boolean isAnchored() {
        byte s = getState();
        return s == PLANTED || s == STUCK;
    }

    // No gravity: the flight vector alone drives the dagger.
    @Override
    protected float m_7139_() {
        return 0F;
    }

    @Override
    protected boolean m_5603_(Entity entity) {
        // Only a flying dagger can hit. Multipart entities are resolved to their parent so every
        // part of one body counts as the same target.
        if (getState() != FLYING || !super.m_5603_(entity)) return false;
        Entity target = entity instanceof PartEntity<?> part ? part.getParent() : entity;
        if (hit.contains(target.m_19879_()) || target instanceof ArmorStand) return false;
        if (!SpellCastManager.canAffect(m_19749_(), target)) return false;
        // Once locked on, the dagger only hits its locked target.
        LivingEntity locked = lockedTarget();
        return locked == null || SpellProjectileLauncher.canHitLocked(locked, entity);
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        // The parent handler runs first; the rest is server-only and skipped once the dagger has
        // left FLYING.
        super.m_5790_(result);
        if (m_9236_().m_5776_() || getState() != FLYING) return;
        ThiefSpellDefinition spell = spell();
        // Without a player owner or a resolvable thief spell the dagger is discarded.
        if (!(m_19749_() instanceof ServerPlayer owner) || spell == null) {
            m_146870_();
            return;
        }
        Entity entity = result.m_82443_() instanceof PartEntity<?> part ? part.getParent() : result.m_82443_();
        if (!(entity instanceof LivingEntity target) || !SpellCastManager.canAffect(owner, target)) return;

        hit.add(target.m_19879_());
        // Strike the struck body, then may re-thread to the next inside the radius. The dagger
        // plants into the last body it pierces, or drops if that body died.
        if (spell.strike(owner, target, this, spellLevel, hitFactor * spell.launchHitFactor(spellLevel, chain.size()))) {
            spell.onDaggerPlanted(owner, target, spell.lastStrikeDamage(spellLevel));
            spell.onLaunchHit(owner, target, spellLevel);
        }
        // Returning on hit takes precedence over bouncing and planting.
        if (returnOnHit) {
            startReturn();
            return;
        }
        // A bounce only happens if findNextBounce finds a candidate; otherwise the dagger settles
        // on this target.
        if (bouncesLeft > 0) {
            LivingEntity next = findNextBounce(owner, target);
            if (next != null) {
                bouncesLeft--;
                // Only bodies still alive after the strike join the chain.
                if (target.m_6084_()) addToChain(target);
                lockOn(next); // home in on the next body
                // Each leg gets its own range budget.
                this.originX = this.m_20185_();
                this.originY = this.m_20186_();
                this.originZ = this.m_20189_();
                // The budget is the bounce radius plus 3 blocks; with bounceRange 6 that is 9
                // squared, 81.
                this.rangeSq = (bounceRange + 3.0) * (bounceRange + 3.0);
                this.originSet = true;
                f_19804_.m_135381_(DATA_BOUNCING, true);
                // Keeps the current speed and only turns it toward the next body's centre.
                double speed = flight != null ? flight.m_82553_() : spell.getDaggerSpeed();
                Vec3 dir = next.m_20191_().m_82399_().m_82546_(this.m_20182_());
                flight = dir.m_82541_().m_82490_(speed);
                this.m_20256_(flight);
                return;
            }
        }
        // A living target gets the dagger planted; a killed one leaves it dropped from its
        // mid-height.
        if (target.m_6084_()) {
            plant(target);
        } else {
            dropToGround(target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0));
        }
        spell.onDaggerSettled(owner, this);
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        super.m_8060_(result);
        // Only a flying dagger reacts to blocks.
        if (getState() != FLYING) return;
        if (f_19804_.m_135370_(DATA_BOUNCING) && lockedTarget() != null) {
            // Mid-bounce: the next leg is aimed, so block hits are ignored.
            return;
        }
        Vec3 dir = flight != null && flight.m_82556_() > 1.0e-6 ? flight.m_82541_() : this.m_20184_();
        // The client just stops; the server decides where the dagger sticks.
        if (m_9236_().m_5776_()) {
            flight = Vec3.f_82478_;
            this.m_20256_(Vec3.f_82478_); // freeze the client's own motion on impact
            return;
        }
        if (returnOnHit) {
            startReturn();
            return;
        }
        // With no usable direction the dagger is treated as coming straight down.
        if (dir.m_82556_() < 1.0e-6) dir = new Vec3(0, -1, 0);
        stick(result.m_82450_(), dir.m_82541_(), result.m_82425_(), result.m_82434_());
        ThiefSpellDefinition spell = spell();
        if (spell != null && m_19749_() instanceof ServerPlayer owner) {
            spell.onDaggerSettled(owner, this);
        }
    }

    @Override
    protected void m_6532_(HitResult result) {
        // Adds nothing to the parent handler.
        super.m_6532_(result);
    }

    private void addToChain(LivingEntity target) {
        // Bodies past MAX_CHAIN are silently not recorded, so DATA_CHAIN indexes stay in range.
        if (chain.size() >= MAX_CHAIN) return;
        this.f_19804_.m_135381_(DATA_CHAIN[chain.size()], target.m_19879_());
        chain.add(target);
    }

    /**
     * Picks the nearest valid living body within bounceRange of from. bestSq starts at the radius
     * squared, so bodies in the corners of the search box beyond the radius are rejected, and each
     * accepted candidate tightens the limit further.
     */
    private LivingEntity findNextBounce(ServerPlayer owner, LivingEntity from) {
        AABB zone = from.m_20191_().m_82400_(bounceRange);
        LivingEntity best = null;
        double bestSq = bounceRange * bounceRange;
        for (LivingEntity candidate : m_9236_().m_45976_(LivingEntity.class, zone)) {
            // Skips the body just hit, the owner, dead bodies and those failing the entity's own
            // exclusion check.
            if (candidate == from || candidate == owner || !candidate.m_6084_() || candidate.m_5833_()) continue;
            if (candidate instanceof ArmorStand || hit.contains(candidate.m_19879_())) continue;
            if (!SpellCastManager.canAffect(owner, candidate)) continue;
            double d = candidate.m_20280_(from);
            if (d > bestSq) continue;
            // A candidate needs either from's own sight check or an unblocked line between the two
            // box centres.
            if (!from.m_142582_(candidate)
                    && !clearLine(m_9236_(), from.m_20191_().m_82399_(), candidate.m_20191_().m_82399_(), this)) {
                continue;
            }
            best = candidate;
            bestSq = d;
        }
        return best;
    }

    /**
     * Anchors the dagger into a living body and switches the state to PLANTED, turning off
     * collision movement and snapping it to the host.
     */
    private void plant(LivingEntity target) {
        host = target;
        plantedTick = m_9236_().m_46467_();
        Vec3 dir = flight != null && flight.m_82556_() > 1.0e-6 ? flight.m_82541_()
                : target.m_20191_().m_82399_().m_82546_(this.m_20182_()).m_82541_();
        // Yaw is atan2(z, x) in degrees and pitch asin(y) in degrees, which plantDir reverses; a
        // direction of (0, 0, 1) gives yaw 90 and pitch 0.
        float yaw = (float) (Mth.m_14136_(dir.f_82481_, dir.f_82479_) * 57.2957763671875);
        float pitch = (float) (Math.asin(Mth.m_14008_(dir.f_82480_, -1, 1)) * 57.2957763671875);
        // Plant at the height actually struck, clamped to the torso band.
        float fraction = (float) Mth.m_14008_((this.m_20186_() + m_20206_() * 0.5 - target.m_20186_())
                / Math.max(0.1, target.m_20206_()), 0.25, 0.85);
        this.f_19804_.m_135381_(DATA_HOST, target.m_19879_());
        this.f_19804_.m_135381_(DATA_PLANT_YAW, yaw);
        this.f_19804_.m_135381_(DATA_PLANT_PITCH, pitch);
        this.f_19804_.m_135381_(DATA_PLANT_HEIGHT, fraction);
        this.f_19804_.m_135381_(DATA_STATE, PLANTED);
        this.m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
        followHost();
    }

    /**
     * Anchors into a block face, or in place when block and face are null, and switches the state
     * to STUCK.
     */
    private void stick(Vec3 hitPoint, Vec3 dir, BlockPos block, Direction face) {
        host = null;
        stuckBlock = block;
        stuckFace = face;
        stuckPoint = hitPoint;
        falling = false;
        plantedTick = m_9236_().m_46467_();
        flight = Vec3.f_82478_;
        setPlantRotation(dir);
        this.f_19804_.m_135381_(DATA_HOST, -1);
        this.f_19804_.m_135381_(DATA_STATE, STUCK);
        // The centre is pulled back 0.19 along the flight direction from the hit point, so the
        // dagger sits against the surface rather than inside it.
        Vec3 center = hitPoint.m_82546_(dir.m_82490_(0.19));
        this.m_6034_(center.f_82479_, center.f_82480_ - m_20206_() * 0.5, center.f_82481_);
        this.m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
    }

    /**
     * Casts a ray 24 blocks down from from, ignoring fluids, and sticks where it lands, tilted
     * mostly downward with 0.35 of the horizontal part of the flight direction while flying, or of
     * the plant direction otherwise. If nothing is hit it sticks in mid-air at from with no block.
     */
    private void dropToGround(Vec3 from) {
        Vec3 side = getState() == FLYING && flight != null && flight.m_82556_() > 1.0e-6
                ? flight.m_82541_() : plantDir();
        Vec3 dir = new Vec3(side.f_82479_ * 0.35, -1, side.f_82481_ * 0.35).m_82541_();
        BlockHitResult ground = m_9236_().m_45547_(new ClipContext(from, from.m_82520_(0, -24, 0),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (ground.m_6662_() == HitResult.Type.BLOCK) {
            stick(ground.m_82450_(), dir, ground.m_82425_(), ground.m_82434_());
        } else {
            stick(from, dir, null, null);
        }
    }

    private void setPlantRotation(Vec3 dir) {
        this.f_19804_.m_135381_(DATA_PLANT_YAW,
                (float) (Mth.m_14136_(dir.f_82481_, dir.f_82479_) * 57.2957763671875));
        this.f_19804_.m_135381_(DATA_PLANT_PITCH,
                (float) (Math.asin(Mth.m_14008_(dir.f_82480_, -1, 1)) * 57.2957763671875));
    }

    /**
     * Unit vector rebuilt from the synced yaw and pitch, so client and server get the same
     * direction.
     */
    public Vec3 plantDir() {
        double yaw = getPlantYaw() * 0.017453292F;
        double pitch = getPlantPitch() * 0.017453292F;
        return new Vec3(Math.cos(yaw) * Math.cos(pitch), Math.sin(pitch), Math.sin(yaw) * Math.cos(pitch));
    }

    /**
     * Pins the dagger to the host each planted tick: 0.15 back along the plant direction
     * horizontally, at the plant height fraction.
     */
    private void followHost() {
        Vec3 dir = plantDir();
        this.m_6034_(host.m_20185_() - dir.f_82479_ * 0.15,
                host.m_20186_() + host.m_20206_() * getPlantHeight() - m_20206_() * 0.5,
                host.m_20189_() - dir.f_82481_ * 0.15);
    }

    public int getPlantedTicks() {
        // 0 when not anchored; the max guards against a game time below plantedTick.
        return isAnchored() ? (int) Math.max(0, m_9236_().m_46467_() - plantedTick) : 0;
    }

    public Vec3 anchorPoint() {
        return this.m_20191_().m_82399_();
    }

    /**
     * Planted: the host's box; stuck in a block: that block's cube; otherwise the dagger's box
     * widened by 0.4.
     */
    public AABB aimZone() {
        if (getState() == PLANTED && host != null) return host.m_20191_();
        if (stuckBlock != null) return new AABB(stuckBlock);
        return this.m_20191_().m_82400_(0.4);
    }

    public Vec3 vaultLandingPoint() {
        Vec3 point = stuckPoint != null ? stuckPoint : anchorPoint();
        // Offsets are chosen by the struck face; for a side face the point moves 0.4 outward along
        // the face normal and 0.9 down, so an EAST face adds 0.4 to x.
        if (stuckFace == null) return point.m_82492_(0.0, 0.9, 0.0); // no face: land below the dagger
        return switch (stuckFace) {
            case UP -> point.m_82520_(0.0, 0.01, 0.0);              // stood on a block's top face
            case DOWN -> point.m_82520_(0.0, -1.85, 0.0);           // hung from a ceiling: drop to feet
            default -> point.m_82520_(stuckFace.m_122429_() * 0.4, -0.9, stuckFace.m_122431_() * 0.4);
        };
    }

    public void setReturnBonus(double bonus) {
        // Negative bonuses become 0.
        this.returnBonus = Math.max(0.0, bonus);
    }

    public double getReturnBonus() {
        return returnBonus;
    }

    /**
     * Links are only kept while inWeb; slots past count become -1. count must not exceed
     * linkedIds.length. Values are written only when they change.
     */
    public void setWebLinks(boolean inWeb, int[] linkedIds, int count) {
        for (int i = 0; i < MAX_LINKS; i++) {
            int id = inWeb && linkedIds != null && i < count ? linkedIds[i] : -1;
            if (this.f_19804_.m_135370_(DATA_LINK[i]) != id) this.f_19804_.m_135381_(DATA_LINK[i], id);
        }
        if (this.f_19804_.m_135370_(DATA_WEB) != inWeb) this.f_19804_.m_135381_(DATA_WEB, inWeb);
    }

    /**
     * Server-only and ignored if already returning. Recall from a planted host triggers the
     * spell's recall hit with the planted time captured before the state changes.
     */
    public void recall() {
        if (m_9236_().m_5776_() || getState() == RETURNING) return;
        ThiefSpellDefinition spell = spell();
        byte state = getState();
        recallPlantedTicks = getPlantedTicks();
        if (state == PLANTED && host != null && host.m_6084_() && m_19749_() instanceof ServerPlayer owner
                && spell != null) {
            spell.onRecallHit(owner, this, host, spellLevel, recallPlantedTicks);
        }
        // A stuck dagger always pierces on the way back; a planted one only if the spell allows it
        // at this level; a flying one never does.
        pierceOnReturn = state == STUCK
                || (state == PLANTED && spell != null && spell.piercesOnReturnFromHost(spellLevel));
        startReturn();
    }

    public void snap() {
        // Removes the dagger at once, with no return flight.
        if (!m_9236_().m_5776_()) m_146870_();
    }

    private void startReturn() {
        // Web links are cleared first so the client stops drawing them when the state turns
        // RETURNING.
        setWebLinks(false, null, 0);
        this.f_19804_.m_135381_(DATA_STATE, RETURNING);
        this.m_20256_(Vec3.f_82478_);
        this.f_19794_ = true;
        this.returnAge = 0;
    }

    @Override
    public void m_8119_() {
        byte state = getState();
        // Flying uses the parent projectile tick for movement and collision; every other state is
        // positioned by hand.
        if (state == FLYING) {
            if (flight == null) flight = this.m_20184_();
            if (falling) {
                // Dud fall once the range budget is spent.
                flight = new Vec3(flight.f_82479_ * 0.97, flight.f_82480_ * 0.97 - 0.07, flight.f_82481_ * 0.97);
                this.m_20256_(flight);
            } else {
                Vec3 homing = SpellProjectileLauncher.steer(this, lockedTarget(), flight);
                if (homing != null) {
                    flight = homing;
                    this.m_20256_(flight);
                }
            }
            super.m_8119_();
            // Restore the steered velocity after the base tick, unless the dagger has settled.
            if (!m_213877_() && getState() == FLYING && flight.m_82556_() > 1.0e-6) {
                this.m_20256_(flight);
            }
            if (m_9236_().m_5776_()) {
                trail();
                return;
            }
            if (getState() == FLYING && !falling
                    && (originSet && m_20275_(originX, originY, originZ) > rangeSq || f_19797_ > 80)) {
                falling = true;
                f_19804_.m_135381_(DATA_LOCKED, -1);
            }
            if (getState() == FLYING && falling && ++fallAge > FALL_TIMEOUT_TICKS) {
                m_146870_();
            }
            return;
        }

        // Anchored and returning daggers only get the base entity tick, so no projectile movement
        // or hit detection runs.
        m_6075_();
        if (m_9236_().m_5776_()) {
            DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ThiefDaggerRenderer.clientTick(this));
            return;
        }

        ThiefSpellDefinition spell = spell();
        // The dagger is discarded if its owner is gone, dead, in another level, or its spell no
        // longer resolves.
        if (!(m_19749_() instanceof ServerPlayer owner) || owner.m_213877_() || !owner.m_6084_()
                || owner.m_9236_() != m_9236_() || spell == null) {
            m_146870_();
            return;
        }
        if (state == PLANTED) {
            tickPlanted(owner, spell);
        } else if (state == STUCK) {
            tickStuck(owner, spell);
        } else {
            tickReturning(owner, spell);
        }
    }

    /**
     * Checks in order: host gone sends it back, host dead drops it, thread stretched too far snaps
     * it, planted too long recalls it, otherwise it follows the host.
     */
    private void tickPlanted(ServerPlayer owner, ThiefSpellDefinition spell) {
        if (host == null || host.m_213877_() || host.m_9236_() != m_9236_()) {
            startReturn();
            return;
        }
        if (!host.m_6084_()) {
            dropToGround(m_20182_().m_82520_(0, m_20206_() * 0.5, 0));
            return;
        }
        double breakDist = spell.getThreadBreakDistance();
        // Squared distances are compared; a break distance of 16 means 256.
        if (owner.m_20280_(this) > breakDist * breakDist) {
            snap();
            return;
        }
        if (getPlantedTicks() >= spell.getMaxPlantedTicks()) {
            recall();
            return;
        }
        followHost();
    }

    private void tickStuck(ServerPlayer owner, ThiefSpellDefinition spell) {
        double breakDist = spell.getThreadBreakDistance();
        if (owner.m_20280_(this) > breakDist * breakDist) {
            snap();
            return;
        }
        if (getPlantedTicks() >= spell.getMaxPlantedTicks()) {
            recall();
            return;
        }
        // Falls to the ground once the anchoring block is gone.
        if (stuckBlock != null && (f_19797_ & 7) == 0
                && m_9236_().m_8055_(stuckBlock).m_60812_(m_9236_(), stuckBlock).m_83281_()) {
            dropToGround(m_20182_().m_82520_(0, m_20206_() * 0.5, 0));
        }
    }

    private void tickReturning(ServerPlayer owner, ThiefSpellDefinition spell) {
        // Aims 0.55 below the owner's eyes, from the dagger's mid-height.
        Vec3 hand = owner.m_146892_().m_82520_(0, -0.55, 0);
        Vec3 to = hand.m_82546_(m_20182_().m_82520_(0, m_20206_() * 0.5, 0));
        double dist = to.m_82553_();
        // Arriving within 1.2 blocks, or returning longer than 60 ticks, removes the dagger.
        if (dist < 1.2 || ++returnAge > RETURN_TIMEOUT_TICKS) {
            m_146870_();
            return;
        }
        // Step length is min(1.5, dist): at dist 4 the step is 1.5, at dist 1.3 the full 1.3.
        Vec3 step = to.m_82490_(Math.min(RETURN_SPEED, dist) / dist);
        if (pierceOnReturn) {
            pierceAlong(owner, spell, step);
        }
        this.m_20256_(step);
        // Moved by hand since collision movement was switched off when the return started.
        this.m_6034_(this.m_20185_() + step.f_82479_, this.m_20186_() + step.f_82480_, this.m_20189_() + step.f_82481_);
    }

    private void pierceAlong(ServerPlayer owner, ThiefSpellDefinition spell, Vec3 step) {
        // Sweeps the box stretched over this tick's step, padded 0.35, so fast steps do not skip
        // foes between positions.
        AABB sweep = m_20191_().m_82369_(step).m_82400_(0.35);
        for (LivingEntity e : m_9236_().m_45976_(LivingEntity.class, sweep)) {
            if (pierced.contains(e.m_19879_()) || !ThiefSpellManager.isFoe(owner, e)) continue;
            pierced.add(e.m_19879_());
            spell.onReturnPierce(owner, this, e, spellLevel, recallPlantedTicks);
        }
    }

    private ThiefSpellDefinition spell() {
        // Looked up on every call; null when the id is not registered or not a thief spell.
        return SpellRegistry.get(spellId) instanceof ThiefSpellDefinition thief ? thief : null;
    }

    private static final DustParticleOptions TRAIL =
            new DustParticleOptions(new Vector3f(0.42F, 0.86F, 1.0F), 0.6F);

    private void trail() {
        Vec3 motion = m_20184_();
        // One particle at a random point along the last tick's motion, behind the dagger's
        // mid-height.
        Vec3 p = m_20182_().m_82520_(0, m_20206_() / 2.0, 0).m_82546_(motion.m_82490_(f_19796_.m_188500_()));
        m_9236_().m_7106_(TRAIL, p.f_82479_, p.f_82480_, p.f_82481_, 0, 0, 0);
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        super.m_142687_(reason);
        // Only the server notifies the manager.
        if (!m_9236_().m_5776_()) ThiefSpellManager.onDaggerRemoved(this);
    }

    public boolean isPlantedIn(LivingEntity entity) {
        // Compares identity with the host object.
        return getState() == PLANTED && host == entity;
    }

    /**
     * True only when the ray between the two points hits no colliding block; fluids never block
     * it.
     */
    public static boolean clearLine(Level level, Vec3 from, Vec3 to, Entity source) {
        BlockHitResult result = level.m_45547_(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, source));
        return result.m_6662_() == HitResult.Type.MISS;
    }
}
