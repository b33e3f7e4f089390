// Stand-in for Palladium's ArmSetting: only the members Fenvilia uses.
package net.threetag.palladium.entity;

public class ArmSetting {
}
