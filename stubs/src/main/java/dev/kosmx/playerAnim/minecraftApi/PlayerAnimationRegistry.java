// Stand-in for playerAnimator: dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry, only the members this mod calls.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import net.minecraft.resources.ResourceLocation;

/** Animations found as assets/&lt;namespace&gt;/player_animation/&lt;path&gt;.json on the class path. */
public final class PlayerAnimationRegistry {
    private static final Map<ResourceLocation, Optional<KeyframeAnimation>> ANIMATIONS = new HashMap<>();

    private PlayerAnimationRegistry() {
    }

    public static KeyframeAnimation getAnimation(ResourceLocation id) {
        return ANIMATIONS.computeIfAbsent(id, key -> {
            String resource = "assets/" + key.m_135827_() + "/player_animation/" + key.m_135815_() + ".json";
            // Only the file's presence counts; its JSON is never parsed, unlike playerAnimator,
            // which loads the keyframes.
            return PlayerAnimationRegistry.class.getClassLoader().getResource(resource) == null
                    ? Optional.empty() : Optional.of(new KeyframeAnimation(key.toString()));
        }).orElse(null);
    }
}
