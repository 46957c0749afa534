// Stand-in for Minecraft: net.minecraft.world.food.FoodData, only the members this mod calls.
package net.minecraft.world.food;

import net.minecraft.world.entity.player.Player;

/** Food level (0-20), saturation and exhaustion: exhaustion eats saturation then food; a full bar heals, an empty one starves. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    public int m_38702_() {
        return foodLevel;
    }

    public void m_38705_(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    /** Eating: food goes up by the nutrition (to 20), saturation by nutrition x modifier x 2 (to the food level). */
    public void m_38707_(int nutrition, float saturationModifier) {
        foodLevel = Math.min(foodLevel + nutrition, 20);
        saturationLevel = Math.min(saturationLevel + nutrition * saturationModifier * 2.0F, foodLevel);
    }

    public void m_38703_(float exhaustion) {
        exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F);
    }

    public void m_38710_(Player player) {
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        boolean hurt = player.m_21223_() > 0.0F && player.m_21223_() < player.m_21233_();
        if (saturationLevel > 0.0F && hurt && foodLevel >= 20) {
            if (++tickTimer >= 10) {
                float spent = Math.min(saturationLevel, 6.0F);
                player.m_5634_(spent / 6.0F);
                m_38703_(spent);
                tickTimer = 0;
            }
        } else if (foodLevel >= 18 && hurt) {
            if (++tickTimer >= 80) {
                player.m_5634_(1.0F);
                m_38703_(6.0F);
                tickTimer = 0;
            }
        } else if (foodLevel <= 0) {
            if (++tickTimer >= 80) {
                if (player.m_21223_() > 1.0F) player.m_6469_(player.m_269291_().starve(), 1.0F);
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }
}
