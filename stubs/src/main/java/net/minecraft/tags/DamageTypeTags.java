// Stand-in for Minecraft's DamageTypeTags: only the members Fenvilia uses.
package net.minecraft.tags;

public class DamageTypeTags {
}
