/*
 * Defines the gust spell as a MageElementalSpellDefinition singleton. Its id, element, costs and
 * damage defaults are passed once to the superclass constructor. It adds config keys for length,
 * end radius and the choc milestone, and reads them back through the inherited num and whole
 * helpers, with clamps. Casting is passed to ElementalSpellManager.castGust, and the milestones
 * choc and reflect unlock at levels 10 and 20.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.handler.ElementalSpellManager;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;

/** Rafale d'air (Mage). Milestones : choc / renvoi. */
public class GustSpellDefinition extends MageElementalSpellDefinition {

    /**
     * The only instance; the constructor is private.
     */
    public static final GustSpellDefinition INSTANCE = new GustSpellDefinition();
    public static final String ID = "gust";
    public static final String MILESTONE_CHOC = "gust_choc";
    public static final String MILESTONE_REFLECT = "gust_reflect";

    private GustSpellDefinition() {
        super(ID, SpellElementType.AIR, 20, 3, 300, 0,
                9.2, 92.0, 4.6, 7.0, "cast_gust", false);
    }

    @Override public Item getSpellItem() { return ModItems.GUST_BOOK.get(); }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        // The defaults written here match the fallbacks the getters below use.
        entry.addProperty("length_blocks", 7.0);
        entry.addProperty("end_radius_blocks", 2.4);
        entry.addProperty("choc_damage_percent", 50.0);
        entry.addProperty("choc_stun_ticks", 10);
    }

    public double getLength() {
        // Clamped to 2..16 blocks, so a configured 20 reads as 16.
        return Math.max(2.0, Math.min(16.0, num("length_blocks", 7.0)));
    }

    public double getEndRadius() {
        // Clamped to 0.5..6 blocks; for example, a configured 0.1 reads as 0.5.
        return Math.max(0.5, Math.min(6.0, num("end_radius_blocks", 2.4)));
    }

    public double getChocDamagePercent() {
        return Math.max(0.0, num("choc_damage_percent", 50.0));
    }

    public int getChocStunTicks() {
        // At least one tick of stun, so a configured 0 reads as 1.
        return Math.max(1, whole("choc_stun_ticks", 10));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_CHOC);
        m.addProperty("20", MILESTONE_REFLECT);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        // Stun ticks are divided by 20.0 to give seconds, so the default of 10 gives 0.5.
        if (MILESTONE_CHOC.equals(effectId)) return milestone("choc",
                fmt(getChocDamagePercent()), fmt(getChocStunTicks() / 20.0));
        // Reflect has no configurable numbers, so its text takes no arguments.
        if (MILESTONE_REFLECT.equals(effectId)) return milestone("reflect");
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // The level is not used here: the only argument is the clamped length.
        return new Object[] { fmt(getLength()) };
    }

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
        // The target parameter is not used; the manager receives only the player, this definition
        // and the level.
        ElementalSpellManager.castGust(player, this, spellLevel);
    }

    @Override public SoundEvent getCastSound() { return SoundEvents.f_11893_; }
    @Override public float getCastSoundVolume() { return 1.0f; }
    @Override public float getCastSoundPitch() { return 1.2f; }
}
