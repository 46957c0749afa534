// Stand-in for playerAnimator: dev.kosmx.playerAnim.api.layered.IAnimation, only the members this mod calls.
package dev.kosmx.playerAnim.api.layered;

/** Something that can sit on a player's animation stack. */
public interface IAnimation {
}
