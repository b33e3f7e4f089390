// Stand-in for Palladium's SettingType: only the members Fenvilia uses.
package net.threetag.palladium.documentation;

public class SettingType {
}
