// Stand-in for playerAnimator: dev.kosmx.playerAnim.api.layered.modifier.SpeedModifier, only the members this mod calls.
package dev.kosmx.playerAnim.api.layered.modifier;

/** Plays the animation at a speed factor. */
public class SpeedModifier extends AbstractModifier {
    public float speed;

    public SpeedModifier(float speed) {
        this.speed = speed;
    }
}
