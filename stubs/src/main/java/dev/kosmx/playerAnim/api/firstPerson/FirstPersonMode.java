// Stand-in for playerAnimator: dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode, only the members this mod calls.
package dev.kosmx.playerAnim.api.firstPerson;

public class FirstPersonMode {
}
