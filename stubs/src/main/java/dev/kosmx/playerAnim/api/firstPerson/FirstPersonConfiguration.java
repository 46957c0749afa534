// Stand-in for playerAnimator: dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration, only the members this mod calls.
package dev.kosmx.playerAnim.api.firstPerson;

/** Which arms and held items stay visible in first person. */
public record FirstPersonConfiguration(boolean showRightArm, boolean showLeftArm, boolean showRightItem,
                                       boolean showLeftItem) {
}
