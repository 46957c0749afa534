// Stand-in for Minecraft: net.minecraft.world.entity.EquipmentSlot, only the members this mod calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND(0),
    OFFHAND(0),
    FEET(0),
    LEGS(1),
    CHEST(2),
    HEAD(3);

    private final int index;

    EquipmentSlot(int index) {
        this.index = index;
    }

    /** Index within its group (the armor slots count 0 to 3 from the feet). */
    public int m_20749_() {
        return index;
    }
}
