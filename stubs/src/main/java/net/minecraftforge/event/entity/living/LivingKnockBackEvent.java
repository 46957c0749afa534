// Stand-in for Forge: net.minecraftforge.event.entity.living.LivingKnockBackEvent, only the members this mod calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

/** Posted before knockback is applied; cancelling means no knockback. */
@net.minecraftforge.eventbus.api.Cancelable
public class LivingKnockBackEvent extends LivingEvent {
    private final float strength;
    private final double ratioX;
    private final double ratioZ;

    public LivingKnockBackEvent(LivingEntity target, float strength, double ratioX, double ratioZ) {
        super(target);
        this.strength = strength;
        this.ratioX = ratioX;
        this.ratioZ = ratioZ;
    }

    public float getStrength() {
        return strength;
    }

    public double getRatioX() {
        return ratioX;
    }

    public double getRatioZ() {
        return ratioZ;
    }
}
