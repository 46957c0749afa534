// Stand-in for playerAnimator: dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier, only the members this mod calls.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.core.util.Ease;

/** A cross-fade of a given length (ticks) and easing. */
public class AbstractFadeModifier extends AbstractModifier {
    protected final int length;
    protected final Ease ease;

    protected AbstractFadeModifier(int length, Ease ease) {
        this.length = length;
        this.ease = ease;
    }

    public static AbstractFadeModifier standardFadeIn(int length, Ease ease) {
        return new AbstractFadeModifier(length, ease);
    }

    public int getLength() {
        return length;
    }

    public Ease getEase() {
        return ease;
    }
}
