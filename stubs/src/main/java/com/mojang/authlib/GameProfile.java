// Stand-in for authlib: com.mojang.authlib.GameProfile, only the members this mod calls.
package com.mojang.authlib;

public class GameProfile {
}
