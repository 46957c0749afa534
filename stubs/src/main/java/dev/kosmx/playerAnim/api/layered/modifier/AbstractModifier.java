// Stand-in for playerAnimator: dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier, only the members this mod calls.
package dev.kosmx.playerAnim.api.layered.modifier;

/** Base of the things a ModifierLayer applies to its animation. */
public abstract class AbstractModifier {
}
