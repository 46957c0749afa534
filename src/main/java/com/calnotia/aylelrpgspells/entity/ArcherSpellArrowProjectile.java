/*
 * Spell arrow that, on the server, raycasts its motion segment against blocks each tick, sweeps
 * living targets up to the block hit, and damages them in distance order. It removes itself on a
 * block, when pierce runs out, past its lifetime or range, or when it has no spell or player
 * owner. Settings are chained after construction through fluent setters; only the visual scale is
 * synced, so the client just draws a dust trail. Both sides move the arrow by its motion. Nothing
 * extra is saved, so a reloaded arrow has no spell and is removed on its first server tick.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellImpactPacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Vector3f;

/**
 * A visible arrow-like projectile used by the spell engine. Moves by its motion
 * each tick, collides with world blocks via raycast, and applies damage +
 * on-hit effects to entities along its path.
 *
 * With the leveling mod loaded, damage goes through its {@code dealSpellDamage}
 * with base and ratio scaled by the damage factor; otherwise the spell's
 * standalone damage, scaled the same way, is dealt as vanilla damage.
 *
 * Pierce: counts down per-entity hits within one shot. A {@link ShotGroup}
 * shared across several arrows can limit xp to once per shot rather than once
 * per hit.
 */
public class ArcherSpellArrowProjectile extends Projectile {

    /**
     * Synced float that sets both the rendered size and the hit reach; it defaults to 1 in
     * m_8097_.
     */
    private static final EntityDataAccessor<Float> DATA_SCALE =
            SynchedEntityData.m_135353_(ArcherSpellArrowProjectile.class, EntityDataSerializers.f_135029_);

    /** Shared across every arrow of one shot: tracks hit targets and, if
     *  enabled, lets xp land only once per shot. */
    public static final class ShotGroup {
        /**
         * Ids of parent entities already claimed by any arrow in the shot; the arrow reads and
         * adds to this set directly.
         */
        final Set<Integer> hit = new HashSet<>();
        private final boolean xpOncePerShot;
        private boolean xpClaimed;
        public ShotGroup(boolean xpOncePerShot) { this.xpOncePerShot = xpOncePerShot; }
        /**
         * Without once-per-shot xp this returns true every time; with it, only the first call
         * returns true.
         */
        boolean claimXp() {
            if (!xpOncePerShot) return true;
            if (xpClaimed) return false;
            xpClaimed = true;
            return true;
        }
    }

    private ISpellDefinition spell;
    private int spellLevel = 1;

    /**
     * By default each arrow has its own group, so it tracks only its own hits and grants xp on
     * every hit.
     */
    private ShotGroup group = new ShotGroup(false);

    // damage
    private double damageFactor = 1.0;

    // multi-target piercing
    private int pierceLeft = 0;
    /**
     * With the default falloff of 0 and floor of 1, every target takes full damage.
     */
    private double falloffPerTarget = 0;
    private double minFactor = 1.0;

    // impact effects
    private int slowPercent = 0;
    private int slowTicks = 0;
    private int rootTicks = 0;
    private int extraEyeStacks = 0;

    // range limit
    private Vec3 origin;
    /**
     * Only used when origin is set by range(); otherwise just the lifetime limits the flight.
     */
    private double rangeSq;
    private int lifetimeTicks = 60;
    /**
     * Counts targets claimed so far, including ones the damage call rejected; it drives the
     * falloff.
     */
    private int targetsHit = 0;

    public ArcherSpellArrowProjectile(EntityType<? extends ArcherSpellArrowProjectile> type, Level level) {
        super(type, level);
    }

    public ArcherSpellArrowProjectile(Level level, ServerPlayer shooter, ISpellDefinition spell,
                                       int spellLevel, ShotGroup group) {
        this(ModEntities.ARCHER_SPELL_ARROW.get(), level);
        this.m_5602_(shooter);
        this.spell = spell;
        // Spell levels below 1 are raised to 1.
        this.spellLevel = Math.max(1, spellLevel);
        if (group != null) this.group = group;
    }

    public ArcherSpellArrowProjectile range(Vec3 origin, double range, float speedBlocksPerTick) {
        this.origin = origin;
        this.rangeSq = range * range;
        // Range 30 at 1.5 blocks per tick gives ceil(20) + 5 = 25 ticks. Speed is floored at 0.1,
        // so a zero speed allows range × 10 + 5 ticks.
        this.lifetimeTicks = (int) Math.ceil(range / Math.max(0.1f, speedBlocksPerTick)) + 5;
        return this;
    }

    public ArcherSpellArrowProjectile damageFactor(double factor) {
        this.damageFactor = factor;
        return this;
    }

    /** @param pierce extra entities passed through (0 = none, {@code Integer.MAX_VALUE} = unlimited).
     *  @param falloff per-target damage decay (e.g. 0.12 = 12 % per target).
     *  @param minFactor floor for the falloff scale. */
    public ArcherSpellArrowProjectile pierce(int pierce, double falloff, double minFactor) {
        // A negative pierce or falloff becomes 0, and the floor is clamped to 0–1.
        this.pierceLeft = Math.max(0, pierce);
        this.falloffPerTarget = Math.max(0, falloff);
        this.minFactor = Math.max(0, Math.min(1.0, minFactor));
        return this;
    }

    public ArcherSpellArrowProjectile slow(int percent, int ticks) {
        this.slowPercent = percent;
        this.slowTicks = ticks;
        return this;
    }

    public ArcherSpellArrowProjectile root(int ticks) {
        this.rootTicks = ticks;
        return this;
    }

    public ArcherSpellArrowProjectile hunterEyeStacks(int stacks) {
        this.extraEyeStacks = stacks;
        return this;
    }

    public ArcherSpellArrowProjectile visualScale(float scale) {
        this.f_19804_.m_135381_(DATA_SCALE, scale);
        return this;
    }

    public float getVisualScale() {
        return this.f_19804_.m_135370_(DATA_SCALE);
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_SCALE, 1.0f);
    }

    /**
     * Only living targets not yet hit by this shot, and only those the owner
     * may affect.
     */
    @Override
    protected boolean m_5603_(Entity target) {
        // Parts of multi-part entities are judged by their parent, which is also the id stored in
        // the shot's hit set.
        if (!super.m_5603_(target)) return false;
        // Multi-part entities are judged by their parent.
        Entity realTarget = target instanceof PartEntity<?> pe ? pe.getParent() : target;
        if (!(realTarget instanceof LivingEntity)) return false;
        // A target already hit by any arrow in the same shot is ignored, so one shot damages each
        // mob at most once.
        if (group.hit.contains(realTarget.m_19879_())) return false;
        return SpellCastManager.canAffect(this.m_19749_(), realTarget);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Vec3 pos = this.m_20182_();
        Vec3 motion = this.m_20184_();
        Vec3 next = pos.m_82549_(motion);
        boolean clientView = this.m_9236_().m_5776_();

        // Server: collision, hits and lifetime. Without a spell or a player
        // owner the arrow is removed.
        if (!clientView) {
            if (this.spell == null || !(this.m_19749_() instanceof ServerPlayer)) {
                this.m_146870_();
                return;
            }

            BlockHitResult blockHit = m_9236_().m_45547_(new ClipContext(pos, next,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // The entity sweep ends where the block hit lands, so mobs behind a wall are not hit.
            Vec3 stopAt = blockHit.m_6662_() != HitResult.Type.MISS ? blockHit.m_82450_() : next;

            sweepEntities(pos, stopAt);
            // Entities are resolved before the block, so a mob in front of a wall still takes the
            // hit; if that used up the pierce, the arrow is already removed.
            if (this.m_213877_()) return;

            if (blockHit.m_6662_() != HitResult.Type.MISS) {
                m_9236_().m_6263_(null, stopAt.f_82479_, stopAt.f_82480_, stopAt.f_82481_,
                        SoundEvents.f_11685_, SoundSource.PLAYERS, 0.6F, 1.2F);
                m_146870_();
                return;
            }

            // Past the lifetime, or when the next position is farther from the origin than the
            // range (compared squared), the arrow is removed.
            if (f_19797_ > lifetimeTicks || (origin != null && next.m_82557_(origin) > rangeSq)) {
                m_146870_();
                return;
            }
        } else {
            // Client: particle trail only.
            spawnTrail(pos, motion);
        }

        // Both sides advance the arrow by its motion and face along it.
        this.m_6034_(next.f_82479_, next.f_82480_, next.f_82481_);
        faceMotion(motion);
    }

    /** Test all entities along the segment in order, stopping at first block. */
    private void sweepEntities(Vec3 from, Vec3 to) {
        // Hit reach grows with the visual scale so bigger arrows hit wider.
        double reach = 0.2 + 0.15 * getVisualScale();
        // This broad box covers the whole path with an extra 0.3 margin; the exact test below uses
        // the reach alone.
        AABB sweep = this.m_20191_().m_82369_(to.m_82546_(from)).m_82400_(reach + 0.3);
        List<Entity> hits = m_9236_().m_6249_(this, sweep, this::m_5603_);
        if (hits.isEmpty()) return;

        // Resolve in approach order so a closer mob always takes the hit
        // before a farther one, even when the AABB sweep found both.
        hits.sort((a, b) -> Double.compare(a.m_20238_(from), b.m_20238_(from)));

        for (Entity candidate : hits) {
            AABB inflated = candidate.m_20191_().m_82400_(reach);
            // A target counts if the start point is already inside its inflated box or the segment
            // crosses it.
            if (inflated.m_82390_(from) || inflated.m_82371_(from, to).isPresent()) {
                onHitTarget(candidate);
                // Once pierce runs out the arrow is removed, and farther candidates are skipped.
                if (this.m_213877_()) return;
            }
        }
    }

    private void onHitTarget(Entity rawTarget) {
        // Unwrap multi-part entities to the parent — its id is what
        // {@link ShotGroup#hit} keys on.
        Entity target = rawTarget instanceof PartEntity<?> pe ? pe.getParent() : rawTarget;
        if (!(target instanceof LivingEntity living)) return;
        if (!(this.m_19749_() instanceof ServerPlayer shooter)) return;
        // add returns false if the id is already present; a new target is claimed here even if the
        // damage below fails.
        if (!group.hit.add(living.m_19879_())) return;

        // With falloff 0.12 and floor 0.5, successive targets take 1.0, 0.88, 0.76, 0.64, 0.52,
        // then 0.5 (1 − 0.6 = 0.4 is raised to the floor).
        double k = Math.max(minFactor, 1.0 - falloffPerTarget * targetsHit);
        double fullFactor = damageFactor * k;
        targetsHit++;

        final boolean damaged;
        // The leveling mod gets base and ratio already scaled by the full factor.
        if (LevelingBridge.isLoaded()) {
            double base = spell.getBaseDamage(spellLevel) * fullFactor;
            double ratio = spell.getRatioPercent(spellLevel) * fullFactor;
            damaged = LevelingBridge.dealSpellDamage(shooter, living, this, base, ratio, spell);
        } else {
            // Without that mod, the standalone damage is scaled by the same factor and dealt as
            // vanilla damage.
            float vanilla = (float) (spell.getStandaloneDamage(spellLevel) * fullFactor);
            damaged = living.m_6469_(this.m_269291_().m_269390_(this, shooter), vanilla);
        }
        if (damaged) {
            // Hit sound plus an impact packet to nearby clients.
            double burstY = living.m_20186_() + living.m_20206_() * 0.6;
            m_9236_().m_6263_(null, living.m_20185_(), burstY, living.m_20189_(),
                    SoundEvents.f_11685_, SoundSource.PLAYERS, 0.85f, 1.0f);
            PacketDistributor.TargetPoint pt =
                    new PacketDistributor.TargetPoint(
                            living.m_20185_(), burstY, living.m_20189_(), 64,
                            m_9236_().m_46472_());
            // The impact packet goes to clients within 64 blocks of the burst point.
            ModNetwork.CHANNEL.send(
                    PacketDistributor.NEAR.with(() -> pt),
                    new SpellImpactPacket(
                            spell.getId(), living.m_20185_(), burstY, living.m_20189_()));

            // Progression xp, gated by the ShotGroup.
            if (group.claimXp()) {
                SpellProgressionManager.onSpellHit(shooter, spell, living);
            }

            // Slow, root and eye stacks apply only when the damage went through.
            applyEffects(shooter, living);
        }

        // Pierce 0 removes the arrow after this target, pierce 2 lets it hit three, and
        // Integer.MAX_VALUE is never counted down. A failed damage still uses up pierce.
        if (pierceLeft <= 0) this.m_146870_();
        else if (pierceLeft != Integer.MAX_VALUE) pierceLeft--;
    }

    private void applyEffects(ServerPlayer shooter, LivingEntity target) {
        if (extraEyeStacks > 0) {
            // Eye stacks are granted before the alive and boss check, so they still apply on a
            // kill or against a boss.
            LevelingBridge.grantHunterEyeStacks(shooter, extraEyeStacks);
        }
        if (!target.m_6084_() || LevelingBridge.isBoss(target)) return;

        if (slowTicks > 0 && slowPercent > 0) {
            // slowPercent drives the amplifier, capped at 99.
            int amp = Math.max(0, Math.min(99, slowPercent) - 1);
            target.m_147207_(new MobEffectInstance(ModMobEffects.PINNED.get(), slowTicks, amp, false, false, true), shooter);
        }
        if (rootTicks > 0) {
            target.m_147207_(new MobEffectInstance(ModMobEffects.IMPRISONED.get(), rootTicks, 0, false, true, true), shooter);
        }
    }

    private void faceMotion(Vec3 motion) {
        double horiz = motion.m_165924_();
        // Near-zero motion keeps the last facing rather than computing an angle from a zero
        // vector.
        if (motion.m_82556_() < 1.0E-6) return;
        this.m_146922_((float) (Mth.m_14136_(motion.f_82479_, motion.f_82481_) * (180.0F / (float) Math.PI)));
        this.m_146926_((float) (Mth.m_14136_(motion.f_82480_, horiz) * (180.0F / (float) Math.PI)));
        // The renderer interpolates from these two fields to the current yaw and pitch, so setting
        // them equal removes any in-between rotation on this tick.
        this.f_19859_ = this.m_146908_();
        this.f_19860_ = this.m_146909_();
    }

    /** Trail dust colours: pale air, with every third mote amber. */
    private static final DustParticleOptions TRAIL_AIR =
            new DustParticleOptions(new Vector3f(0.90f, 0.92f, 0.95f), 0.55f);
    private static final DustParticleOptions TRAIL_AMBER =
            new DustParticleOptions(new Vector3f(0.80f, 0.46f, 0.18f), 0.50f);

    private void spawnTrail(Vec3 pos, Vec3 motion) {
        float scale = getVisualScale();
        // Scale 1 spawns 4 motes per tick, with index 2 in amber; the spread also grows with
        // scale.
        int count = 2 + Math.round(scale * 2);
        double spread = 0.08 * scale;
        Vec3 center = pos.m_82520_(0, this.m_20206_() / 2.0, 0);
        for (int i = 0; i < count; i++) {
            // Random point along the last tick's path behind the arrow.
            Vec3 p = center.m_82546_(motion.m_82490_(this.f_19796_.m_188500_()));
            DustParticleOptions type = i % 3 == 2 ? TRAIL_AMBER : TRAIL_AIR;
            m_9236_().m_7106_(type,
                    p.f_82479_ + (this.f_19796_.m_188500_() - 0.5) * spread,
                    p.f_82480_ + (this.f_19796_.m_188500_() - 0.5) * spread,
                    p.f_82481_ + (this.f_19796_.m_188500_() - 0.5) * spread,
                    0, 0, 0);
        }
    }

    /**
     * No extra fields are read or written, so spell, group and effects do not survive a reload.
     */
    @Override
    protected void m_7378_(CompoundTag tag) {}

    @Override
    protected void m_7380_(CompoundTag tag) {}
}
