// Stand-in for playerAnimator: dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer, only the members this mod calls.
package dev.kosmx.playerAnim.api.layered;

public class KeyframeAnimationPlayer {
}
