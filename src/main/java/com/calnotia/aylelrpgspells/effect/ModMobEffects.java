/*
 * Creates one DeferredRegister for mob effects under the aylelrpgspells namespace and adds every
 * effect to it. The effect classes and their handlers look their effects up through these
 * RegistryObject fields. The fields resolve only after the register has been attached to the mod
 * event bus and registration has run. Several entries are bare markers with no behaviour of their
 * own, and PINNED carries a fixed attribute modifier.
 */
package com.calnotia.aylelrpgspells.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * All mob effects registered by this mod.
 */
public final class ModMobEffects {

    /**
     * Each registry name below is the effect's id, so renaming one changes the id under which the
     * effect is stored.
     */
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "aylelrpgspells");

    public static final RegistryObject<StunMobEffect> STUN =
            MOB_EFFECTS.register("stun", StunMobEffect::new);

    public static final RegistryObject<ImprisonedMobEffect> IMPRISONED =
            MOB_EFFECTS.register("imprisoned", ImprisonedMobEffect::new);

    public static final RegistryObject<DisarmedMobEffect> DISARMED =
            MOB_EFFECTS.register("disarmed", DisarmedMobEffect::new);

    /** Marker for spell silence (doesn't alter movement). */
    public static final RegistryObject<MobEffect> SILENCED =
            MOB_EFFECTS.register("silenced", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x9B59D0) {});

    public static final RegistryObject<DisorientedMobEffect> DISORIENTED =
            MOB_EFFECTS.register("disoriented", DisorientedMobEffect::new);

    public static final RegistryObject<ArcaneSporesMobEffect> ARCANE_SPORES =
            MOB_EFFECTS.register("arcane_spores", ArcaneSporesMobEffect::new);

    public static final RegistryObject<WhipBoundMobEffect> WHIP_BOUND =
            MOB_EFFECTS.register("whip_bound", WhipBoundMobEffect::new);

    /** Marker effect for arcane ink. */
    public static final RegistryObject<MobEffect> ARCANE_INK =
            MOB_EFFECTS.register("arcane_ink", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x7A3FD0) {});

    /**
     * Root-hold effect with a small fixed movement slow baked in.
     */
    public static final RegistryObject<MobEffect> PINNED =
            MOB_EFFECTS.register("pinned", () -> new MobEffect(MobEffectCategory.HARMFUL, 0xCC762E) {}
                    .m_19472_(
                            Attributes.f_22279_,
                            "3f1d2b8e-7c45-4a61-b9e2-5d0c8a7f4e13",
                            -0.01D, // 1% movement slow
                            AttributeModifier.Operation.MULTIPLY_TOTAL));

    /**
     * Shadow Dance form marker; carries no attribute modifiers.
     */
    public static final RegistryObject<MobEffect> SHADOW_DANCE_FORM =
            MOB_EFFECTS.register("shadow_dance_form", () -> new MobEffect(MobEffectCategory.BENEFICIAL, 0x111111) {});

    private ModMobEffects() {
    }
}
