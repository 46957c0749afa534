// Stand-in for the aylelrpgleveling API: com.calnotia.aylelrpgleveling.api.event.CalnotiaNpcSpellCastEvent, only the members this mod calls.
package com.calnotia.aylelrpgleveling.api.event;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Event;

/** An NPC casts a spell another mod may carry out; the one that does marks it handled. */
public class CalnotiaNpcSpellCastEvent extends Event {
    public enum Mode { EXECUTE, DEMO }

    private final LivingEntity caster;
    private final String spellId;
    private final Mode mode;
    private final Vec3 origin;
    private final Vec3 direction;
    private final double range;
    @Nullable
    private final LivingEntity target;
    private boolean handled;

    public CalnotiaNpcSpellCastEvent(LivingEntity caster, String spellId, Mode mode, Vec3 origin, Vec3 direction,
                                     double range, @Nullable LivingEntity target) {
        this.caster = caster;
        this.spellId = spellId;
        this.mode = mode;
        this.origin = origin;
        this.direction = direction;
        this.range = range;
        this.target = target;
    }

    public LivingEntity getCaster() {
        return caster;
    }

    public String getSpellId() {
        return spellId;
    }

    public Mode getMode() {
        return mode;
    }

    public Vec3 getOrigin() {
        return origin;
    }

    public Vec3 getDirection() {
        return direction;
    }

    public double getRange() {
        return range;
    }

    @Nullable
    public LivingEntity getTarget() {
        return target;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled() {
        handled = true;
    }
}
