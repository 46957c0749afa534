package com.calnotia.aylelrpgspells.spell;

import com.calnotia.aylelrpgspells.spell.builtin.AdventurerWhipSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.AquaticOrbSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.DelugeSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.FireballSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.HolyHammerSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.InvisibilitySpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.RunicTrapSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.TorrentSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.TsunamiSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WaterBubbleSpellDefinition;
import com.calnotia.aylelrpgspells.spell.builtin.WhipBlockThrowSpellDefinition;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class SpellRegistry {

    private static final Map<String, ISpellDefinition> SPELLS = new LinkedHashMap<>();

    public static void init() {
        register(FireballSpellDefinition.FIREBALL);
        register(FireballSpellDefinition.BIG_FIREBALL);
        register(InvisibilitySpellDefinition.SHADOW_VEIL);
        register(InvisibilitySpellDefinition.SHADOW_CLOAK);
        register(HolyHammerSpellDefinition.INSTANCE);
        register(TorrentSpellDefinition.INSTANCE);
        register(AquaticOrbSpellDefinition.INSTANCE);
        register(WaterBubbleSpellDefinition.INSTANCE);
        register(TsunamiSpellDefinition.INSTANCE);
        register(DelugeSpellDefinition.INSTANCE);
        register(AdventurerWhipSpellDefinition.INSTANCE);
        register(RunicTrapSpellDefinition.INSTANCE);
        register(WhipBlockThrowSpellDefinition.INSTANCE);
    }

    public static void register(ISpellDefinition spell) {
        if (SPELLS.containsKey(spell.getId())) {
            return;
        }
        SPELLS.put(spell.getId(), spell);
    }

    public static ISpellDefinition get(String id) {
        return SPELLS.get(id);
    }

    public static Collection<ISpellDefinition> getAll() {
        return Collections.unmodifiableCollection(SPELLS.values());
    }

    public static boolean isKnown(String id) {
        return SPELLS.containsKey(id);
    }
}
