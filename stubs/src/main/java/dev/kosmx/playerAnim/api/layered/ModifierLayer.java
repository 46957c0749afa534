// Stand-in for playerAnimator: dev.kosmx.playerAnim.api.layered.ModifierLayer, only the members this mod calls.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;

/** A layer holding one animation plus its modifiers; a fade is recorded and the swap happens at once. */
public class ModifierLayer<T extends IAnimation> implements IAnimation {
    /**
     * Modifiers are only listed and never applied, so a SpeedModifier changes no timing; in
     * playerAnimator each one wraps the animation's tick.
     */
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private T animation;
    private AbstractFadeModifier lastFade;

    public ModifierLayer() {
        this(null);
    }

    public ModifierLayer(T animation, AbstractModifier... modifiers) {
        this.animation = animation;
        this.modifiers.addAll(Arrays.asList(modifiers));
    }

    public T getAnimation() {
        return animation;
    }

    public void setAnimation(T animation) {
        this.animation = animation;
    }

    public void replaceAnimationWithFade(AbstractFadeModifier fadeModifier, T newAnimation) {
        this.lastFade = fadeModifier;
        this.animation = newAnimation;
    }

    public AbstractFadeModifier getLastFade() {
        return lastFade;
    }

    public void addModifierLast(AbstractModifier modifier) {
        modifiers.add(modifier);
    }

    public List<AbstractModifier> getModifiers() {
        return Collections.unmodifiableList(modifiers);
    }
}
