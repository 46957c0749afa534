// Stand-in for Minecraft: net.minecraft.world.entity.EntityType, only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = vanilla("player",
            Builder.<Player>m_20704_((type, level) -> null, MobCategory.MISC).m_20698_().m_20716_().m_20699_(0.6F, 1.8F));
    public static final EntityType<ItemEntity> ITEM = vanilla("item",
            Builder.<ItemEntity>m_20704_(ItemEntity::new, MobCategory.MISC).m_20699_(0.25F, 0.25F));
    public static final EntityType<ArmorStand> ARMOR_STAND = vanilla("armor_stand",
            Builder.<ArmorStand>m_20704_(ArmorStand::new, MobCategory.MISC).m_20699_(0.5F, 1.975F));
    public static final EntityType<net.minecraft.world.entity.monster.Zombie> ZOMBIE = vanilla("zombie",
            Builder.<net.minecraft.world.entity.monster.Zombie>m_20704_(net.minecraft.world.entity.monster.Zombie::new, MobCategory.MONSTER).m_20699_(0.6F, 1.95F));

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean summonable;
    private final boolean serializable;
    private final boolean fireImmune;
    private final String builtId;

    EntityType(Builder<T> b, String id) {
        this.factory = b.factory;
        this.category = b.category;
        this.dimensions = b.dimensions;
        this.summonable = b.summonable;
        this.serializable = b.serializable;
        this.fireImmune = b.fireImmune;
        this.builtId = id;
    }

    private static <T extends Entity> EntityType<T> vanilla(String name, Builder<T> builder) {
        EntityType<T> type = builder.m_20712_(name);
        ForgeRegistries.ENTITY_TYPES.register(new ResourceLocation("minecraft", name), type);
        return type;
    }

    public static ResourceLocation m_20613_(EntityType<?> type) {
        return ForgeRegistries.ENTITY_TYPES.getKey(type);
    }

    /** New entity from the factory (not yet added to the level). */
    public T m_20615_(Level level) {
        // The game returns null when the type's feature flags are not enabled in the level; this
        // stub always calls the factory.
        return factory.m_20721_(this, level);
    }

    public MobCategory m_20674_() {
        return category;
    }

    public EntityDimensions m_20680_() {
        return dimensions;
    }

    public boolean m_20672_() {
        return fireImmune;
    }

    public boolean m_20584_() {
        return serializable;
    }

    /** No tag data is loaded in the stand-in, so no type belongs to any entity tag. */
    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        return false;
    }

    public String m_20675_() {
        ResourceLocation key = m_20613_(this);
        return key == null ? "entity.minecraft." + builtId : "entity." + key.toString().replace(':', '.');
    }

    public Component m_20676_() {
        return Component.m_237115_(m_20675_());
    }

    @Override
    public String toString() {
        ResourceLocation key = m_20613_(this);
        return key == null ? builtId : key.toString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T m_20721_(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.m_20395_(0.6F, 1.8F);
        private boolean summonable = true;
        private boolean serializable = true;
        private boolean fireImmune;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> m_20704_(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> m_20699_(float width, float height) {
            this.dimensions = EntityDimensions.m_20395_(width, height);
            return this;
        }

        public Builder<T> m_20698_() {
            this.summonable = false;
            return this;
        }

        public Builder<T> m_20716_() {
            this.serializable = false;
            return this;
        }

        public Builder<T> m_20719_() {
            this.fireImmune = true;
            return this;
        }

        /** Tracking range and update interval have no effect with one in-process client. */
        public Builder<T> m_20702_(int range) {
            return this;
        }

        public Builder<T> m_20717_(int interval) {
            return this;
        }

        public EntityType<T> m_20712_(String id) {
            return new EntityType<>(this, id);
        }
    }
}
