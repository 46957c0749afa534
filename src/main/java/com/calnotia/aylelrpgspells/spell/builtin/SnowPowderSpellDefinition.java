/*
 * Fires a snow ribbon projectile whose stack count and pierce limit come from clamped config
 * getters. cast builds a SnowPowderRibbonProjectile and computes a hand origin from the player's
 * yaw. It aims the ribbon with SpellProjectileLauncher.shootLockedFrom, caps its travel from the
 * returned start and spawns it with a launch sound. The level-10 milestone switches the stack key.
 * The cast sound itself is supplied separately through the getCastSound overrides.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.entity.SnowPowderRibbonProjectile;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.spell.SpellElementType;
import com.calnotia.aylelrpgspells.spell.SpellProjectileLauncher;
import com.google.gson.JsonObject;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

/**
 * Poudre des Neiges. Lance un ruban de neige qui applique des stacks de neige aux cibles touchees.
 *
 * <p>Paliers de sort :</p>
 * <ul>
 *   <li>palier 10 : plus de stacks de neige par cible (reglable) ;</li>
 *   <li>palier 20 : le ruban perfore jusqu'a 2 cibles (reglable).</li>
 * </ul>
 */
public class SnowPowderSpellDefinition extends MageElementalSpellDefinition {

    public static final SnowPowderSpellDefinition INSTANCE = new SnowPowderSpellDefinition();

    public static final String ID = "snow_powder";
    public static final String MILESTONE_DOUBLE_SNOW = "snow_powder_double_snow";
    public static final String MILESTONE_PIERCE = "snow_powder_pierce";

    private SnowPowderSpellDefinition() {
        super(ID, SpellElementType.NEIGE, 10, 2, 160,
                15, 13.0, 140.0, 6.5, 24.0, "cast_wind_spiral", true);
    }

    @Override
    public Item getSpellItem() {
        return ModItems.SNOW_POWDER_BOOK.get();
    }

    @Override
    public void addSpecificConfigDefaults(JsonObject entry) {
        entry.addProperty("projectile_speed_blocks_per_tick", 0.5);
        entry.addProperty("snow_stacks", 1);
        entry.addProperty("snow_stacks_milestone", 2);
        entry.addProperty("pierce_max_targets", 2);
    }

    public float getProjectileSpeed() {
        // Floored at 0.05 blocks per tick and narrowed to float for shootLockedFrom.
        return (float) Math.max(0.05, num("projectile_speed_blocks_per_tick", 0.5));
    }

    public int getSnowStacks(int spellLevel) {
        // The milestone picks which key is read; each is floored at 0, so 1 stack becomes 2 at
        // level 10 with the defaults.
        return hasMilestone(MILESTONE_DOUBLE_SNOW, spellLevel)
                ? Math.max(0, whole("snow_stacks_milestone", 2))
                : Math.max(0, whole("snow_stacks", 1));
    }

    public int getPierceMaxTargets() {
        // Clamped to 1..8 targets, so at least the first hit always counts.
        return Math.max(1, Math.min(8, whole("pierce_max_targets", 2)));
    }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_DOUBLE_SNOW);
        m.addProperty("20", MILESTONE_PIERCE);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_DOUBLE_SNOW.equals(effectId)) {
            // Uses the same floor as getSnowStacks but skips the milestone check, so the text
            // always shows the value after the milestone.
            return milestone("double_snow", Math.max(0, whole("snow_stacks_milestone", 2)));
        }
        if (MILESTONE_PIERCE.equals(effectId)) {
            return milestone("pierce", getPierceMaxTargets());
        }
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Both arguments follow spellLevel, so the description changes once the stack milestone is
        // reached.
        return new Object[]{fmt(getProjectileRange(spellLevel)), getSnowStacks(spellLevel)};
    }

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
        SnowPowderRibbonProjectile ribbon = new SnowPowderRibbonProjectile(player.m_9236_(), player, spellLevel);
        double range = getProjectileRange(spellLevel);

        // Origine : main droite, calculee sur le plan horizontal a partir du lacet du joueur.
        float yaw = player.m_146908_() * ((float) Math.PI / 180F);
        // The origin is offset 0.7 and 0.3 blocks horizontally using the yaw, and raised 1.2
        // blocks above player.m_20186_().
        Vec3 hand = new Vec3(
                player.m_20185_() - Mth.m_14031_(yaw) * 0.7 - Mth.m_14089_(yaw) * 0.3,
                player.m_20186_() + 1.2,
                player.m_20189_() + Mth.m_14089_(yaw) * 0.7 - Mth.m_14031_(yaw) * 0.3);

        // Tir depuis la main, oriente par le verrouillage de cible.
        Vec3 start = SpellProjectileLauncher.shootLockedFrom(player, ribbon, hand, range, getProjectileSpeed());
        // The travel cap is measured from the start point the launcher returned, one block past
        // the lock range, for example 24 + 1 = 25.
        ribbon.setRange(start, range + 1.0);
        // The ribbon is spawned only after its direction and range are set.
        player.m_9236_().m_7967_(ribbon);
        player.m_9236_().m_6269_(null, ribbon, SoundEvents.f_144204_, SoundSource.PLAYERS, 0.9F, 1.4F);
    }

    @Override
    public SoundEvent getCastSound() {
        // This is the cast sound, distinct from the launch sound played at the ribbon in cast.
        return SoundEvents.f_144203_;
    }

    @Override
    public float getCastSoundVolume() {
        return 0.7F;
    }

    @Override
    public float getCastSoundPitch() {
        return 1.3F;
    }
}
