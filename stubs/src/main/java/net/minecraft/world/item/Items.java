// Stand-in for Minecraft: net.minecraft.world.item.Items, only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.food.FoodProperties;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    public static final Item f_41852_ = register("air", new Item(new Item.Properties()));
    public static final Item f_42616_ = register("emerald", new Item(new Item.Properties()));
    public static final Item f_42110_ = register("emerald_block", new Item(new Item.Properties()));
    public static final Item f_42500_ = register("bone", new Item(new Item.Properties()));
    public static final Item f_42579_ = register("beef", new Item(new Item.Properties().m_41489_(new FoodProperties(3, 0.3F))));
    /**
     * Swords here get only a stack size of one; the game builds them from a tier that sets
     * durability, attack damage and speed.
     */
    public static final Item f_42430_ = register("golden_sword", new SwordItem(new Item.Properties().m_41487_(1)));
    // Not referenced by the mod: held items the host can give to try the weapon-gated spells and food.
    public static final Item f_42406_ = register("bread", new Item(new Item.Properties().m_41489_(new FoodProperties(5, 0.6F))));
    public static final Item f_42383_ = register("iron_sword", new SwordItem(new Item.Properties().m_41487_(1)));
    public static final Item f_42386_ = register("iron_axe", new AxeItem(new Item.Properties().m_41487_(1)));
    public static final Item f_42411_ = register("bow", new BowItem(new Item.Properties().m_41487_(1)));
    public static final Item f_42713_ = register("trident", new TridentItem(new Item.Properties().m_41487_(1)));

    private static Item register(String name, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", name), item);
        return item;
    }
}
