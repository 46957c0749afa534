// Stand-in for Minecraft: net.minecraft.world.entity.projectile.ThrowableItemProjectile, only the members this mod calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A thrown projectile that shows an item (its default item unless one is set). */
public abstract class ThrowableItemProjectile extends ThrowableProjectile {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM_STACK =
            SynchedEntityData.m_135353_(ThrowableItemProjectile.class, EntityDataSerializers.f_135033_);

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, double x, double y, double z, Level level) {
        super(type, x, y, z, level);
    }

    protected ThrowableItemProjectile(EntityType<? extends ThrowableItemProjectile> type, LivingEntity shooter, Level level) {
        super(type, shooter, level);
    }

    /**
     * Only registers the synced stack; unlike Minecraft, this stub has no getItem or setItem and
     * writes no Item tag to NBT.
     */
    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_ITEM_STACK, ItemStack.f_41583_);
    }

    protected abstract Item m_7881_();

}
