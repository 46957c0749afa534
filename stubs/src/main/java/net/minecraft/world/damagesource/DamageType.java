// Stand-in for Minecraft: net.minecraft.world.damagesource.DamageType, only the members this mod calls.
package net.minecraft.world.damagesource;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** A kind of damage: its key, message id, hunger cost, and the damage-type tags it belongs to (vanilla's data, fixed here). */
public record DamageType(ResourceKey<DamageType> key, String msgId, float exhaustion, Set<TagKey<DamageType>> tags) {
}
