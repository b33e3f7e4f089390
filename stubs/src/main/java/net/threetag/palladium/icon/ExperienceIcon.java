// Stand-in for Palladium's ExperienceIcon: only the members Fenvilia uses.
package net.threetag.palladium.icon;

public class ExperienceIcon {
}
