// Stand-in for Minecraft: net.minecraft.world.inventory.ChestMenu, only what the host needs to open a chest for a player.
package net.minecraft.world.inventory;

import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** A chest's menu: valid while the chest stands and the player is within 8 blocks; a shift-click moves a slot into the inventory. */
public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final BlockPos pos;

    public ChestMenu(int containerId, Container container, BlockPos pos) {
        super(null, containerId);
        this.container = container;
        this.pos = pos;
    }

    @Override public boolean m_6875_(Player player) {
        return player.m_9236_().m_7702_(pos) == container && player.m_20238_(Vec3.m_82512_(pos)) <= 64.0;
    }

    /** Moves the chest slot's stack into the player's inventory (what does not fit stays); returns what was there, or empty. */
    @Override public ItemStack m_7648_(Player player, int index) {
        ItemStack stack = container.m_8020_(index);
        if (stack.m_41619_()) return ItemStack.f_41583_;
        ItemStack before = stack.m_41777_();
        player.m_150109_().m_36054_(stack);
        container.m_6836_(index, stack.m_41619_() ? ItemStack.f_41583_ : stack);
        return before;
    }
}
