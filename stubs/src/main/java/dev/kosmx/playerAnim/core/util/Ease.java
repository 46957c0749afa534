// Stand-in for playerAnimator: dev.kosmx.playerAnim.core.util.Ease, only the members this mod calls.
package dev.kosmx.playerAnim.core.util;

public enum Ease {
    OUTQUAD, INOUTSINE
}
