// Stand-in for Minecraft: net.minecraft.world.food.FoodProperties, only the members the stand-in's eating calls.
package net.minecraft.world.food;

/** What a food gives when eaten: nutrition (food points) and a saturation modifier. */
public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;

    public FoodProperties(int nutrition, float saturationModifier) {
        this.nutrition = nutrition;
        this.saturationModifier = saturationModifier;
    }

    public int m_38744_() { return nutrition; }
    public float m_38745_() { return saturationModifier; }
}
