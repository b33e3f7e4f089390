// Stand-in for Palladium's PlaySoundAction: only the members Fenvilia uses.
package net.threetag.palladium.logic.action;

public class PlaySoundAction {
}
