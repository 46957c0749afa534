// Stand-in for Minecraft: net.minecraft.world.damagesource.DamageTypes, only the members this mod calls.
package net.minecraft.world.damagesource;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;

/**
 * Builds each damage type and its tags into a fixed table when the class loads, while vanilla
 * DamageTypes holds only keys and takes the types and tag contents from the registry and data
 * packs.
 */
public class DamageTypes {
    private static final ResourceKey<Registry<DamageType>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("minecraft", "damage_type"));
    private static final Map<ResourceKey<DamageType>, DamageType> TYPES = new HashMap<>();

    public static final ResourceKey<DamageType> f_268612_ = register("in_wall", "inWall", 0.0F, Set.of());
    public static final ResourceKey<DamageType> FALL = register("fall", "fall", 0.0F, Set.of(DamageTypeTags.f_268549_));
    public static final ResourceKey<DamageType> ON_FIRE = register("on_fire", "onFire", 0.0F, Set.of());
    public static final ResourceKey<DamageType> STARVE = register("starve", "starve", 0.0F, Set.of());
    public static final ResourceKey<DamageType> MAGIC = register("magic", "magic", 0.0F, Set.of());
    public static final ResourceKey<DamageType> INDIRECT_MAGIC = register("indirect_magic", "indirectMagic", 0.0F, Set.of());
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", "mob", 0.1F, Set.of());
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", "player", 0.1F, Set.of());
    public static final ResourceKey<DamageType> THROWN = register("thrown", "thrown", 0.1F, Set.of());
    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic", 0.0F, Set.of());
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill", "genericKill", 0.0F,
            Set.of(DamageTypeTags.f_268738_));

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> register(String name, String msgId, float exhaustion, Set<TagKey<DamageType>> tags) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(REGISTRY, new ResourceLocation("minecraft", name));
        TYPES.put(key, new DamageType(key, msgId, exhaustion, tags));
        return key;
    }

    static DamageType get(ResourceKey<DamageType> key) {
        return TYPES.get(key);
    }
}
