// Stand-in for playerAnimator: dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer, only the members this mod calls.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

/** Plays one keyframe animation (no pose maths here): keeps the data and first-person settings. */
public class KeyframeAnimationPlayer implements IAnimation {
    /**
     * The data is only held and never advanced: in playerAnimator this player steps through the
     * keyframes each tick and stops once a non-looping animation ends.
     */
    private final KeyframeAnimation data;
    private FirstPersonMode firstPersonMode = FirstPersonMode.NONE;
    private FirstPersonConfiguration firstPersonConfiguration = new FirstPersonConfiguration(false, false, false, false);

    public KeyframeAnimationPlayer(KeyframeAnimation animation) {
        this.data = animation;
    }

    public KeyframeAnimation getData() {
        return data;
    }

    public KeyframeAnimationPlayer setFirstPersonMode(FirstPersonMode mode) {
        this.firstPersonMode = mode;
        return this;
    }

    public FirstPersonMode getFirstPersonMode() {
        return firstPersonMode;
    }

    public KeyframeAnimationPlayer setFirstPersonConfiguration(FirstPersonConfiguration configuration) {
        this.firstPersonConfiguration = configuration;
        return this;
    }

    public FirstPersonConfiguration getFirstPersonConfiguration() {
        return firstPersonConfiguration;
    }
}
