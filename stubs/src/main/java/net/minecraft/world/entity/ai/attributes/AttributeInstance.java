// Stand-in for Minecraft: net.minecraft.world.entity.ai.attributes.AttributeInstance, only the members this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

/** Base value plus modifiers: value = (base + sum ADDITION) * (1 + sum MULTIPLY_BASE) * product(1 + MULTIPLY_TOTAL). */
public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double baseValue;

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public double m_22115_() {
        return baseValue;
    }

    public void m_22100_(double baseValue) {
        this.baseValue = baseValue;
    }

    @Nullable
    public AttributeModifier m_22111_(UUID id) {
        return modifiers.get(id);
    }

    /** Transient and permanent modifiers are kept alike (nothing is saved). */
    public void m_22125_(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
    }

    public void m_22118_(AttributeModifier modifier) {
        m_22125_(modifier);
    }

    public void m_22120_(UUID id) {
        modifiers.remove(id);
    }

    public void m_22130_(AttributeModifier modifier) {
        modifiers.remove(modifier.m_22209_());
    }

    /**
     * Recomputed on every call, where Minecraft caches the value until the base or a modifier
     * changes; the results match.
     */
    public double m_22135_() {
        double value = baseValue;
        for (AttributeModifier m : modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.ADDITION) value += m.m_22218_();
        }
        double result = value;
        for (AttributeModifier m : modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) result += value * m.m_22218_();
        }
        for (AttributeModifier m : modifiers.values()) {
            if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) result *= 1.0 + m.m_22218_();
        }
        return attribute.m_6740_(result);
    }
}
