// Stand-in for playerAnimator: dev.kosmx.playerAnim.api.layered.ModifierLayer, only the members this mod calls.
package dev.kosmx.playerAnim.api.layered;

public class ModifierLayer {
}
