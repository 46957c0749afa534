/*
 * Defines the Wind Spiral spell as one shared MageElementalSpellDefinition. It passes its element,
 * costs and damage figures to the parent constructor and adds projectile speed, lift and pull
 * radius read from config. cast builds a WindSpiralProjectile at a point beside the caster and
 * launches it through SpellProjectileLauncher. It then caps its travel at one block past the
 * spell's range and spawns it with its flight sound.
 */
package com.calnotia.aylelrpgspells.spell.builtin;

import com.calnotia.aylelrpgspells.entity.WindSpiralProjectile;
import com.calnotia.aylelrpgspells.item.ModItems;
import com.calnotia.aylelrpgspells.sound.ModSounds;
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
 * WIND SPIRAL Mage Air spinning-blade projectile, launched locked from the
 * caster's hand.
 */
public class WindSpiralSpellDefinition extends MageElementalSpellDefinition {

    public static final WindSpiralSpellDefinition INSTANCE = new WindSpiralSpellDefinition();
    public static final String ID = "wind_spiral";

    public static final String MILESTONE_PIERCE = "wind_spiral_pierce";
    public static final String MILESTONE_PULL = "wind_spiral_pull";

    private WindSpiralSpellDefinition() {
        super(ID, SpellElementType.AIR, 10, 2, 160, 20,
                12.65, 138.0, 6.35, 24.0,
                "cast_wind_spiral", true);
    }

    @Override public Item getSpellItem() { return ModItems.WIND_SPIRAL_BOOK.get(); }

    @Override
    public void addSpecificConfigDefaults(JsonObject s) {
        // Writes the same keys that getProjectileSpeed, getLiftSpeed and getPullRadius read, with
        // matching fallbacks.
        s.addProperty("projectile_speed_blocks_per_tick", 0.45);
        s.addProperty("lift_speed", 0.27);
        s.addProperty("pull_radius_blocks", 3.0);
    }

    /**
     * Speed is at least 0.05 blocks per tick and is narrowed to float for the launcher. Lift is
     * clamped to 0–1.5 and the pull radius to 0.5–8 blocks, so a configured pull of 20 reads as 8.
     */
    public float getProjectileSpeed() { return (float) Math.max(0.05, num("projectile_speed_blocks_per_tick", 0.45)); }
    public double getLiftSpeed() { return Math.max(0.0, Math.min(1.5, num("lift_speed", 0.27))); }
    public double getPullRadius() { return Math.max(0.5, Math.min(8.0, num("pull_radius_blocks", 3.0))); }

    @Override
    public JsonObject getDefaultMilestones() {
        JsonObject m = new JsonObject();
        m.addProperty("10", MILESTONE_PIERCE);
        m.addProperty("20", MILESTONE_PULL);
        return m;
    }

    @Override
    public Component getMilestoneDescription(String effectId) {
        if (MILESTONE_PIERCE.equals(effectId)) return milestone("pierce");
        // The pull text shows the clamped radius, so the default 3.0 prints as "3".
        if (MILESTONE_PULL.equals(effectId)) return milestone("pull", fmt(getPullRadius()));
        return super.getMilestoneDescription(effectId);
    }

    @Override
    public Object[] getDescriptionArgs(int spellLevel) {
        // Only the projectile range at this level is passed to the description.
        return new Object[]{ fmt(getProjectileRange(spellLevel)) };
    }

    @Override
    protected void cast(ServerPlayer player, int spellLevel, LivingEntity target) {
        WindSpiralProjectile spiral = new WindSpiralProjectile(player.m_9236_(), player, spellLevel);

        // Spawn point at the caster's hand: 0.7 ahead and 0.3 to the right.
        double range = getProjectileRange(spellLevel);
        // Converts the yaw from degrees to radians, since 0.017453292 is π/180.
        float yawRad = player.m_146908_() * 0.017453292F;
        // The offsets are 0.7 and 0.3 blocks along two yaw-based horizontal axes, and the height
        // is 0.2 above the player's position.
        Vec3 hand = new Vec3(
                player.m_20185_() - Mth.m_14031_(yawRad) * 0.7 - Mth.m_14089_(yawRad) * 0.3,
                player.m_20186_() + 0.2,
                player.m_20189_() + Mth.m_14089_(yawRad) * 0.7 - Mth.m_14031_(yawRad) * 0.3);

        // Launch locked from the hand; the range is measured from the returned start point.
        Vec3 start = SpellProjectileLauncher.shootLockedFrom(player, spiral, hand, range, getProjectileSpeed());
        // The range is measured from the start point the launcher returns rather than from hand,
        // and it adds one block to the spell range.
        spiral.setRange(start, range + 1.0);
        // The projectile is added to the level only after it has been launched and its range set.
        player.m_9236_().m_7967_(spiral);

        // Plays the flight sound with the spiral as its entity, on the PLAYERS source at volume
        // 0.9; it is separate from getCastSound.
        player.m_9236_().m_6269_(null, spiral,
                ModSounds.MAGE_WIND_SPIRAL.get(),
                SoundSource.PLAYERS, 0.9F, 1.0F);
    }

    @Override
    public SoundEvent getCastSound() { return SoundEvents.f_11893_; }
    /**
     * The cast sound plays at 0.6 volume and a high 1.8 pitch.
     */
    @Override public float getCastSoundVolume() { return 0.6F; }
    @Override public float getCastSoundPitch() { return 1.8F; }
}
