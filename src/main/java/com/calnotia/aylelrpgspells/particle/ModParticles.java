/*
 * Declares the mod's particle types in a deferred register under the aylelrpgspells namespace. The
 * RegistryObject fields resolve only after PARTICLES has been registered with the mod event bus,
 * as DeferredRegister requires.
 */
package com.calnotia.aylelrpgspells.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/** Registro das particulas do mod. */
public final class ModParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "aylelrpgspells");

    /**
     * SimpleParticleType carries no data beyond the type itself, so spawning either particle needs
     * only the registered type.
     */
    public static final RegistryObject<SimpleParticleType> SOUL_SMOKE =
            PARTICLES.register("soul_smoke", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> SOUL_TRAIL =
            PARTICLES.register("soul_trail", () -> new SimpleParticleType(false));

    private ModParticles() {}
}
