// Stand-in for Minecraft: net.minecraft.world.entity.EquipmentSlot, only the members this mod calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    ;
}
