/*
 * Runs one Soul Rip grab on the server and keeps a soul pool for each caster. start spawns the
 * entity at the target's center and writes the caster id, target id and flight length into synced
 * data. Each server tick then checks the leash, lands strikes on a fixed schedule and moves the
 * entity along the line from the target to the hand, until finish or escape changes the synced
 * state. The entity then lingers for END_TICKS so the client can play the end visuals, and removes
 * itself. finish feeds gainSouls, which writes the static SOULS map, pushes every change to the
 * player's HUD through syncSouls and turns a full pool into a Chained Soul summon. On the client,
 * ticks are handed to SoulRipRenderer and the caster and target are found by their synced ids.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SyncSpellSlotCounterPacket;
import com.calnotia.aylelrpgspells.spell.builtin.SoulRipSpellDefinition;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.PacketDistributor;

/**
 * Soul Rip grab: a soul torn out of the target travels from it to the caster's hand, striking the
 * target several times along the way.
 *
 * <ul>
 *   <li>the strikes are spread evenly over the flight time;</li>
 *   <li>if the target dies or all strikes land, the soul is absorbed into the caster;</li>
 *   <li>if the target leaves the leash range or line of sight, the soul escapes.</li>
 * </ul>
 *
 * Absorbed souls stack in a short-lived server-side pool per caster, and a full pool turns into a
 * Chained Soul minion.
 */
public class SoulRipEntity extends Entity {

	/**
	 * State codes stored in DATA_STATE. Only the travel state runs gameplay: strikes, leash checks
	 * and movement. The other two states only count down to despawn while the client fades the
	 * copy out.
	 */
	public static final byte STATE_TRAVEL = 0;
	public static final byte STATE_ABSORBED = 1;
	public static final byte STATE_ESCAPED = 2;

	// Server -> client synced data
	private static final EntityDataAccessor<Integer> DATA_CASTER = SynchedEntityData.m_135353_(SoulRipEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Target entity id, or -1 until start sets it; the client looks the entity up by this id.
	 */
	private static final EntityDataAccessor<Integer> DATA_TARGET = SynchedEntityData.m_135353_(SoulRipEntity.class, EntityDataSerializers.f_135028_);
	/**
	 * Flight length in ticks, copied from the spell so the client paces its drawn path by the same
	 * duration the server uses for strikes.
	 */
	private static final EntityDataAccessor<Integer> DATA_TRAVEL = SynchedEntityData.m_135353_(SoulRipEntity.class, EntityDataSerializers.f_135028_);
	private static final EntityDataAccessor<Byte> DATA_STATE = SynchedEntityData.m_135353_(SoulRipEntity.class, EntityDataSerializers.f_135027_);
	/**
	 * Entity tick at which the state last changed; the server's despawn countdown and the client's
	 * fade both measure from it.
	 */
	private static final EntityDataAccessor<Integer> DATA_STATE_TICK = SynchedEntityData.m_135353_(SoulRipEntity.class, EntityDataSerializers.f_135028_);

	/** How long the absorb / escape visuals play before the entity despawns. */
	public static final int END_TICKS = 8;

	/** playerUUID -> { souls, expiresAtGameTime (0 = no expiry) }. */
	private static final Map<UUID, long[]> SOULS = new HashMap<>();

	/**
	 * Server-side references that only start assigns. Saving and loading keep nothing, so any
	 * other instance has them null and removes itself on its first server tick.
	 */
	private LivingEntity caster;
	private LivingEntity target;
	private int spellLevel = 1;
	/**
	 * Strikes delivered so far, counted whether or not the damage landed; compared with
	 * spell.getHits() to schedule and end the flight.
	 */
	private int hitsDone;

	/**
	 * Client-only cache. The target stays cached once resolved, and clientTargetLastCenter keeps
	 * the last seen body center so the visuals keep an anchor after the target is gone.
	 */
	private LivingEntity clientTarget;
	private Vec3 clientTargetLastCenter;

	public SoulRipEntity(EntityType<? extends SoulRipEntity> type, Level level) {
		super(type, level);
		this.f_19794_ = true;
	}

	/** Spawn a grab against {@code target}. Server-side only. */
	public static void start(LivingEntity caster, LivingEntity target, int spellLevel) {
		// Calling this on a client level does nothing, so a grab is only ever created where
		// gameplay runs.
		if (caster.m_9236_().m_5776_()) return;
		SoulRipEntity soul = new SoulRipEntity(ModEntities.SOUL_RIP.get(), caster.m_9236_());
		soul.caster = caster;
		soul.target = target;
		// The level is floored at 1, so the range, damage and milestone lookups never receive zero
		// or a negative level.
		soul.spellLevel = Math.max(1, spellLevel);
		soul.f_19804_.m_135381_(DATA_CASTER, caster.m_19879_());
		soul.f_19804_.m_135381_(DATA_TARGET, target.m_19879_());
		soul.f_19804_.m_135381_(DATA_TRAVEL, SoulRipSpellDefinition.INSTANCE.getTravelTicks());
		Vec3 center = target.m_20191_().m_82399_();
		// Starts at the target's center, which is where progress 0 places it in the first tick.
		soul.m_6034_(center.f_82479_, center.f_82480_, center.f_82481_);
		caster.m_9236_().m_7967_(soul);
		caster.m_9236_().m_6263_(null, target.m_20185_(), target.m_20186_(), target.m_20189_(),
				SoundEvents.f_12404_, SoundSource.PLAYERS, 1.2F, 0.6F);
	}

	@Override
	protected void m_8097_() {
		// The default ids of -1 resolve to no entity on the client until the values from start
		// arrive, so the renderer draws nothing until then.
		f_19804_.m_135372_(DATA_CASTER, -1);
		f_19804_.m_135372_(DATA_TARGET, -1);
		f_19804_.m_135372_(DATA_TRAVEL, 40);
		f_19804_.m_135372_(DATA_STATE, STATE_TRAVEL);
		f_19804_.m_135372_(DATA_STATE_TICK, 0);
	}

	public int getCasterId() { return f_19804_.m_135370_(DATA_CASTER); }
	public int getTargetId() { return f_19804_.m_135370_(DATA_TARGET); }
	/**
	 * Clamped to at least 1 because tick code and rendering divide by it for strike timing and
	 * progress.
	 */
	public int getTravelTicks() { return Math.max(1, f_19804_.m_135370_(DATA_TRAVEL)); }
	public byte getState() { return f_19804_.m_135370_(DATA_STATE); }
	public int getStateTick() { return f_19804_.m_135370_(DATA_STATE_TICK); }

	@Override
	public void m_8119_() {
		super.m_8119_();
		// The client only forwards to the renderer's smoke puffs; everything below runs on the
		// server.
		if (m_9236_().m_5776_()) {
			DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> SoulRipRenderer.clientTick(this));
			return;
		}
		if (getState() != STATE_TRAVEL) {
			// Absorb / escape visuals finished -> despawn.
			if (f_19797_ - getStateTick() > END_TICKS) m_146870_();
			return;
		}

		SoulRipSpellDefinition spell = SoulRipSpellDefinition.INSTANCE;

		// Caster or target lost, or the caster is in another level: drop the grab.
		if (caster == null || target == null || !caster.m_6084_() || caster.m_213877_() || caster.m_9236_() != m_9236_()) {
			m_146870_();
			return;
		}
		// Death is checked before the leash, so a target killed by any source during the flight
		// still counts as absorbed with harvest eligibility.
		if (!target.m_6084_()) {
			// The target died while the soul was flying.
			finish(true);
			return;
		}
		if (target.m_213877_() || target.m_9236_() != m_9236_()) {
			escape();
			return;
		}
		// Leash and sight are checked only every fifth tick. The squared distance is compared with
		// the squared sum of range and margin.
		if (f_19797_ % 5 == 0) {
			double leash = spell.getProjectileRange(spellLevel) + spell.getLeashMargin();
			if (caster.m_20280_(target) > leash * leash || !caster.m_142582_(target)) {
				escape();
				return;
			}
		}

		// Strikes are spread evenly over the flight time; a late tick still lands every pending
		// strike at once.
		int hits = spell.getHits();
		int travel = getTravelTicks();
		// Strike k (counting from 1) is due at round(k * travel / hits). Example: travel 40, hits
		// 3 gives ticks 13, 27 and 40. The loop catches up if ticks were skipped, and the last
		// strike always lands at tick travel.
		while (hitsDone < hits && f_19797_ >= Math.round(((double) (hitsDone + 1) * travel) / hits)) {
			strike(spell, hits);
			// Stops as soon as a strike kills, so no further damage is aimed at a dead target and
			// the kill path grants souls.
			if (!target.m_6084_()) {
				finish(true);
				return;
			}
		}

		// A surviving target still gives finish(false), which grants a single soul and never a
		// harvest.
		if (hitsDone >= hits) {
			// Every strike landed but the target survived: the soul is still absorbed.
			finish(false);
			return;
		}

		// Fly from the target's center toward the caster's hand.
		Vec3 from = target.m_20191_().m_82399_();
		Vec3 to = handPosition(caster, 1.0F);
		// The server moves linearly, while the renderer applies its own easing, so the drawn copy
		// and the entity position differ mid-flight.
		float progress = Mth.m_14036_((float) f_19797_ / travel, 0.0F, 1.0F);
		Vec3 at = from.m_165921_(to, progress);
		m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
	}

	/** Deliver one of the strikes. */
	private void strike(SoulRipSpellDefinition spell, int hits) {
		// Counted before damage, so a strike the target ignores still uses up its place in the
		// schedule.
		hitsDone++;
		// The sum read here is compared with the same sum after the strike, so leech heals only
		// what actually came off the target.
		float hpBefore = target.m_21223_() + target.m_6103_();
		boolean hit;
		// The damage values are split evenly over the strikes. Without the bridge each strike
		// deals the standalone damage divided by hits, but never less than 0.5.
		if (LevelingBridge.isLoaded()) {
			hit = LevelingBridge.dealSpellDamage(caster, target, this,
					spell.getBaseDamage(spellLevel) / hits,
					spell.getRatioPercent(spellLevel) / hits,
					spell.isPhysical(), spell.getElement().getId());
		} else {
			DamageSource source = m_269291_().m_269104_(this, caster);
			hit = target.m_6469_(source, (float) Math.max(0.5, spell.getStandaloneDamage(spellLevel) / hits));
		}
		// A failed hit skips progression, leech and particles.
		if (!hit) return;

		if (caster instanceof ServerPlayer player) {
			SpellProgressionManager.onSpellHit(player, spell, target);
		}
		// Soul leech: the strikes heal the caster for part of what they actually took off the target.
		if (spell.hasMilestone("soul_leech", spellLevel) && caster.m_6084_()) {
			// A dead target counts as 0, so a killing blow leeches the whole amount removed.
			// Example: 10 removed at 20 percent heals 2.
			float hpAfter = target.m_6084_() ? target.m_21223_() + target.m_6103_() : 0.0F;
			float dealt = Math.max(0.0F, hpBefore - hpAfter);
			if (dealt > 0.0F) caster.m_5634_((float) (dealt * spell.getLifestealPercent() / 100.0));
		}
		if (m_9236_() instanceof ServerLevel server) {
			Vec3 c = target.m_20191_().m_82399_();
			server.m_8767_(ParticleTypes.f_123746_, c.f_82479_, c.f_82480_, c.f_82481_, 4, 0.25, 0.3, 0.25, 0.02);
		}
	}

	/** Stop flying and absorb the soul into the caster's hand, granting souls. */
	private void finish(boolean absorbed) {
		// The state is set first, so any later tick only runs the despawn countdown.
		setState(STATE_ABSORBED);
		Vec3 hand = handPosition(caster, 1.0F);
		m_6034_(hand.f_82479_, hand.f_82480_, hand.f_82481_);
		m_9236_().m_6263_(null, hand.f_82479_, hand.f_82480_, hand.f_82481_, SoundEvents.f_12404_, SoundSource.PLAYERS,
				1.0F, 1.4F);
		// Only player casters collect souls; other casters just get the absorb sound.
		if (caster instanceof ServerPlayer player) {
			SoulRipSpellDefinition spell = SoulRipSpellDefinition.INSTANCE;
			// A harvest needs a kill, the milestone at this level and a target that isn't a boss;
			// any other finish grants one soul.
			boolean harvest = absorbed && spell.hasMilestone("soul_harvest", spellLevel)
					&& !LevelingBridge.isBoss(target);
			int gained = harvest ? spell.getHarvestSouls() : 1;
			gainSouls(player, gained, spellLevel);
			if (harvest) {
				// Soul harvest: a kill restarts the cooldown with no remaining fraction.
				SpellCastManager.startPartialCooldown(player, spell, 0.0);
				m_9236_().m_6263_(null, hand.f_82479_, hand.f_82480_, hand.f_82481_, SoundEvents.f_215750_,
						SoundSource.PLAYERS, 0.4F, 1.8F);
			}
		}
	}

	/** Stop flying and play the escape: the soul recedes back toward the target and fades. */
	private void escape() {
		// The entity stays where it stopped and no souls are granted; the renderer slides the copy
		// back toward the target.
		setState(STATE_ESCAPED);
		m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12404_, SoundSource.PLAYERS,
				0.8F, 0.4F);
	}

	private void setState(byte state) {
		f_19804_.m_135381_(DATA_STATE, state);
		f_19804_.m_135381_(DATA_STATE_TICK, f_19797_);
	}

	// ------------------------------- Souls --------------------------------

	/** Current (non-expired) souls for the player. Expired/cleared pools read as 0. */
	public static int getSouls(ServerPlayer player) {
		long[] entry = SOULS.get(player.m_20148_());
		if (entry == null) return 0;
		// Expiry is checked lazily on read. An expiry of 0 never expires, and an expired entry is
		// deleted so later reads skip it.
		if (entry[1] > 0 && player.m_9236_().m_46467_() > entry[1]) {
			SOULS.remove(player.m_20148_());
			return 0;
		}
		return (int) entry[0];
	}

	/**
	 * Add souls to the player's pool (capped at {@link SoulRipSpellDefinition#getMaxSouls()}, extra
	 * beyond the cap are dropped - use {@link #gainSouls} for grants that would overflow).
	 */
	public static void addSouls(ServerPlayer player, int count) {
		SoulRipSpellDefinition spell = SoulRipSpellDefinition.INSTANCE;
		// A negative count adds nothing. Every call stores a fresh expiry of now plus lifetime,
		// even when no souls were added.
		int souls = Math.min(spell.getMaxSouls(), getSouls(player) + Math.max(0, count));
		int lifetime = spell.getSoulsLifetimeTicks();
		long expires = lifetime > 0 ? player.m_9236_().m_46467_() + lifetime : 0L;
		SOULS.put(player.m_20148_(), new long[]{souls, expires});
		syncSouls(player, souls, lifetime);
	}

	/**
	 * Grant souls from a Soul Rip resolution. Once the pool would reach the cap, only the souls
	 * beyond the cap are kept (at most cap - 1) and a Chained Soul minion is summoned or refreshed.
	 */
	private static void gainSouls(ServerPlayer player, int count, int spellLevel) {
		SoulRipSpellDefinition spell = SoulRipSpellDefinition.INSTANCE;
		int max = spell.getMaxSouls();
		// Example with a cap of 5: holding 3 and gaining 4 gives a total of 7, so min(4, 2) = 2
		// souls are kept and the minion is summoned. Reaching exactly 5 keeps 0 and clears the
		// pool.
		int total = getSouls(player) + Math.max(0, count);
		if (total < max) {
			addSouls(player, count);
			return;
		}
		// Overflow: the stored remainder is capped at max-1 so the pool drops back under the cap.
		int left = Math.min(max - 1, total - max);
		if (left > 0) {
			int lifetime = spell.getSoulsLifetimeTicks();
			// The kept remainder starts a fresh lifetime, the same way addSouls does.
			SOULS.put(player.m_20148_(), new long[]{left, lifetime > 0 ? player.m_9236_().m_46467_() + lifetime : 0L});
			syncSouls(player, left, lifetime);
		} else {
			SOULS.remove(player.m_20148_());
			syncSouls(player, 0, 0);
		}
		ChainedSoulEntity.summonOrRefresh(player, spellLevel);
	}

	/** Consume exactly {@code count} souls at once; false if the pool holds fewer. */
	public static boolean consumeSouls(ServerPlayer player, int count) {
		// getSouls also drops an expired pool, so an expired pool reads as 0 and fails any
		// positive count.
		int souls = getSouls(player);
		if (souls < count) return false;
		long[] entry = SOULS.get(player.m_20148_());
		int left = souls - count;
		// A partial spend edits the stored array in place and leaves its expiry unchanged.
		if (left <= 0) SOULS.remove(player.m_20148_());
		else entry[0] = left;
		// The HUD gets the ticks left on the old expiry, or 0 when the pool never expires.
		long remaining = entry != null && entry[1] > 0 ? entry[1] - player.m_9236_().m_46467_() : 0L;
		syncSouls(player, left, (int) Math.max(0L, remaining));
		return true;
	}

	/** Drop any soul pool for this player. */
	public static void forgetSouls(UUID playerId) {
		// No sync packet is sent, so any client counter is left as it was.
		SOULS.remove(playerId);
	}

	/** Keep the client HUD counter in sync with the pool ({@code soul_rip} slot counter). */
	private static void syncSouls(ServerPlayer player, int souls, int lifetimeTicks) {
		// Sent only to that player's connection.
		ModNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
				new SyncSpellSlotCounterPacket("soul_rip", souls, lifetimeTicks));
	}

	// ---------------------------- Positioning -----------------------------

	/**
	 * Where the hand is held: 0.85 forward along the look, 0.32 to the right of the body yaw and
	 * 0.32 below the eye.
	 */
	public static Vec3 handPosition(LivingEntity caster, float partialTick) {
		Vec3 eye = caster.m_20299_(partialTick);
		Vec3 look = caster.m_20252_(partialTick);
		// Body yaw is interpolated between its previous and current values and converted to
		// radians. At yaw 0 the right vector is (-1, 0, 0).
		float yaw = Mth.m_14179_(partialTick, caster.f_20884_, caster.f_20883_) * 0.017453292F;
		Vec3 right = new Vec3(-Mth.m_14089_(yaw), 0.0D, -Mth.m_14031_(yaw));
		return eye.m_82549_(look.m_82490_(0.85D)).m_82549_(right.m_82490_(0.32D)).m_82520_(0.0D, -0.32D, 0.0D);
	}

	// ------------------------------ Client --------------------------------

	public LivingEntity getClientTarget() {
		if (clientTarget == null) {
			// Resolved from the synced id and cached only on success, so lookups repeat every call
			// until the target is found.
			Entity entity = m_9236_().m_6815_(getTargetId());
			if (entity instanceof LivingEntity living) clientTarget = living;
		}
		return clientTarget;
	}

	public LivingEntity getClientCaster() {
		// Not cached; resolved on every call and null when the id names no living entity.
		Entity entity = m_9236_().m_6815_(getCasterId());
		return entity instanceof LivingEntity living ? living : null;
	}

	/** Target body center, frozen at the last seen spot once it despawns. */
	public Vec3 getClientTargetCenter(float partialTick) {
		LivingEntity living = getClientTarget();
		if (living != null && !living.m_213877_()) {
			// Interpolated feet position raised by half the body height.
			clientTargetLastCenter = living.m_20318_(partialTick).m_82520_(0.0D, living.m_20206_() * 0.5D, 0.0D);
		}
		// Before the target has ever been seen, the entity's own position serves as the anchor.
		return clientTargetLastCenter != null ? clientTargetLastCenter : m_20182_();
	}

	// ----------------------------- Misc ----------------------------------

	@Override
	public boolean m_6087_() {
		return false;
	}

	@Override
	public boolean m_6094_() {
		return false;
	}

	@Override
	public boolean m_142391_() {
		return false;
	}

	@Override
	public boolean m_20068_() {
		return true;
	}

	/**
	 * Nothing is read or written, so a grab never survives a reload with its caster or target.
	 */
	@Override
	protected void m_7378_(CompoundTag tag) {
	}

	@Override
	protected void m_7380_(CompoundTag tag) {
	}

	@Override
	public Packet<ClientGamePacketListener> m_5654_() {
		return new ClientboundAddEntityPacket(this);
	}
}
