// Stand-in for Minecraft: net.minecraft.world.entity.item.ItemEntity, only the members this mod calls.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/** A dropped stack: falls, slides to a stop, is picked up by a touching player, despawns after 6000 ticks. */
public class ItemEntity extends Entity {
    private static final EntityDataAccessor<ItemStack> DATA_ITEM =
            SynchedEntityData.m_135353_(ItemEntity.class, EntityDataSerializers.f_135033_);
    private int age;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        m_6034_(x, y, z);
        m_32045_(stack);
        m_20334_(f_19796_.m_188500_() * 0.2 - 0.1, 0.2, f_19796_.m_188500_() * 0.2 - 0.1);
    }

    @Override
    protected void m_8097_() {
        f_19804_.m_135372_(DATA_ITEM, ItemStack.f_41583_);
    }

    public ItemStack m_32055_() {
        return f_19804_.m_135370_(DATA_ITEM);
    }

    public void m_32045_(ItemStack stack) {
        f_19804_.m_135381_(DATA_ITEM, stack);
    }

    public void m_32060_() {
        pickupDelay = 10;
    }

    public void m_32061_() {
        pickupDelay = 0;
    }

    @Override
    public void m_8119_() {
        if (m_32055_().m_41619_()) {
            m_146870_();
            return;
        }
        super.m_8119_();
        if (pickupDelay > 0) {
            pickupDelay--;
        }
        if (!m_20068_()) {
            m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
        }
        move(m_20184_());
        // Ground friction is fixed at 0.6 here, while Minecraft uses the friction of the block
        // below and also reverses and halves a downward speed on ground.
        double friction = m_20096_() ? 0.98 * 0.6 : 0.98;
        Vec3 v = m_20184_();
        m_20334_(v.f_82479_ * friction, v.f_82480_ * 0.98, v.f_82481_ * friction);
        if (m_9236_().m_5776_()) {
            return;
        }
        if (pickupDelay == 0) {
            // This stub never merges nearby equal stacks, which Minecraft's item entity does as it
            // ticks.
            for (Player player : m_9236_().m_6443_(Player.class, m_20191_().m_82377_(1.0, 0.5, 1.0), Entity::m_6084_)) {
                pickUp(player);
                if (m_213877_()) {
                    return;
                }
            }
        }
        if (++age >= 6000) {
            m_146870_();
        }
    }

    private void pickUp(Player player) {
        ItemStack stack = m_32055_();
        int before = stack.m_41613_();
        String what = String.valueOf(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
        if (!player.m_150109_().m_36054_(stack)) {
            return;
        }
        int taken = before - stack.m_41613_();
        host.Log.line("item", player.m_7755_().getString() + " picked up " + taken + " x " + what);
        if (stack.m_41619_()) {
            m_146870_();
        } else {
            m_32045_(stack.m_41777_());
        }
    }
}
