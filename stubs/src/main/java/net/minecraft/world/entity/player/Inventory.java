// Stand-in for Minecraft: net.minecraft.world.entity.player.Inventory, only the members this mod calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** 36 main slots (0-8 the hotbar), 4 armor, 1 offhand; as a container, slots 0-35 main, 36-39 armor, 40 offhand. */
public class Inventory implements Container {
    public final List<ItemStack> f_35974_ = slots(36);
    public final List<ItemStack> f_35975_ = slots(4);
    public final List<ItemStack> f_35976_ = slots(1);
    public int f_35977_;
    public final Player f_35978_;
    private int timesChanged;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    private static List<ItemStack> slots(int size) {
        ItemStack[] array = new ItemStack[size];
        Arrays.fill(array, ItemStack.f_41583_);
        return Arrays.asList(array);
    }

    public ItemStack m_36056_() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    /** Merges into matching stacks, then fills free main slots; the stack shrinks by what went in. True if all of it did. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        int before = stack.m_41613_();
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Minecraft tries the selected hotbar slot, then the offhand, before the main slots; this
        // stub merges only into main slots, by index.
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack slot = f_35974_.get(i);
            if (!slot.m_41619_() && ItemStack.m_150942_(slot, stack)) {
                int moved = Math.min(stack.m_41613_(), slot.m_41741_() - slot.m_41613_());
                if (moved > 0) {
                    slot.m_41769_(moved);
                    stack.m_41774_(moved);
                }
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                int moved = Math.min(stack.m_41613_(), stack.m_41741_());
                ItemStack put = stack.m_41777_();
                put.m_41764_(moved);
                f_35974_.set(i, put);
                stack.m_41774_(moved);
            }
        }
        int added = before - stack.m_41613_();
        if (added > 0) {
            m_6596_();
            host.Log.line("item", f_35978_.m_7755_().getString() + " got " + added + " " + key);
        }
        // Minecraft's add returns true once any of the stack went in, and for a creative-mode
        // player it empties a stack that found no room.
        return stack.m_41619_();
    }

    @Override
    public int m_6643_() {
        return f_35974_.size() + f_35975_.size() + f_35976_.size();
    }

    @Override
    public ItemStack m_8020_(int slot) {
        List<ItemStack> list = listFor(slot);
        return list == null ? ItemStack.f_41583_ : list.get(indexIn(slot));
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        List<ItemStack> list = listFor(slot);
        if (list != null) list.set(indexIn(slot), stack);
    }

    private List<ItemStack> listFor(int slot) {
        if (slot < 0) return null;
        if (slot < 36) return f_35974_;
        if (slot < 40) return f_35975_;
        return slot < 41 ? f_35976_ : null;
    }

    private static int indexIn(int slot) {
        return slot < 36 ? slot : slot < 40 ? slot - 36 : slot - 40;
    }

    public void m_6596_() {
        timesChanged++;
    }

}
