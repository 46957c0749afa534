// Stand-in for Forge: net.minecraftforge.entity.PartEntity, only the members this mod calls.
package net.minecraftforge.entity;

import net.minecraft.world.entity.Entity;

/** A hitbox piece of a larger entity; hits on it count for the parent. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.m_6095_(), parent.m_9236_());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
