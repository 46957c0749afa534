/*
 * Holds a Spell Master NPC's name, block position, UUID, a notoriety flag and two milestone
 * numbers for a container menu that has no item slots. The server builds it from the values
 * directly. The client rebuilds the same values from the open-menu buffer through TYPE, so the
 * order of fields in that buffer is the contract between the two sides. m_6875_ keeps the menu
 * open on the server only while the NPC with the stored UUID exists in the player's level, is
 * passing m_6084_ and is within the configured range.
 */
package com.calnotia.aylelrpgspells.menu;

import com.calnotia.aylelrpgspells.config.JsonConfigManager;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.extensions.IForgeMenuType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Menu container for the Spell Master interaction GUI.
 */
public class SpellMasterMenu extends AbstractContainerMenu {

    /**
     * Deferred register for this mod's menu types; TYPE.get() in both constructors works only
     * after this register has been attached and its entries created.
     */
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(ForgeRegistries.MENU_TYPES, "aylelrpgspells");

    public static final RegistryObject<MenuType<SpellMasterMenu>> TYPE = MENUS.register("spell_master_menu",
            () -> IForgeMenuType.create(SpellMasterMenu::new));

    private final String npcName;
    private final BlockPos npcPos;
    private final UUID npcUuid;
    private final boolean notorietyAvailable;
    private final int greetingMilestone;
    private final int unlockedMilestone;

    /** Client-side constructor driven by {@link #TYPE}. */
    public SpellMasterMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        super(TYPE.get(), containerId);
        // Reads the fields in a fixed order: the name with a limit of 64, then position, UUID, the
        // notoriety flag, the greeting milestone and the unlocked milestone. The sender must write
        // them in exactly this order, or every later field is misread.
        this.npcName = buf.m_130136_(64);
        this.npcPos = buf.m_130135_();
        this.npcUuid = buf.m_130259_();
        this.notorietyAvailable = buf.readBoolean();
        this.greetingMilestone = buf.m_130242_();
        this.unlockedMilestone = buf.m_130242_();
    }

    /** Server-side constructor. */
    public SpellMasterMenu(int containerId, Inventory inventory, String npcName, BlockPos npcPos, UUID npcUuid,
                           boolean notorietyAvailable, int greetingMilestone, int unlockedMilestone) {
        super(TYPE.get(), containerId);
        this.npcName = npcName;
        this.npcPos = npcPos;
        this.npcUuid = npcUuid;
        this.notorietyAvailable = notorietyAvailable;
        this.greetingMilestone = greetingMilestone;
        this.unlockedMilestone = unlockedMilestone;
    }

    public String getNpcName() {
        return npcName;
    }

    public BlockPos getNpcPos() {
        return npcPos;
    }

    public UUID getNpcUuid() {
        return npcUuid;
    }

    public boolean isNotorietyAvailable() {
        return notorietyAvailable;
    }

    public int getGreetingMilestone() {
        return greetingMilestone;
    }

    public int getUnlockedMilestone() {
        return unlockedMilestone;
    }

    @Override
    public boolean m_6875_(Player player) {
        // Client-side copies always report valid, so the server's check below decides when the
        // menu closes.
        if (player.m_9236_().m_5776_()) {
            return true;
        }
        if (!(player.m_9236_() instanceof ServerLevel level)) {
            return false;
        }

        // An NPC not found in this level by UUID, or one failing m_6084_, closes the menu whatever
        // the distance.
        Entity npc = level.m_8791_(npcUuid);
        // Both sides of the comparison are squared, so no square root is needed. With the default
        // range of 8 the limit is 64. A configured value below 2, say 1.0, is raised to 2, which
        // gives a limit of 4.
        double range = Math.max(2.0, JsonConfigManager.getSystemDouble(
                "spell_master", "interaction_range", 8.0D));
        return npc != null
                && npc.m_6084_()
                && player.m_20280_(npc) <= range * range;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        // Neither constructor adds slots, so every index returns the same stack and nothing is
        // moved.
        return ItemStack.f_41583_;
    }
}
