// Stand-in for playerAnimator: dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier, only the members this mod calls.
package dev.kosmx.playerAnim.api.layered.modifier;

public class AbstractFadeModifier {
}
