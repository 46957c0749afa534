// Stand-in for Forge: net.minecraftforge.registries.ForgeRegistries, only the members this mod calls.
package net.minecraftforge.registries;

import com.mojang.serialization.Codec;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.common.loot.IGlobalLootModifier;

public class ForgeRegistries {
    /**
     * Each field is a standalone map-backed ForgeRegistry created from its key on first use, so it
     * holds only what is registered into it, unlike Forge, whose fields wrap the game's built-in
     * registries.
     */
    public static final IForgeRegistry<Block> BLOCKS = ForgeRegistry.forKey(Keys.BLOCKS);
    public static final IForgeRegistry<Item> ITEMS = ForgeRegistry.forKey(Keys.ITEMS);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = ForgeRegistry.forKey(Keys.ENTITY_TYPES);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = ForgeRegistry.forKey(Keys.MOB_EFFECTS);
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = ForgeRegistry.forKey(Keys.SOUND_EVENTS);
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = ForgeRegistry.forKey(Keys.PARTICLE_TYPES);
    public static final IForgeRegistry<MenuType<?>> MENU_TYPES = ForgeRegistry.forKey(Keys.MENU_TYPES);

    public static final class Keys {
        public static final ResourceKey<Registry<Block>> BLOCKS = key("minecraft", "block");
        public static final ResourceKey<Registry<Item>> ITEMS = key("minecraft", "item");
        public static final ResourceKey<Registry<EntityType<?>>> ENTITY_TYPES = key("minecraft", "entity_type");
        public static final ResourceKey<Registry<MobEffect>> MOB_EFFECTS = key("minecraft", "mob_effect");
        public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENTS = key("minecraft", "sound_event");
        public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPES = key("minecraft", "particle_type");
        public static final ResourceKey<Registry<MenuType<?>>> MENU_TYPES = key("minecraft", "menu");
        public static final ResourceKey<Registry<Codec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                key("forge", "global_loot_modifier_serializers");

        private static <T> ResourceKey<Registry<T>> key(String namespace, String path) {
            return ResourceKey.m_135788_(new ResourceLocation(namespace, path));
        }
    }
}
