/*
 * Copies a ground block, keeps it floating above the caster while the cast runs, then flies it
 * along the aim, optionally homing, and breaks it on contact, on reaching its range or on reaching
 * its age limit. grab and release are the static entry points: grab spawns a held entity and
 * records it in GRABBING, and release takes it back out (or builds a fresh one) and switches it to
 * flight. State, copied block, ground position, cast length and lock target are synched entity
 * data, so the client renderer reads them too. Origin, range, hit flags and flight velocity matter
 * only on the server copy. Shattering applies an optional rubble splash and, when no creature was
 * hit, a partial cooldown before the entity is discarded.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellCastEffectPacket;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.calnotia.aylelrpgspells.spell.builtin.WhipBlockThrowSpellDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.network.PacketDistributor;

/**
 * Thrown-block spell projectile: a block copied from the ground near the
 * caster is held during the cast, then thrown along the aim. It shatters on
 * impact or once its range or lifetime runs out.
 */
public class WhipBlockEntity extends ThrowableProjectile implements SpellProjectileLauncher.Homing {

	/** Holding in front of the owner. */
	public static final byte STATE_GRAB = 0;
	/** Thrown; any block or entity contact shatters it. */
	public static final byte STATE_FLIGHT = 1;
	/** Cast-time fraction for the strike part of the animation. */
	public static final float STRIKE_PART = 0.2F;
	/** Cast-time fraction for the rise out of the ground. */
	public static final float RISE_PART = 0.1F;
	/**
	 * Holds STATE_GRAB or STATE_FLIGHT; any change to it triggers the client-side timing capture
	 * in m_7350_.
	 */
	private static final EntityDataAccessor<Byte> DATA_STATE = SynchedEntityData.m_135353_(WhipBlockEntity.class, EntityDataSerializers.f_135027_);
	private static final EntityDataAccessor<BlockState> DATA_BLOCK = SynchedEntityData.m_135353_(WhipBlockEntity.class, EntityDataSerializers.f_135034_);
	private static final EntityDataAccessor<BlockPos> DATA_GROUND = SynchedEntityData.m_135353_(WhipBlockEntity.class, EntityDataSerializers.f_135038_);
	/**
	 * Cast length in ticks, clamped to at least 1 by grab and release; the registered default is
	 * 20.
	 */
	private static final EntityDataAccessor<Integer> DATA_CAST_TICKS = SynchedEntityData.m_135353_(WhipBlockEntity.class, EntityDataSerializers.f_135028_);
	/** The lock-on target's entity id (-1 for none). */
	private static final EntityDataAccessor<Integer> DATA_LOCKED_ID = SynchedEntityData.m_135353_(WhipBlockEntity.class, EntityDataSerializers.f_135028_);
	/** One held block per player — re-casting replaces any held block. */
	private static final Map<UUID, WhipBlockEntity> GRABBING = new HashMap<>();
	/** Spell level captured at creation — the damage scales off it. */
	private int spellLevel = 1;
	/**
	 * Set only by grab and release, and used to clear this entity's GRABBING entry when it leaves
	 * the world.
	 */
	private UUID holderId;
	/**
	 * Launch point of the flight; paired with rangeSq, and ignored while originSet is false.
	 */
	private double originX, originY, originZ;
	private double rangeSq;
	private boolean originSet;
	/** A creature was struck at least once; a miss starts a partial cooldown. */
	private boolean hitCreature;
	/** The creature aimed at during the grab, re-checked on release. */
	private int grabTargetId = -1;
	/** The creature struck directly by the toss — excluded from the rubble
	 *     splash so it never double-damages. */
	private int directHitId = -1;
	/** The flight velocity, kept every tick and updated by homing. */
	private Vec3 flight;
	/** Client-side: the tick count when the state last changed. */
	private int clientStateTick;
	/**
	 * Null until the first state change is seen, in which case getClientReleaseFrom falls back to
	 * the current position.
	 */
	private Vec3 clientReleaseFrom;

	/** Registered-type constructor. */
	public WhipBlockEntity(EntityType<? extends WhipBlockEntity> type, Level level) {
		super(type, level);
	}

	/** Server-side constructor for a caster-owned block. */
	private WhipBlockEntity(Level level, LivingEntity shooter, int spellLevel) {
		// The shooter becomes the owner; a level of 0 or below is raised to 1 so damage still
		// scales as level 1.
		super(ModEntities.WHIP_BLOCK.get(), shooter, level);
		this.spellLevel = Math.max(1, spellLevel);
	}

	// region Casting-side entry points

	/**
	 * Copies the block in front of (or under) the caster and holds it; the
	 * fallback block is used when none fits.
	 */
	public static void grab(ServerPlayer player, WhipBlockThrowSpellDefinition spell, int spellLevel) {
		// one held block per caster — replaces any stale grab
		WhipBlockEntity previous = GRABBING.remove(player.m_20148_());
		// The old entity is removed from the map before it is discarded, so its own
		// onRemovedFromWorld cleanup finds nothing to remove and cannot touch the new entry.
		if (previous != null) previous.m_146870_();
		Level level = player.m_9236_();
		BlockPos ground = pickGround(player);
		BlockState copied = pickBlock(level, ground, spell);
		WhipBlockEntity block = new WhipBlockEntity(level, player, spellLevel);
		block.holderId = player.m_20148_();
		// Data is set before the entity is added to the level so the first sync already carries
		// the copied block and ground.
		block.f_19804_.m_135381_(DATA_BLOCK, copied);
		block.f_19804_.m_135381_(DATA_GROUND, ground);
		block.f_19804_.m_135381_(DATA_CAST_TICKS, Math.max(1, spell.getCastTimeTicks()));
		Vec3 hold = holdPoint(player);
		block.m_6034_(hold.f_82479_, hold.f_82480_, hold.f_82481_);
		// remember the aimed creature so the release can lock on to it
		LivingEntity aimed = SpellProjectileLauncher.findLockTarget(player, spell.getProjectileRange(spellLevel));
		// grabTargetId stays -1 when nothing is aimed at, which grabTargetStillValid treats as no
		// target.
		if (aimed != null) block.grabTargetId = aimed.m_19879_();
		level.m_7967_(block);
		// Recorded only after spawning; release takes the entry back out.
		GRABBING.put(player.m_20148_(), block);
		if (level instanceof ServerLevel server) {
			server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, copied), ground.m_123341_() + 0.5, ground.m_123342_() + 1.0, ground.m_123343_() + 0.5, 12, 0.3, 0.05, 0.3, 0.1);
			server.m_6263_(null, ground.m_123341_() + 0.5, ground.m_123342_() + 1.0, ground.m_123343_() + 0.5, SoundEvents.f_12087_, SoundSource.PLAYERS, 1.0F, 1.3F);
		}
	}

	/**
	 * Throws the held block along the aim; creates a new one when no grab is
	 * active.
	 */
	public static void release(ServerPlayer player, WhipBlockThrowSpellDefinition spell, int spellLevel) {
		Level level = player.m_9236_();
		WhipBlockEntity block = GRABBING.remove(player.m_20148_());
		// A new entity is needed when no grab was recorded, the held one was already removed (for
		// example by tickGrab when the cast stopped), or it is not in the grab state; it is built
		// like in grab but without particles, sound or a grab target.
		boolean fresh = block == null || block.m_213877_() || block.getState() != STATE_GRAB;
		if (fresh) {
			BlockPos ground = pickGround(player);
			block = new WhipBlockEntity(level, player, spellLevel);
			block.holderId = player.m_20148_();
			block.f_19804_.m_135381_(DATA_BLOCK, pickBlock(level, ground, spell));
			block.f_19804_.m_135381_(DATA_GROUND, ground);
			block.f_19804_.m_135381_(DATA_CAST_TICKS, Math.max(1, spell.getCastTimeTicks()));
		}
		Vec3 hold = holdPoint(player);
		// Switching to flight before shooting lets m_5603_ accept hits from the first flight tick
		// and lets the client record the release point.
		block.f_19804_.m_135381_(DATA_STATE, STATE_FLIGHT);
		// The launch point is the hold point lowered by half the entity's height, so the entity's
		// centre starts at the hold point; shootLockedFrom returns the start used for the range
		// check.
		double range = spell.getProjectileRange(spellLevel);
		// launch from the hold point, locking on where possible
		Vec3 start = SpellProjectileLauncher.shootLockedFrom(player, block,
				hold.m_82492_(0.0, block.m_20206_() / 2.0, 0.0), range, spell.getProjectileSpeed());
		// When shootLockedFrom found no lock, the target aimed at during the grab gets a second
		// chance if it is still valid.
		if (block.lockedTarget() == null) {
			// no lock: fall back to the grab-time target
			LivingEntity aimed = block.grabTargetStillValid(player, range);
			if (aimed != null) {
				block.lockOn(aimed);
				// The direction runs from the block's centre to the target's box centre; a squared
				// length at or below 1.0E-4 (under 0.01 blocks) keeps the existing velocity.
				Vec3 center = block.m_20182_().m_82520_(0.0, block.m_20206_() / 2.0, 0.0);
				Vec3 dir = aimed.m_20191_().m_82399_().m_82546_(center);
				if (dir.m_82556_() > 1.0E-4) {
					block.m_20256_(dir.m_82541_().m_82490_(spell.getProjectileSpeed()));
				}
			}
		}
		// One block of slack is added to the range: a range of 20 gives rangeSq 441, so the check
		// in m_8119_ fires beyond 21 blocks from the start.
		block.setRange(start, range + 1.0);
		// The flight velocity is captured after any retargeting; m_8119_ steers it and re-applies
		// it every tick.
		block.flight = block.m_20184_();
		// A held block is already in the level, so only a freshly built one needs adding.
		if (fresh) level.m_7967_(block);
		// Sends the cast effect to players within 64 blocks of the caster.
		ModNetwork.CHANNEL.send(
				PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(player.m_20185_(), player.m_20188_(), player.m_20189_(), 64.0, level.m_46472_())),
				new SpellCastEffectPacket("whip_block_throw", player.m_20185_(), player.m_20188_(), player.m_20189_()));
	}

	/** The grab-time target if it is still alive, affectable, in range and in
	 *     the caster's line of sight. */
	private LivingEntity grabTargetStillValid(ServerPlayer player, double range) {
		if (grabTargetId < 0) return null;
		Entity found = m_9236_().m_6815_(grabTargetId);
		if (!(found instanceof LivingEntity target) || !target.m_6084_() || target.m_213877_()) return null;
		if (!SpellCastManager.canAffect(player, target)) return null;
		// range check with one block of slack
		Vec3 eye = player.m_146892_();
		Vec3 center = target.m_20191_().m_82399_();
		// With range 10 the target's centre may be up to 11 blocks from the eye, a squared
		// distance of 121.
		if (eye.m_82557_(center) > (range + 1.0) * (range + 1.0)) return null;
		// The ray from eye to target centre tests block collision shapes only, skipping fluids;
		// any block hit counts as blocked.
		boolean blocked = m_9236_().m_45547_(new ClipContext(eye, center, ClipContext.Block.COLLIDER,
				ClipContext.Fluid.NONE, player)).m_6662_() != HitResult.Type.MISS;
		return blocked ? null : target;
	}
	// endregion

	// region Pickers

	/** The block 1.5 blocks in front of the caster below the feet if solid,
	 *     otherwise the block under the caster. */
	private static BlockPos pickGround(ServerPlayer player) {
		Level level = player.m_9236_();
		// Only yaw is used, so forward is horizontal whatever the pitch.
		Vec3 forward = Vec3.m_82498_(0.0f, player.m_146908_());
		// Half a block below the feet selects the block the caster stands on, taken 1.5 blocks
		// ahead.
		BlockPos front = BlockPos.m_274561_(player.m_20185_() + forward.f_82479_ * 1.5,
				player.m_20186_() - 0.5, player.m_20189_() + forward.f_82481_ * 1.5);
		if (isSolid(level, front)) return front;
		// This fallback position is not checked for solidity; pickBlock swaps in the fallback
		// block when it is empty.
		return BlockPos.m_274561_(player.m_20185_(), player.m_20186_() - 0.5, player.m_20189_());
	}

	private static boolean isSolid(Level level, BlockPos pos) {
		// any non-empty collision shape counts as solid
		return !level.m_8055_(pos).m_60812_(level, pos).m_83281_();
	}

	/** A drawable, solid, non-blacklisted block is copied; anything else
	 *     yields the fallback block. */
	private static BlockState pickBlock(Level level, BlockPos ground, WhipBlockThrowSpellDefinition spell) {
		BlockState state = level.m_8055_(ground);
		// Only model-rendered or animated-entity blocks are copied, so the renderer has a shape to
		// draw.
		boolean drawable = state.m_60799_() == RenderShape.MODEL
				|| state.m_60799_() == RenderShape.ENTITYBLOCK_ANIMATED;
		// Any of the three failures (no collision shape, not drawable, blacklisted) gives the
		// spell's fallback block.
		if (!isSolid(level, ground) || !drawable || spell.isBlacklisted(state)) {
			return spell.getFallbackBlock();
		}
		return state;
	}

	/** Shared hold pose: above the holder's head, slightly forward and to the
	 *     right.
	 */
	public static Vec3 holdPoint(Entity holder) {
		// Forward and right come from yaw and yaw plus 90 degrees; the point is 0.55 above the
		// head top, 0.4 forward and 0.25 to the right.
		Vec3 forward = Vec3.m_82498_(0.0f, holder.m_146908_());
		Vec3 right = Vec3.m_82498_(0.0f, holder.m_146908_() + 90.0f);
		return holder.m_20182_().m_82520_(0.0, holder.m_20206_() + 0.55, 0.0)
				.m_82549_(forward.m_82490_(0.4))
				.m_82549_(right.m_82490_(0.25));
	}
	// endregion

	// region Entity state

	private void setRange(Vec3 origin, double range) {
		this.originX = origin.f_82479_;
		this.originY = origin.f_82480_;
		this.originZ = origin.f_82481_;
		this.rangeSq = range * range;
		// A range of zero or below leaves originSet false, which disables the distance check.
		this.originSet = range > 0.0;
	}

	@Override
	protected void m_8097_() {
		// Defaults for entities made through the registered-type constructor: grab state, a
		// default block, the zero position, 20 cast ticks and no lock (-1).
		this.f_19804_.m_135372_(DATA_STATE, STATE_GRAB);
		this.f_19804_.m_135372_(DATA_BLOCK, Blocks.f_50069_.m_49966_());
		this.f_19804_.m_135372_(DATA_GROUND, BlockPos.f_121853_);
		this.f_19804_.m_135372_(DATA_CAST_TICKS, 20);
		this.f_19804_.m_135372_(DATA_LOCKED_ID, -1);
	}

	/** Records the lock-on target. */
	@Override
	public void lockOn(LivingEntity target) {
		// Stored as synched data so the client copy sees the same lock.
		this.f_19804_.m_135381_(DATA_LOCKED_ID, target.m_19879_());
	}

	private LivingEntity lockedTarget() {
		return SpellProjectileLauncher.lockedTarget(this, this.f_19804_.m_135370_(DATA_LOCKED_ID));
	}

	public byte getState() {
		return this.f_19804_.m_135370_(DATA_STATE);
	}

	public BlockState getCopiedBlock() {
		return this.f_19804_.m_135370_(DATA_BLOCK);
	}

	public BlockPos getGroundPos() {
		return this.f_19804_.m_135370_(DATA_GROUND);
	}

	public int getCastTicks() {
		return this.f_19804_.m_135370_(DATA_CAST_TICKS);
	}

	/** Ticks since the last state change, for the client renderer. */
	public float getClientStateAge(float partialTick) {
		// Counts from clientStateTick recorded in m_7350_; partialTick gives a fractional age
		// between ticks.
		return (this.f_19797_ - this.clientStateTick) + partialTick;
	}

	/** The centre position at the last state change, or the current position. */
	public Vec3 getClientReleaseFrom() {
		return this.clientReleaseFrom != null ? this.clientReleaseFrom : m_20182_();
	}

	@Override
	public void m_7350_(EntityDataAccessor<?> key) {
		super.m_7350_(key);
		if (DATA_STATE.equals(key)) {
			// Runs on every DATA_STATE update, recording the tick and the entity's centre
			// (position plus half its height) at the switch.
			this.clientStateTick = this.f_19797_;
			this.clientReleaseFrom = m_20182_().m_82520_(0.0, m_20206_() / 2.0, 0.0);
		}
	}

	@Override
	protected float m_7139_() {
		return 0.0F;
	}

	public boolean m_6090_() {
		return true;
	}

	/**
	 * Only hits while flying, and only entities the caster may affect.
	 */
	@Override
	protected boolean m_5603_(Entity entity) {
		// The state check keeps a held block from striking anything while it floats; canHitLocked
		// narrows hits further when a lock exists.
		return getState() == STATE_FLIGHT && super.m_5603_(entity)
				&& SpellCastManager.canAffect(m_19749_(), entity)
				&& SpellProjectileLauncher.canHitLocked(lockedTarget(), entity);
	}

	@Override
	public void m_8119_() {
		// A held block skips the projectile tick and runs only m_6075_, so velocity and collisions
		// do not move it; the server then snaps it to the hold point.
		if (getState() == STATE_GRAB) {
			m_6075_();
			if (!m_9236_().m_5776_()) tickGrab();
			return;
		}
		// steer toward the locked target
		Vec3 homing = SpellProjectileLauncher.steer(this, lockedTarget(),
				flight != null ? flight : m_20184_());
		if (homing != null) {
			if (flight != null) flight = homing;
			m_20256_(homing);
		}
		super.m_8119_();
		// The client copy stops here; the velocity restore, range and lifetime checks are
		// server-side only.
		if (m_9236_().m_5776_() || m_213877_()) return;
		// The flight velocity is re-applied after the super tick so the speed stays as set at
		// launch or by homing.
		if (flight != null && flight.m_82556_() > 1.0E-6) m_20256_(flight);
		// Running out of range or lifetime shatters without rubble; the lifetime is compared to
		// the entity's own tick count.
		if ((originSet && m_20275_(originX, originY, originZ) > rangeSq)
				|| this.f_19797_ > WhipBlockThrowSpellDefinition.INSTANCE.getProjectileLifetimeTicks()) {
			shatterAndFinish(false);
		}
	}

	/** GRAB: ride the owner's hand; vanish if the cast ended. */
	private void tickGrab() {
		ServerPlayer holder = holderPlayer();
		// The held block ends as soon as the owner is gone, dead, spectating, in another level, or
		// no longer casting.
		if (holder == null || !SpellCastManager.isCasting(holder.m_20148_())) {
			m_146870_();
			return;
		}
		Vec3 hold = holdPoint(holder);
		// The position is lowered by half the height so the centre, not the base, sits at the hold
		// point.
		m_6034_(hold.f_82479_, hold.f_82480_ - m_20206_() / 2.0, hold.f_82481_);
	}

	@Override
	protected void m_6532_(HitResult result) {
		// Hits are ignored while held, even if something reports one.
		if (getState() != STATE_FLIGHT) return;
		// The super call dispatches to m_5790_ or m_8060_ first, so a direct hit sets directHitId
		// and hitCreature before shatterAndFinish runs.
		super.m_6532_(result);
		if (m_9236_().m_5776_()) return;
		shatterAndFinish(true);
	}

	@Override
	protected void m_5790_(EntityHitResult result) {
		if (m_9236_().m_5776_()) return;
		Entity owner = m_19749_();
		Entity hitEntity = result.m_82443_();
		// A hit on a multipart creature's part is redirected to its parent.
		if (hitEntity instanceof PartEntity<?> part) hitEntity = part.getParent();
		// The owner, non-living entities and dead targets are skipped, but the projectile still
		// shatters in m_6532_.
		if (hitEntity == owner || !(hitEntity instanceof LivingEntity target) || !target.m_6084_()) return;
		WhipBlockThrowSpellDefinition spell = WhipBlockThrowSpellDefinition.INSTANCE;
		// leveling damage when available, vanilla damage otherwise
		boolean hit;
		// The leveling path needs a living caster; otherwise vanilla damage uses the owner as
		// attacker, or a generic source when there is no owner.
		if (owner instanceof LivingEntity caster && LevelingBridge.isLoaded()) {
			hit = LevelingBridge.dealSpellDamage(caster, target, this,
					spell.getBaseDamage(spellLevel), spell.getRatioPercent(spellLevel),
					spell.isPhysical(), spell.getElement().getId());
		} else {
			DamageSource source = owner != null
					? m_269291_().m_269390_(this, owner)
					: m_269291_().m_269264_();
			hit = target.m_6469_(source, (float) spell.getStandaloneDamage(spellLevel));
		}
		// A rejected hit leaves hitCreature unchanged, so a miss cooldown may still follow.
		if (!hit) return; // nothing landed
		hitCreature = true;
		directHitId = target.m_19879_();
		int stun = spell.getStunDurationTicks();
		// Stun needs a positive duration, a target that survived the hit and the "stun" milestone
		// at this spell level.
		if (stun > 0 && target.m_6084_() && spell.hasMilestone("stun", spellLevel)) {
			target.m_147207_(new MobEffectInstance(ModMobEffects.STUN.get(), stun, 0, false, true, true),
					owner instanceof LivingEntity living ? living : null);
		}
		// a direct hit counts toward spell progression
		if (owner instanceof ServerPlayer castingPlayer) {
			SpellProgressionManager.onSpellHit(castingPlayer, spell, target);
		}
	}

	@Override
	protected void m_8060_(BlockHitResult result) {
		// nothing extra: the shatter happens in m_6532_
	}

	// endregion

	// region Shatter

	private void shatterAndFinish(boolean impact) {
		// Taken at the entity's centre height so the break effect plays where the block appears.
		BlockPos at = BlockPos.m_274561_(m_20185_(), m_20186_() + m_20206_() / 2.0, m_20189_());
		m_9236_().m_46796_(2001, at, Block.m_49956_(getCopiedBlock())); // block break particles and sound
		if (impact) rubble();
		// Runs after rubble, so a rubble hit also avoids the miss cooldown; a miss percent of 50
		// gives a factor of 0.5.
		if (!hitCreature && m_19749_() instanceof ServerPlayer owner) {
			WhipBlockThrowSpellDefinition spell = WhipBlockThrowSpellDefinition.INSTANCE;
			SpellCastManager.startPartialCooldown(owner, spell, spell.getMissCooldownPercent() / 100.0);
		}
		m_146870_();
	}

	/** Partial splash damage to every creature within the radius (the direct
	 *     hit excepted — that one already took the full impact). */
	private void rubble() {
		WhipBlockThrowSpellDefinition spell = WhipBlockThrowSpellDefinition.INSTANCE;
		if (!spell.hasMilestone("rubble", spellLevel)) return;
		// Rubble needs a server level and a living owner to attribute damage to.
		if (!(m_9236_() instanceof ServerLevel server) || !(m_19749_() instanceof LivingEntity caster)) return;
		// A rubble percent of 30 gives 0.3, scaling base damage, ratio and standalone damage
		// alike; zero or less disables the splash.
		double part = spell.getRubbleDamagePercent() / 100.0;
		if (part <= 0.0) return;
		double radius = spell.getRubbleRadius();
		Vec3 center = m_20182_().m_82520_(0.0, m_20206_() / 2.0, 0.0);
		// The box query is a cube around the centre; the squared-distance check below trims it to
		// a sphere.
		for (LivingEntity target : server.m_45976_(LivingEntity.class,
				new AABB(center, center).m_82400_(radius))) {
			if (target == caster || target.m_19879_() == directHitId) continue;
			if (!target.m_6084_() || target.m_5833_()) continue;
			if (!SpellCastManager.canAffect(caster, target)) continue;
			// Distance is measured to each target's box centre, so large creatures count from
			// their middle.
			if (target.m_20191_().m_82399_().m_82557_(center) > radius * radius) continue;
			{
				boolean hit;
				if (LevelingBridge.isLoaded()) {
					hit = LevelingBridge.dealSpellDamage(caster, target, this,
							spell.getBaseDamage(spellLevel) * part,
							spell.getRatioPercent(spellLevel) * part,
							spell.isPhysical(), spell.getElement().getId());
				} else {
					hit = target.m_6469_(m_269291_().m_269390_(this, caster),
							(float) (spell.getStandaloneDamage(spellLevel) * part));
				}
				// Any landed rubble hit counts as striking a creature.
				if (hit) hitCreature = true;
			}
		}
		// The particle spread grows with the rubble radius.
		server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, getCopiedBlock()),
				center.f_82479_, center.f_82480_, center.f_82481_,
				40, radius * 0.35, 0.3, radius * 0.35, 0.25);
	}

	// endregion

	// region Lifecycle

	/** The owner if it is a live, non-spectating player in this level, else null. */
	private ServerPlayer holderPlayer() {
		Entity owner = m_19749_();
		if (owner instanceof ServerPlayer player && player.m_6084_() && !player.m_213877_()
				&& !player.m_5833_() && player.m_9236_() == m_9236_()) {
			return player;
		}
		return null;
	}

	@Override
	public void onRemovedFromWorld() {
		super.onRemovedFromWorld();
		if (!m_9236_().m_5776_() && holderId != null) {
			// The two-argument remove drops the entry only while it still points at this entity,
			// so a newer grab that replaced it survives.
			GRABBING.remove(holderId, this);
		}
	}
	// endregion
}
