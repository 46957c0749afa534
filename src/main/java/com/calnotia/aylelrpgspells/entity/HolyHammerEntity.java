package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.handler.PaladinSpellManager;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.handler.SpellProgressionManager;
import com.calnotia.aylelrpgspells.network.ModNetwork;
import com.calnotia.aylelrpgspells.network.SpellImpactPacket;
import com.calnotia.aylelrpgspells.spell.ISpellDefinition;
import com.calnotia.aylelrpgspells.spell.SpellRegistry;
import com.calnotia.aylelrpgspells.spell.builtin.HolyHammerSpellDefinition;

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
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * A non-moving strike for <b>Holy Hammer</b>: the hammer appears in front of the caster, slams
 * down onto the ground at the cast point, then shrinks away.
 *
 * The damage is applied on the server at {@link #IMPACT_TICK} to every valid target inside the
 * spell's splash radius around the impact point. The slam itself is animated client-side by
 * {@link HolyHammerModel} from the entity's age and the synced impact pitch.
 */
public class HolyHammerEntity extends Entity implements GeoEntity {

    /** Ticks spent appearing before the swing starts. */
    public static final int APPEAR_TICKS = 3;
    /** Tick the hammer meets the ground and the hit lands. */
    public static final int IMPACT_TICK = 6;
    /** Total lifetime in ticks; the entity removes itself here. */
    public static final int LIFETIME = 24;

    /** Distance from the grip to the hammer head. */
    public static final double HEAD_DISTANCE = 2.578125;
    /** Height added above the ground so the head rests on the surface rather than in it. */
    private static final double HEAD_HALF = 0.5625;
    /** Fixed forward distance of the grip from the caster. */
    private static final double GRIP_FORWARD = 0.85;

    /** Shaft pitch (rad) at impact, synced so the client model can pose the landed hammer. */
    private static final EntityDataAccessor<Float> IMPACT_PITCH =
        SynchedEntityData.<Float>m_135353_(HolyHammerEntity.class, EntityDataSerializers.f_135029_);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private LivingEntity caster;
    private String spellId = "";
    private int spellLevel = 1;
    private Vec3 impact = Vec3.f_82478_;

    public HolyHammerEntity(EntityType<? extends HolyHammerEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true; // no physics
        this.m_20242_(true);  // no gravity
    }

    /**
     * Spawn the slam for {@code caster} casting {@code spell} at {@code level}: works out where the
     * swing lands and places this entity so the head reaches the ground there.
     */
    public static void spawn(ServerPlayer caster, ISpellDefinition spell, int level) {
        Level lvl = caster.m_9236_();
        Vec3 flat = Vec3.m_82498_(0.0F, caster.m_146908_());

        // Choose the cast point along the player's flat facing, clamped to the reach the hammer
        // can cover, and pulled in front of any wall in the way.
        double reach = Mth.m_14008_(spell.getProjectileRange(level), 1.35, 3.3781250000000003);
        Vec3 start = caster.m_20182_().m_82520_(0.0, 1.0, 0.0); // raised off the ground
        BlockHitResult wall = lvl.m_45547_(new ClipContext(start, start.m_82549_(flat.m_82490_(reach)),
            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        if (wall.m_6662_() != HitResult.Type.MISS) reach = Math.max(1.35, start.m_82554_(wall.m_82450_()) - 0.3);

        // Read the ground under the cast point so the hammer lands on the terrain; fall back to
        // the player's Y if that column is clear.
        Vec3 cast = caster.m_20182_().m_82549_(flat.m_82490_(reach));
        BlockHitResult ray = lvl.m_45547_(new ClipContext(cast.m_82520_(0.0, 1.5, 0.0),
            cast.m_82520_(0.0, -3.0, 0.0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, caster));
        double groundY = ray.m_6662_() != HitResult.Type.MISS ? ray.m_82450_().f_82480_ : caster.m_20186_();

        // Raise the grip so the head, HEAD_DISTANCE away from it, just reaches the ground at the
        // cast point; the resulting slope becomes the impact pitch.
        double run = reach - GRIP_FORWARD;
        double dY = Math.sqrt(Math.max(0.0, HEAD_DISTANCE * HEAD_DISTANCE - run * run));
        Vec3 anchor = caster.m_20182_().m_82549_(flat.m_82490_(GRIP_FORWARD)); // the fixed grip point
        HolyHammerEntity hammer = new HolyHammerEntity(ModEntities.HOLY_HAMMER.get(), lvl);
        hammer.m_6034_(anchor.f_82479_, groundY + HEAD_HALF + dY, anchor.f_82481_);
        hammer.m_146922_(caster.m_146908_());
        hammer.f_19859_ = caster.m_146908_();
        hammer.f_19804_.m_135381_(IMPACT_PITCH, (float) -Math.atan2(dY, run));
        hammer.caster = caster;
        hammer.spellId = spell.getId();
        hammer.spellLevel = Math.max(1, level);
        hammer.impact = new Vec3(cast.f_82479_, groundY, cast.f_82481_);
        lvl.m_7967_(hammer);
    }

    /** Shaft pitch (rad) at impact, read by the model's {@code hammer} bone. */
    public float getImpactPitch() { return this.f_19804_.m_135370_(IMPACT_PITCH); }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(IMPACT_PITCH, -0.33F); // fallback until spawn() writes the real pitch
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (this.m_9236_().m_5776_()) return;

        // Server only; if the caster is gone, vanish.
        if (this.caster == null || !this.caster.m_6084_()) {
            this.m_146870_();
            return;
        }

        // Animation is time-driven (HolyHammerModel reads f_19797_ + partial); we only decide
        // WHEN the single hit lands and when the entity removes itself.
        if (this.f_19797_ == IMPACT_TICK) {
            strike();
        }
        if (this.f_19797_ >= LIFETIME) {
            this.m_146870_();
        }
    }

    /** Resolve the splash hit around the stored impact point, heal the caster's allies there, play
     *  the impact sounds and tell nearby clients to show the impact effect. The radius test is
     *  horizontal only. */
    private void strike() {
        ISpellDefinition spell = SpellRegistry.get(this.spellId);
        if (spell == null || !(this.m_9236_() instanceof ServerLevel server)) return;

        double radius = spell instanceof HolyHammerSpellDefinition holy
            ? holy.getZoneRadius(this.spellLevel) : spell.getSplashRadius();
        double radiusSq = radius * radius;
        AABB box = new AABB(
            this.impact.f_82479_ - radius, this.impact.f_82480_ - 1.0, this.impact.f_82481_ - radius,
            this.impact.f_82479_ + radius, this.impact.f_82480_ + 2.5, this.impact.f_82481_ + radius);
        for (LivingEntity target : server.m_45976_(LivingEntity.class, box)) {
            if (!target.m_6084_() || target.m_5833_() || !SpellCastManager.canAffect(this.caster, target)) continue;
            double dx = target.m_20185_() - this.impact.f_82479_;
            double dz = target.m_20189_() - this.impact.f_82481_;
            if (dx * dx + dz * dz > radiusSq) continue;
            hit(spell, target);
        }
        // The wave heals the caster's allies in the same zone (caster included).
        if (spell instanceof HolyHammerSpellDefinition holy) {
            PaladinSpellManager.healAlliesInRadius(this.caster, server, this.impact, radius,
                holy.getHealBase(this.spellLevel), holy.getHealRatioPercent(this.spellLevel), holy.canHealCrit());
        }

        // Blunt, heavy impact for the slam itself.
        server.m_6263_(null, this.impact.f_82479_, this.impact.f_82480_, this.impact.f_82481_,
            SoundEvents.f_11699_, SoundSource.PLAYERS, 1.6F, 0.5F);
        server.m_6263_(null, this.impact.f_82479_, this.impact.f_82480_, this.impact.f_82481_,
            SoundEvents.f_11668_, SoundSource.PLAYERS, 0.4F, 0.5F);
        server.m_6263_(null, this.impact.f_82479_, this.impact.f_82480_, this.impact.f_82481_,
            SoundEvents.f_11738_, SoundSource.PLAYERS, 0.7F, 0.5F);

        // Tell nearby clients to spawn the impact effect.
        ModNetwork.CHANNEL.send(
            PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                this.impact.f_82479_, this.impact.f_82480_, this.impact.f_82481_, 64.0, server.m_46472_())),
            new SpellImpactPacket(this.spellId, this.impact.f_82479_, this.impact.f_82480_, this.impact.f_82481_));
    }

    /**
     * One hit: hybrid spell damage through LevelingBridge when it is loaded, otherwise the
     * spell's standalone damage; then the stun milestone if unlocked, and spell progression.
     */
    private void hit(ISpellDefinition spell, LivingEntity target) {
        boolean damaged;
        if (LevelingBridge.isLoaded()) {
            damaged = LevelingBridge.dealHybridSpellDamage(this.caster, target, null,
                spell.getBaseDamage(this.spellLevel), spell.getRatioPercent(this.spellLevel), spell.isPhysical(),
                spell.getSecondaryBaseDamage(this.spellLevel), spell.getSecondaryRatioPercent(this.spellLevel),
                spell.getElement().getId());
        } else {
            DamageSource source = this.caster instanceof Player player
                ? this.m_269291_().m_269075_(player)
                : this.m_269291_().m_269333_(this.caster);
            damaged = target.m_6469_(source, (float) spell.getStandaloneDamage(this.spellLevel));
        }
        if (!damaged) return;

        int stun = spell.getStunDurationTicks();
        if (stun > 0 && target.m_6084_() && spell.hasMilestone("stun", this.spellLevel)) {
            target.m_147207_(new MobEffectInstance(ModMobEffects.STUN.get(), stun, 0, false, true, true), this.caster);
        }
        if (this.caster instanceof ServerPlayer player) SpellProgressionManager.onSpellHit(player, spell, target);
    }

    // ---- Plumbing: no hitbox, no persistence, never pushed. ----

    @Override
    public AABB m_6921_() {
        // Inflated culling box so the (wide) model is never frustum-culled to invisible.
        return this.m_20191_().m_82400_(3.178125);
    }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_6097_() { return false; }
    @Override public boolean m_142391_() { return false; }

    @Override protected void m_7378_(CompoundTag tag) { }
    @Override protected void m_7380_(CompoundTag tag) { }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return new ClientboundAddEntityPacket(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) { }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
