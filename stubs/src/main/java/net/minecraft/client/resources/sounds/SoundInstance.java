// Stand-in for Minecraft's SoundInstance: only the members Fenvilia uses.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

/** A sound to play: which event and where. */
public interface SoundInstance {
    Identifier getIdentifier();

    double getX();

    double getY();

    double getZ();
}
