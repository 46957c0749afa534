// Stand-in for Minecraft: net.minecraft.world.entity.ai.attributes.DefaultAttributes, only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Attribute suppliers per entity type: the player's, plus those the mod gives through EntityAttributeCreationEvent. */
public class DefaultAttributes {
    private static final Map<EntityType<? extends LivingEntity>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityType.PLAYER, Player.m_36340_().m_22265_());
        SUPPLIERS.put(EntityType.ZOMBIE, net.minecraft.world.entity.Mob.m_21552_().m_22268_(Attributes.f_22281_, 3.0).m_22265_());
    }

    private DefaultAttributes() {
    }

    @Nullable
    public static AttributeSupplier m_22297_(EntityType<? extends LivingEntity> type) {
        return SUPPLIERS.get(type);
    }

    /** The live map the host hands to EntityAttributeCreationEvent, so the mod's entries land here. */
    public static Map<EntityType<? extends LivingEntity>, AttributeSupplier> forgeSuppliers() {
        return SUPPLIERS;
    }
}
