// Stand-in for Forge: net.minecraftforge.client.event.RegisterParticleProvidersEvent, only the members this mod calls.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;

/** Fired by the host on the mod bus; the factories land in {@link #spriteSets}. */
public class RegisterParticleProvidersEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
    public final Map<ParticleType<?>, Function<SpriteSet, ? extends ParticleProvider<?>>> spriteSets = new LinkedHashMap<>();

    public <T extends ParticleOptions> void registerSpriteSet(ParticleType<T> type, Function<SpriteSet, ParticleProvider<T>> registration) {
        spriteSets.put(type, registration);
    }
}
