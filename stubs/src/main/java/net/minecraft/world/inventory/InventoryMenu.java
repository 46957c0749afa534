// Stand-in for Minecraft: net.minecraft.world.inventory.InventoryMenu, only the members this mod calls.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** The player's own inventory screen, the menu a player has open when no other is. */
public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation f_39692_ = new ResourceLocation("minecraft", "textures/atlas/blocks.png");

    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
    }

    @Override public boolean m_6875_(Player player) { return player == owner; }

    @Override public ItemStack m_7648_(Player player, int index) { return ItemStack.f_41583_; }
}
