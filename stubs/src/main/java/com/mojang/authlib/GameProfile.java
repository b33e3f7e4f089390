// Replacement for authlib's GameProfile: only the members Fenvilia uses.
package com.mojang.authlib;

import java.util.UUID;

/** A player's identity: id and name. */
public record GameProfile(UUID id, String name) {
}
