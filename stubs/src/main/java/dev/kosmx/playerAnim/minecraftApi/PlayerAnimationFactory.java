// Stand-in for playerAnimator: dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory, only the members this mod calls.
package dev.kosmx.playerAnim.minecraftApi;

public class PlayerAnimationFactory {
}
