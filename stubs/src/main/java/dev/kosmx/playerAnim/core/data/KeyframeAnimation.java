// Stand-in for playerAnimator: dev.kosmx.playerAnim.core.data.KeyframeAnimation, only the members this mod calls.
package dev.kosmx.playerAnim.core.data;

/** A loaded player animation, known by its name (no keyframes kept here). */
public class KeyframeAnimation {
    private final String name;

    public KeyframeAnimation(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
