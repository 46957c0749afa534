// Stand-in for playerAnimator: dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory, only the members this mod calls.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.LinkedHashMap;
import java.util.Map;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** Builds one animation layer for a player; factories are kept by layer id. */
@FunctionalInterface
public interface PlayerAnimationFactory {
    FactoryHolder ANIMATION_DATA_FACTORY = new FactoryHolder();

    IAnimation invoke(AbstractClientPlayer player);

    final class FactoryHolder {
        final Map<ResourceLocation, PlayerAnimationFactory> factories = new LinkedHashMap<>();
        final Map<ResourceLocation, Integer> priorities = new LinkedHashMap<>();

        public void registerFactory(ResourceLocation id, int priority, PlayerAnimationFactory factory) {
            factories.put(id, factory);
            priorities.put(id, priority);
        }
    }
}
