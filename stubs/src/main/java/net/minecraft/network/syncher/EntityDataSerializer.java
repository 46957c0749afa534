// Stand-in for Minecraft: net.minecraft.network.syncher.EntityDataSerializer, only the members this mod calls.
package net.minecraft.network.syncher;

import java.util.function.UnaryOperator;

/** A value kind of synced entity data; copy() protects mutable values (stacks, tags, vectors). */
public final class EntityDataSerializer<T> {
    private final String name;
    private final UnaryOperator<T> copier;

    EntityDataSerializer(String name, UnaryOperator<T> copier) {
        this.name = name;
        this.copier = copier;
    }

    public T m_7020_(T value) {
        return value == null ? null : copier.apply(value);
    }

    @Override
    public String toString() {
        return name;
    }
}
