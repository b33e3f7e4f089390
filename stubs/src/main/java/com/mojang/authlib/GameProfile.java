// Replacement for authlib's GameProfile: only the members Fenvilia uses.
package com.mojang.authlib;

public class GameProfile {
}
