// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.item.ClassCardItem, only the members this mod calls.
package com.calnotia.aylelrpgleveling.item;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import com.calnotia.aylelrpgleveling.api.card.IClassCard;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The item of one class card; one item per card id. */
public class ClassCardItem extends Item {
    private static final Map<String, ClassCardItem> BY_ID = new HashMap<>();

    private final IClassCard card;

    public ClassCardItem(IClassCard card) {
        super(new Item.Properties().m_41487_(1));
        this.card = card;
    }

    public static ClassCardItem of(String cardId) {
        return BY_ID.computeIfAbsent(cardId, id -> new ClassCardItem(() -> id));
    }

    @Nullable
    public static IClassCard getClassCard(ItemStack stack) {
        return stack.m_41720_() instanceof ClassCardItem item ? item.card : null;
    }
}
