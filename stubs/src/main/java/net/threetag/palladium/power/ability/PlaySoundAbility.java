// Stand-in for Palladium's PlaySoundAbility: only the members Fenvilia uses.
package net.threetag.palladium.power.ability;

public class PlaySoundAbility {
}
