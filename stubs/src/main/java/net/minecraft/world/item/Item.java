// Stand-in for Minecraft: net.minecraft.world.item.Item, only the members this mod calls.
package net.minecraft.world.item;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

public class Item implements ItemLike {
    private final int maxStackSize;
    @Nullable private final FoodProperties food;
    private String descriptionId;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.food = properties.food;
    }

    @Override public Item m_5456_() { return this; }

    public int m_41459_() { return maxStackSize; }
    public boolean m_41472_() { return food != null; }
    @Nullable public FoodProperties m_41473_() { return food; }

    /** "item.<namespace>.<path>" from the registry id. */
    public String m_5524_() {
        if (descriptionId == null) {
            ResourceLocation key = ForgeRegistries.ITEMS.getKey(this);
            if (key == null) return "item.unregistered";
            descriptionId = "item." + key.m_135827_() + "." + key.m_135815_().replace('/', '.');
        }
        return descriptionId;
    }

    public Component m_7626_(ItemStack stack) { return Component.m_237115_(m_5524_()); }

    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {}

    /** A food starts being eaten (finished after its use duration, see LivingEntity.m_6672_); other items do nothing. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        if (!m_41472_()) return InteractionResultHolder.m_19098_(player.m_21120_(hand));
        // Starts eating without checking hunger; Minecraft fails the use when the player cannot
        // eat, such as with a full food bar and a food that is not always edible.
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(player.m_21120_(hand));
    }

    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; }

    @Override public String toString() {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(this);
        // Gives the full namespace:path id, or the class name when unregistered; Minecraft prints
        // only the path.
        return key == null ? getClass().getSimpleName() : key.toString();
    }

    public static class Properties {
        int maxStackSize = 64;
        FoodProperties food;

        public Properties m_41487_(int max) { maxStackSize = max; return this; }
        /** Makes the item a food with these nutrition values. */
        public Properties m_41489_(FoodProperties food) { this.food = food; return this; }
    }
}
