// Stand-in for playerAnimator: dev.kosmx.playerAnim.core.data.KeyframeAnimation, only the members this mod calls.
package dev.kosmx.playerAnim.core.data;

public class KeyframeAnimation {
}
