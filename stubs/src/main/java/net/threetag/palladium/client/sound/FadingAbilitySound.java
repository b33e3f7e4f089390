// Stand-in for Palladium's FadingAbilitySound: only the members Fenvilia uses.
package net.threetag.palladium.client.sound;

public class FadingAbilitySound {
}
