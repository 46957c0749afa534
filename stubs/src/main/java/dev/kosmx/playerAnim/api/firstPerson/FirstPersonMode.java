// Stand-in for playerAnimator: dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode, only the members this mod calls.
package dev.kosmx.playerAnim.api.firstPerson;

public enum FirstPersonMode {
    NONE, THIRD_PERSON_MODEL
}
