// Stand-in for Minecraft: net.minecraft.world.effect.MobEffect, only the members this mod calls.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Attribute, AttributeModifier> attributeModifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory m_19483_() {
        return category;
    }

    /** Whether applyEffectTick runs on this tick of the remaining duration. */
    public boolean m_6584_(int duration, int amplifier) {
        return false;
    }

    public void m_6742_(LivingEntity entity, int amplifier) {
    }

    public MobEffect m_19472_(Attribute attribute, String uuid, double amount, AttributeModifier.Operation operation) {
        // Gives the modifier the fixed name "effect", while vanilla names it after the effect's
        // description id.
        attributeModifiers.put(attribute, new AttributeModifier(UUID.fromString(uuid), "effect", amount, operation));
        return this;
    }

    public double m_7048_(int amplifier, AttributeModifier modifier) {
        return modifier.m_22218_() * (amplifier + 1);
    }

    /** Called when the effect starts (or its amplifier changes) on an entity. */
    public void addAttributeModifiers(LivingEntity entity, int amplifier) {
        // Vanilla passes the entity's attribute map into this method; here each attribute is
        // looked up on the entity itself.
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entrySet()) {
            AttributeInstance instance = entity.m_21051_(e.getKey());
            if (instance == null) continue;
            AttributeModifier m = e.getValue();
            instance.m_22130_(m);
            instance.m_22125_(new AttributeModifier(m.m_22209_(), m.m_22214_() + " " + amplifier,
                    m_7048_(amplifier, m), m.m_22217_()));
        }
    }

    /** Called when the effect ends on an entity. */
    public void removeAttributeModifiers(LivingEntity entity, int amplifier) {
        for (Map.Entry<Attribute, AttributeModifier> e : attributeModifiers.entrySet()) {
            AttributeInstance instance = entity.m_21051_(e.getKey());
            if (instance != null) instance.m_22130_(e.getValue());
        }
    }
}
