/*
 * Supplies spell-master content to the leveling notoriety API: the letter-card options for a
 * rarity, a HUD timer for the arcane ink effect, and the notoriety page with its earning lines and
 * greeting milestones. Each register method enables one feature and none depends on another.
 */
package com.calnotia.aylelrpgspells.compat;

import com.calnotia.aylelrpgleveling.api.CalnotiaRPGAPI;
import com.calnotia.aylelrpgleveling.api.NpcNotorietyPageSpec;
import com.calnotia.aylelrpgspells.effect.ModMobEffects;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.book.SpellBookItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;

/**
 * Utilisateur de l'API de notoriété : cartes-lettres, minuteur HUD et page du
 * maître des sorts.
 */
public final class LevelingSpellMasterNotorietyPageCompat {

    private LevelingSpellMasterNotorietyPageCompat() {
    }

    /**
     * Les options de carte-lettre du maître des sorts : les livres de sort du mod de la
     * rareté demandée, triés par identifiant de registre.
     */
    public static void registerLetterCards() {
        // The option function runs on each request. It copies the item registry entries, sorts
        // them by registry id string so the order is fixed, and keeps spell books whose rarity
        // enum name exactly equals the requested string. A rarity with no books, or one that
        // differs in case, gives an empty list.
        CalnotiaRPGAPI.registerNotorietyLetterCardOptions("spell_master", rarity -> {
            List<ItemStack> books = new ArrayList<>();
            // Sorting a copy leaves the registry's own entry collection untouched.
            List<RegistryObject<Item>> entries = new ArrayList<>(ModItems.ITEMS.getEntries());
            entries.sort(Comparator.comparing(r -> r.getId().toString()));
            for (var ro : entries) {
                Object entryItem = ro.get();
                if (entryItem instanceof SpellBookItem book && book.getRarity().name().equals(rarity))
                    books.add(new ItemStack(book));
            }
            return books;
        });
    }

    /** Minuteur HUD de l'effet Encre arcanique, avec l'encre pour icône. */
    public static void registerHudTimer() {
        // The icon stack is built when the HUD asks for it: at registration (mod construction)
        // the ink item is not registered yet.
        CalnotiaRPGAPI.registerHudTimerEffect(ModMobEffects.ARCANE_INK, () -> new ItemStack(ModItems.ARCANE_INK.get()));
    }

    /** La page de notoriété du maître des sorts. */
    public static void registerPage() {
        CalnotiaRPGAPI.registerNpcNotorietyPage("spell_master", CalnotiaRPGAPI.commonNotorietyPage("spell_master",
                player -> {
                    List<NpcNotorietyPageSpec.Line> earn = List.of(
                            NpcNotorietyPageSpec.Line.of(
                                    "gui.aylelrpgspells.notoriety_page.earn.transmute"),
                            NpcNotorietyPageSpec.fusionEarnLine(
                                    "gui.aylelrpgspells.notoriety_page.earn.fuse"));
                    // Paliers de salut : tous les 5 niveaux, de 5 à 30.
                    List<Integer> milestones = new ArrayList<>();
                    for (int level = 5; level <= 30; level += 5)
                        milestones.add(level);
                    return NpcNotorietyPageSpec.withGreetingMilestones(earn,
                            NpcNotorietyPageSpec.commonRarityPoints(),
                            milestones.stream().mapToInt(Integer::intValue).toArray());
                }));
    }
}
