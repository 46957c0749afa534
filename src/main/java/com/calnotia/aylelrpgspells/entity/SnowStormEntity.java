/*
 * Runs a held blizzard spell as an entity that stays on its caster. start spawns the storm and
 * records it in a per-player map. Each server tick moves it back onto the caster and, after the
 * rise, sends hit and push pulses through blow. end sets a synced flag that selects the dissipate
 * animation and leads to removal. The other branch of the tick only copies the holder's position,
 * found through the synced owner id, and spawns flakes. start, isHolding, end and the removal hook
 * share ACTIVE, and each clears it with the two-argument remove so a replaced storm never removes
 * its successor's entry.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.handler.ElementalSpellManager;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.sound.ModSounds;
import com.calnotia.aylelrpgspells.spell.builtin.SnowStormSpellDefinition;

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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Frost Mage — Snow Storm. A blizzard that follows the caster and blows snow in front of them.
 * <ul>
 *   <li>It rises in front of the caster and dissipates when the spell ends.</li>
 *   <li>While held it stays on the caster and turns with their facing.</li>
 *   <li>The spell lasts for the definition's duration, or ends early when the caster can no longer hold it.</li>
 *   <li>Hits go through {@code ElementalSpellManager.strike}; the push is the entity's own sweep.</li>
 * </ul>
 * All value config lives in {@code SnowStormSpellDefinition}.
 */
public class SnowStormEntity extends Entity implements GeoEntity {

    /** Ticks of the rise before the storm starts hitting. */
    public static final int RISE_TICKS = 8;
    /** Ticks the dissipate phase lasts after the spell ends. */
    public static final int DISSIPATE_TICKS = 12;

    /**
     * Synced so the other branch can find the caster through getOwnerEntity; it holds -1 until
     * start writes the player's id.
     */
    private static final EntityDataAccessor<Integer> DATA_OWNER_ID =
            SynchedEntityData.m_135353_(SnowStormEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Synced ending flag; the dissipate animation and both ending branches read it, so setting it
     * starts the fade on every side.
     */
    private static final EntityDataAccessor<Boolean> DATA_ENDING =
            SynchedEntityData.m_135353_(SnowStormEntity.class, EntityDataSerializers.f_135035_);

    private static final RawAnimation BLOW = RawAnimation.begin().thenLoop("animation.snow_storm.blow");
    private static final RawAnimation RISE = RawAnimation.begin().thenPlayAndHold("animation.snow_storm.rise");
    private static final RawAnimation DISSIPATE = RawAnimation.begin().thenPlayAndHold("animation.snow_storm.dissipate");

    /**
     * At most one storm per player UUID; it is private and static, and only start, end, isHolding
     * and the removal hook touch it.
     */
    private static final Map<UUID, SnowStormEntity> ACTIVE = new HashMap<>();

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private ServerPlayer owner;
    private int spellLevel = 1;
    private int durationTicks = 120;
    /**
     * Counts ticks since end() was called and only advances in the server branch while ending.
     */
    private int endAge = 0;

    public SnowStormEntity(EntityType<? extends SnowStormEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /** Begin a new storm for the player, replacing any that was still active. */
    public static void start(ServerPlayer player, SnowStormSpellDefinition spell, int spellLevel) {
        // The old storm is ended before the new one is put in the map, so its end() removes only
        // its own entry and the new put is never undone.
        SnowStormEntity prev = ACTIVE.get(player.m_20148_());
        if (prev != null) {
            prev.end();
        }

        SnowStormEntity storm = new SnowStormEntity(ModEntities.SNOW_STORM.get(), player.m_9236_());
        storm.owner = player;
        // Levels below 1 are raised to 1 before the duration lookup, so level 0 gets the level-1
        // duration.
        storm.spellLevel = Math.max(1, spellLevel);
        storm.durationTicks = spell.getDurationTicks(storm.spellLevel);
        // Only the id is synced; the owner field is set here alone and stays null in instances
        // built any other way.
        storm.f_19804_.m_135381_(DATA_OWNER_ID, player.m_19879_());
        storm.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_());
        storm.m_146922_(player.m_146908_());
        player.m_9236_().m_7967_(storm);
        ACTIVE.put(player.m_20148_(), storm);
        SpellCastManager.broadcastHoldState(player, "snow_storm", storm.durationTicks, true);

        player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.MAGE_GUST.get(), SoundSource.PLAYERS, 1.0f, 0.8f);
    }

    /** True while the given player has a storm being held. */
    public static boolean isHolding(Player player) {
        // A null player is never holding, and an empty map skips the lookup.
        if (ACTIVE.isEmpty() || player == null) {
            return false;
        }
        SnowStormEntity storm = ACTIVE.get(player.m_20148_());
        // A storm that is dissipating or already removed does not count, even if its entry is
        // still in the map.
        return storm != null && !storm.isEnding() && !storm.m_213877_();
    }

    /** Start the dissipate phase and clear the active map; idempotent. */
    private void end() {
        // Repeated calls, such as start replacing a storm the tick already ended, return here
        // without resetting endAge or broadcasting again.
        if (isEnding()) {
            return;
        }
        this.f_19804_.m_135381_(DATA_ENDING, true);
        this.endAge = 0;
        if (owner != null) {
            // The two-argument remove deletes the entry only while it still maps to this storm.
            ACTIVE.remove(owner.m_20148_(), this);
            // No release broadcast is sent when owner.m_9232_() is true.
            if (!owner.m_9232_()) {
                SpellCastManager.broadcastHoldState(owner, "snow_storm", 0, false);
            }
        }
    }

    public boolean isEnding() {
        return this.f_19804_.m_135370_(DATA_ENDING);
    }

    public Entity getOwnerEntity() {
        return this.m_9236_().m_6815_(this.f_19804_.m_135370_(DATA_OWNER_ID));
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        // Clears ACTIVE for storms discarded without going through end(); skipped when
        // level.m_5776_() is true.
        if (owner != null && !this.m_9236_().m_5776_()) {
            ACTIVE.remove(owner.m_20148_(), this);
        }
        super.m_142687_(reason);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        Level level = this.m_9236_();

        // This branch only follows the holder and draws flakes; no hits, timing or removal happen
        // here.
        if (level.m_5776_()) {
            Entity holder = getOwnerEntity();
            if (holder != null) {
                this.m_6034_(holder.m_20185_(), holder.m_20186_(), holder.m_20189_());
            }
            if (!isEnding()) {
                clientFlakes(holder);
            }
            return;
        }

        if (isEnding()) {
            // Pre-increment means endAge reaches 13 on the thirteenth ending tick, so the fade
            // lasts DISSIPATE_TICKS full ticks before removal.
            if (++endAge > DISSIPATE_TICKS) {
                this.m_146870_();
            }
            return;
        }

        // Losing the caster, a world change, SpellCastManager.cannotCast or passing durationTicks
        // starts the fade; with the default 120, the last active tick is when f_19797_ equals 120.
        if (owner == null || owner.m_213877_() || !owner.m_6084_() || owner.m_5833_()
                || owner.m_9236_() != level || SpellCastManager.cannotCast(owner) || f_19797_ > durationTicks) {
            end();
            return;
        }

        // Moved every tick so the rectangle in blow is centred on the caster's current position
        // and facing.
        this.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        this.m_146922_(owner.m_146908_());

        if (f_19797_ < RISE_TICKS) {
            return;
        }
        SnowStormSpellDefinition spell = SnowStormSpellDefinition.INSTANCE;
        // Pulses count from the end of the rise. With RISE_TICKS 8, a hit interval of 10 and a
        // push interval of 5, both fire at f_19797_ 8, only a push fires at 13, and both fire
        // again at 18. Both intervals must be positive, since a modulo by zero throws.
        int sinceRise = f_19797_ - RISE_TICKS;
        boolean hitNow = sinceRise % spell.getHitIntervalTicks() == 0;
        boolean pushNow = sinceRise % spell.getPushIntervalTicks() == 0;
        if (!hitNow && !pushNow) {
            return;
        }
        blow(spell, hitNow, pushNow);
        if (hitNow) {
            // The gust sound plays only on hit pulses, quieter than the cast sound.
            level.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(), ModSounds.MAGE_GUST.get(),
                    SoundSource.PLAYERS, 0.5f, 0.7f);
        }
    }

    /**
     * Hits and/or pushes everything in the rectangle in front of (and slightly behind) the caster,
     * oriented along the caster's facing.
     */
    private void blow(SnowStormSpellDefinition spell, boolean hitNow, boolean pushNow) {
        // Converts degrees to radians; fx and fz form the unit forward vector, so yaw 0 gives (0,
        // 1), facing +z, and yaw 90 gives (-1, 0).
        float yaw = owner.m_146908_() * 0.017453292F;
        double fx = -Mth.m_14031_(yaw);
        double fz = Mth.m_14089_(yaw);
        double front = spell.getFrontBlocks(spellLevel);
        double back = spell.getBackBlocks();
        double halfWidth = spell.getHalfWidthBlocks();
        double height = spell.getHeightBlocks();
        double ox = owner.m_20185_();
        double oy = owner.m_20186_();
        double oz = owner.m_20189_();

        // Axis-aligned bounds of the rotated rectangle; the exact local-space test runs per entity below.
        double ex1 = fx * front;
        // ex1/ez1 is the front end and ex2/ez2 the back end; rx and rz add the half width
        // projected onto each axis. At yaw 0 the box spans x from ox minus halfWidth to ox plus
        // halfWidth, and z from oz minus back to oz plus front. At diagonal facings the box is
        // larger than the rectangle.
        double ez1 = fz * front;
        double ex2 = -fx * back;
        double ez2 = -fz * back;
        double rx = Math.abs(fz) * halfWidth;
        double rz = Math.abs(fx) * halfWidth;
        // Spans from 2 blocks below the caster's feet up to height above; this is the only
        // vertical check, since the per-target test is planar.
        AABB box = new AABB(ox + Math.min(ex1, ex2) - rx, oy - 2.0, oz + Math.min(ez1, ez2) - rz,
                ox + Math.max(ex1, ex2) + rx, oy + height, oz + Math.max(ez1, ez2) + rz);
        double push = spell.getPushPerPulse();
        boolean clinging = spell.hasMilestone("snow_storm_clinging_snow", spellLevel);
        for (LivingEntity target : this.m_9236_().m_45976_(LivingEntity.class, box)) {
            if (target == owner || !target.m_6084_() || target instanceof ArmorStand || target.m_5833_()
                    || !SpellCastManager.canAffect(owner, target)) {
                continue;
            }
            double relX = target.m_20185_() - ox;
            double relZ = target.m_20189_() - oz;
            // along projects the offset onto the forward vector and side onto the perpendicular
            // (-fz, fx), giving local coordinates in which the rectangle is axis-aligned.
            double along = relX * fx + relZ * fz;
            double side = Math.abs(relX * -fz + relZ * fx);
            // The side limit grows by half of target.m_20205_(), so wide targets whose centre lies
            // just outside still count; along gets no such margin.
            if (along < -back || along > front || side > halfWidth + target.m_20205_() * 0.5) {
                continue;
            }
            // The push comes before the strike, so a target whose strike is skipped or fails is
            // still pushed. It adds only horizontal velocity along the facing, and bosses are
            // exempt.
            if (pushNow && push > 0.0 && !ElementalSpellManager.isBoss(target)) {
                target.m_20256_(target.m_20184_().m_82520_(fx * push, 0.0, fz * push));
                target.f_19864_ = true;
                target.f_19812_ = true;
            }
            // Snow stacks and the effect follow only a successful strike that leaves the target
            // alive.
            if (!hitNow || !ElementalSpellManager.strike(owner, spell, spellLevel, target, 1.0) || !target.m_6084_()) {
                continue;
            }
            LevelingBridge.addSnowStacks(owner, target, spell.getSnowStacks());
            // The effect needs both the milestone at this level and a positive duration.
            if (clinging && spell.getClingingSlowTicks() > 0) {
                target.m_147207_(new MobEffectInstance(MobEffects.f_19597_,
                        spell.getClingingSlowTicks(), spell.getClingingSlowAmplifier(), false, true, true), owner);
            }
        }
    }

    /** Client-side snowflake particles blown along the holder's facing. */
    private void clientFlakes(Entity holder) {
        // No flakes during the first two ticks or without a resolved holder.
        if (holder == null || f_19797_ < 2) {
            return;
        }
        RandomSource random = this.m_9236_().m_213780_();
        float yaw = holder.m_146908_() * 0.017453292F;
        double fx = -Mth.m_14031_(yaw);
        double fz = Mth.m_14089_(yaw);
        for (int i = 0; i < 4; i++) {
            // Each tick spawns four flakes in a local box from 2.5 behind to 12.5 in front, 3 to
            // either side and 0.2 to 4.7 high; side runs along (-fz, fx), as in blow.
            double along = -2.5 + random.m_188500_() * 15.0;
            double side = (random.m_188500_() - 0.5) * 6.0;
            Vec3 pos = new Vec3(m_20185_() + fx * along - fz * side, m_20186_() + 0.2 + random.m_188500_() * 4.5,
                    m_20189_() + fz * along + fx * side);
            // Flakes drift forward at 0.6 to 1.0 along the facing with a slight fall.
            double drift = 0.6 + random.m_188500_() * 0.4;
            this.m_9236_().m_7106_(ParticleTypes.f_175821_, pos.f_82479_, pos.f_82480_, pos.f_82481_,
                    fx * drift, -0.02, fz * drift);
        }
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_OWNER_ID, -1);
        this.f_19804_.m_135372_(DATA_ENDING, false);
    }

    @Override
    public boolean m_6783_(double distance) {
        // Compares a squared distance, so the limit is 96 blocks, the same as the renderer's cull
        // check.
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

    /**
     * Nothing is saved or loaded, so a storm restored from a tag would have a null owner and end
     * on its first server tick.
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

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Two controllers run side by side: blow loops for the whole life, while shape plays rise
        // and holds its last frame, then switches to dissipate once the synced ending flag is set.
        controllers.add(new AnimationController<>(this, "blow", 0, state -> state.setAndContinue(BLOW)));
        controllers.add(new AnimationController<>(this, "shape", 0,
                state -> state.setAndContinue(isEnding() ? DISSIPATE : RISE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
