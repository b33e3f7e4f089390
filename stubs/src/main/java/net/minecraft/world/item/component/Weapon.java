// Stand-in for Minecraft's Weapon component (marks an item as a melee weapon): only the members Fenvilia uses.
package net.minecraft.world.item.component;

/** An item used as a weapon: durability lost per attack and how long it disables a blocking shield. */
public record Weapon(int itemDamagePerAttack, float disableBlockingForSeconds) {
}
