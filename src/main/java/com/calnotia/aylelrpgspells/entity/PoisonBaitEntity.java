/*
 * Runs a thrown poison bait on the server. throwFrom creates and launches it with the dose and
 * with the spell's lifetime, lure radius and stun length. A qualifying hit then calls land, which
 * pins the bait in place. m_8119_ counts flight ticks until the bait lands and landed ticks after
 * that. On the first landed tick chooseEater picks at most one mob; later ticks steer that mob to
 * the bait, and eat applies the dose and the optional stun, then discards the bait. The eater
 * field is the only link between these steps and is cleared whenever the mob is fed, dies, is
 * removed or changes level.
 */
package com.calnotia.aylelrpgspells.entity;

import com.calnotia.aylelrpgspells.compat.LevelingBridge;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.handler.PoisoningManager;
import com.calnotia.aylelrpgspells.handler.SpellCastManager;
import com.calnotia.aylelrpgspells.spell.builtin.PoisoningSpellDefinition;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Thrown poison bait carrying a {@link PoisoningManager.Dose}. Once it lands on
 * a top face, the nearest enemy in lure range that wins a stealth duel against
 * the owner is drawn to it; when that mob reaches the bait it receives the dose
 * and, unless it is a boss, an optional stun. The bait is discarded when it
 * never lands in time or its lifetime runs out.
 */
public class PoisonBaitEntity extends ThrowableItemProjectile {

    /** Green dust used for the flight trail and the landed scent cloud. */
    private static final DustParticleOptions SMOKE_DARK =
            new DustParticleOptions(new Vector3f(0.16F, 0.50F, 0.10F), 1.3F);
    /**
     * Lighter, smaller dust: used alone for the flight trail, and above the dark puffs in the
     * landed cloud.
     */
    private static final DustParticleOptions SMOKE_LIGHT =
            new DustParticleOptions(new Vector3f(0.50F, 0.92F, 0.22F), 1.0F);

    /** A bait that has not landed after this many ticks is discarded. */
    private static final int MAX_FLIGHT_TICKS = 100;

    /**
     * Stays null unless throwFrom sets it. The tick discards a bait with no dose straight away,
     * both in flight and after landing.
     */
    private PoisoningManager.Dose dose;
    /**
     * These defaults apply only when throwFrom does not overwrite them; throwFrom takes all three
     * from the spell.
     */
    private int lifetimeTicks = 200;
    private double lureRadius = 10.0;
    private int stunTicks = 40;
    /**
     * Switches the tick from flight mode to lure mode, and makes any later block or entity hit a
     * no-op.
     */
    private boolean landed;
    private int flightTicks;
    private int landedTicks;

    /**
     * The one mob chosen to take the bait. It is null before the choice, when nobody bit, and
     * after the mob is fed or lost.
     */
    private Mob eater;

    public PoisonBaitEntity(EntityType<? extends PoisonBaitEntity> type, Level level) {
        super(type, level);
    }

    /** Throws the bait from the owner's eye position along their look direction. */
    public static void throwFrom(ServerPlayer owner, PoisoningManager.Dose dose, PoisoningSpellDefinition spell) {
        PoisonBaitEntity bait = new PoisonBaitEntity(ModEntities.POISON_BAIT.get(), owner.m_9236_());
        bait.m_5602_(owner);
        // The bait starts 0.1 below the owner's eye height, at the owner's x and z.
        bait.m_6034_(owner.m_20185_(), owner.m_20188_() - 0.1, owner.m_20189_());
        bait.dose = dose;
        bait.lifetimeTicks = spell.getBaitLifetimeTicks();
        bait.lureRadius = spell.getBaitLureRadius();
        bait.stunTicks = spell.getBaitStunTicks();
        // The launch direction comes from the owner's two rotation values, and the speed comes
        // from the spell's getBaitThrowSpeed.
        bait.m_37251_(owner, owner.m_146909_(), owner.m_146908_(), 0.0F,
                (float) spell.getBaitThrowSpeed(), 0.6F);
        owner.m_9236_().m_7967_(bait);
    }

    @Override
    protected Item m_7881_() {
        return Items.f_42579_;
    }

    /** Only a hit on a top face lands the bait. A side hit pushes it slightly off
     * the face and stops its horizontal motion so it drops down instead. */
    @Override
    protected void m_8060_(BlockHitResult hit) {
        // The parent handling runs for every block hit, including hits after the bait has landed.
        super.m_8060_(hit);
        if (landed) {
            return;
        }
        // On a side or bottom hit, the bait is moved 0.15 out along the face normal and keeps only
        // downward y velocity (upward y becomes 0), so it falls and can land on a top face later.
        // For example, an east-face hit moves x by +0.15.
        if (hit.m_82434_() != Direction.UP) {
            var normal = Vec3.m_82528_(hit.m_82434_().m_122436_()).m_82490_(0.15);
            this.m_146884_(hit.m_82450_().m_82549_(normal));
            this.m_20334_(0.0, Math.min(0.0, this.m_20184_().f_82480_), 0.0);
            return;
        }
        land(hit.m_82450_());
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        if (landed) {
            return;
        }
        // Hitting an entity lands the bait at that entity's position rather than at the exact hit
        // point.
        land(new Vec3(result.m_82443_().m_20185_(),
                result.m_82443_().m_20186_(), result.m_82443_().m_20189_()));
    }

    private void land(Vec3 at) {
        landed = true;
        // The bait is placed 0.05 above the contact point, its motion is zeroed, and
        // m_20242_(true) is set, so it stays where it landed.
        this.m_6034_(at.f_82479_, at.f_82480_ + 0.05, at.f_82481_);
        this.m_20256_(Vec3.f_82478_);
        this.m_20242_(true);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything below runs on the server only; on the client the bait just runs the parent
        // tick.
        if (!(m_9236_() instanceof ServerLevel level)) {
            return;
        }
        if (!landed) {
            // Flight trail.
            flightTicks++;
            // MAX_FLIGHT_TICKS is 100, so a bait still in flight is discarded on its 101st flight
            // tick.
            if (flightTicks > MAX_FLIGHT_TICKS || dose == null) {
                this.m_146870_();
                return;
            }
            // One light puff every other flight tick.
            if (flightTicks % 2 == 0) {
                level.m_8767_(SMOKE_LIGHT, this.m_20185_(), this.m_20186_(), this.m_20189_(),
                        1, 0.02, 0.02, 0.02, 0.0);
            }
            return;
        }

        landedTicks++;
        // With the default lifetimeTicks of 200, the bait is discarded on landed tick 201.
        if (landedTicks > lifetimeTicks || dose == null) {
            this.m_146870_();
            return;
        }
        // Every fourth landed tick, two dark puffs are spawned 0.25 up and one light puff 0.45 up,
        // making a layered cloud.
        if (landedTicks % 4 == 0) {
            // scent cloud
            level.m_8767_(SMOKE_DARK, this.m_20185_(), this.m_20186_() + 0.25, this.m_20189_(),
                    2, 0.12, 0.18, 0.12, 0.0);
            level.m_8767_(SMOKE_LIGHT, this.m_20185_(), this.m_20186_() + 0.45, this.m_20189_(),
                    1, 0.10, 0.20, 0.10, 0.0);
        }
        // The choice is made once. A bait nobody took never tries again, and an eater that is lost
        // is not replaced.
        if (landedTicks == 1) {
            chooseEater(level);
        }
        if (eater == null) {
            return; // nobody took the bait: it sits until its lifetime ends
        }
        // If the eater died, was removed or is now in another level, it is dropped and the bait
        // waits out its lifetime.
        if (!eater.m_6084_() || eater.m_213877_() || eater.m_9236_() != level) {
            eater = null;
            return;
        }
        // A squared distance of 2.25 is 1.5 blocks. A mob 1.4 blocks away (1.96) eats; a mob 2
        // blocks away (4.0) keeps walking.
        if (eater.m_20280_(this) <= 2.25) { // ~1.5 blocks
            eat(level);
        } else if (landedTicks % 10 == 1) {
            // drop the current target and walk to the bait
            eater.m_6710_(null);
            // The path is issued again on landed ticks 1, 11, 21 and so on, so the same tick that
            // picks the eater also starts it moving, at speed 1.2.
            eater.m_21573_().m_26519_(this.m_20185_(), this.m_20186_(), this.m_20189_(), 1.2);
        }
    }

    /** Picks the nearest enemy in lure range that wins a stealth duel against the owner. */
    private void chooseEater(ServerLevel level) {
        // A bait whose owner is missing, is not a server player or has been removed is discarded,
        // because there is no one to duel against.
        if (!(this.m_19749_() instanceof ServerPlayer owner) || owner.m_213877_()) {
            this.m_146870_();
            return;
        }
        // The box query covers a square around the bait, and the squared-distance check trims it
        // to a sphere. For example, a radius of 10 keeps mobs whose squared distance is at most
        // 100.
        double radiusSq = lureRadius * lureRadius;
        List<Mob> nearby = level.m_6443_(Mob.class, this.m_20191_().m_82400_(lureRadius),
                mob -> mob.m_6084_() && mob instanceof Enemy
                        && mob.m_20280_(this) <= radiusSq
                        && SpellCastManager.canAffect(owner, mob));
        // nearest first
        nearby.sort(Comparator.comparingDouble(mob -> mob.m_20280_(this)));
        // Mobs are rolled nearest first, each exactly once, and the first mob for which
        // rollStealthDuel returns true becomes the eater; the remaining mobs are not rolled.
        for (Mob mob : nearby) {
            if (LevelingBridge.rollStealthDuel(owner, mob)) {
                eater = mob;
                owner.m_5661_(Component.m_237115_("message.aylelrpgspells.poisoning.bait_taken")
                        .m_130940_(ChatFormatting.DARK_GREEN), true);
                return;
            }
        }
        // Reached only when no candidate passed, including when the list is empty. The owner gets
        // the ignored message, and the bait stays until its lifetime ends.
        owner.m_5661_(Component.m_237115_("message.aylelrpgspells.poisoning.bait_ignored")
                .m_130940_(ChatFormatting.GRAY), true);
    }

    private void eat(ServerLevel level) {
        // eater is cleared before any effect is applied, and the bait is discarded at the end, so
        // one bait feeds one mob at most once.
        Mob feaster = eater;
        eater = null;
        level.m_6263_(null, feaster.m_20185_(), feaster.m_20186_(), feaster.m_20189_(),
                SoundEvents.f_11912_, SoundSource.HOSTILE,
                1.0F, 0.7F);
        PoisoningManager.applyDose(feaster, dose);
        // a brief stun, except for bosses
        if (feaster.m_6084_() && stunTicks > 0 && !LevelingBridge.isBoss(feaster)) {
            // The stun is applied only if the mob is still alive after the dose, and the bait's
            // owner is passed as the source of the effect.
            Entity source = this.m_19749_();
            feaster.m_147207_(new MobEffectInstance(
                    ModMobEffects.STUN.get(), stunTicks, 0, false, true, true), source);
        }
        this.m_146870_();
    }
}
