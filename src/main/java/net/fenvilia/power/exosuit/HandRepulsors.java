/*
 * Maps chest modules to hand repulsor tiers one through three by their item id's position in IDS.
 * It also decides, for each hand of an entity in powered flight, whether the hand repulsor effect
 * applies.
 */
package net.fenvilia.power.exosuit;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.threetag.palladium.entity.flight.EntityFlightHandler;

/** Chest-mounted hand repulsor tiers and flight hand-effect checks. */
public final class HandRepulsors {
    private static final List<Identifier> IDS = List.of(
            Identifier.parse("fenvilia:hand_repulsors_i"),
            Identifier.parse("fenvilia:hand_repulsors_ii"),
            Identifier.parse("fenvilia:hand_repulsors_iii"));

    public static Identifier id(int tier) { if (tier < 1 || tier > 3) throw new IllegalArgumentException("Hand tier"); return IDS.get(tier - 1); }
    /**
     * indexOf returns -1 for items outside IDS, which gives level 0.
     */
    public static int level(ItemStack module) { return module.isEmpty() ? 0 : IDS.indexOf(BuiltInRegistries.ITEM.getKey(module.getItem())) + 1; }
    public static boolean matches(ItemStack module) { return level(module) > 0; }
    public static boolean supports(ItemStack chest, ItemStack hand) { return SuitModels.validRigPart(chest,1) && matches(hand); }
    public static int tier(ItemStack chest) {
        return !SuitModels.validRigPart(chest,1) ? 0 : ModuleTiers.single(chest, IDS);
    }
    // The declared flight type is unrelated to PoweredFlightType at compile time, hence the casts through Object.
    public static boolean flying(LivingEntity entity) {
        var handler = EntityFlightHandler.get(entity);
        // True only while Palladium flight is active, the flight type is PoweredFlightType, and
        // the suit has power.
        return handler.isFlying() && (Object) handler.getFlightType() instanceof PoweredFlightType
                && SuitEnergy.powered(entity);
    }
    public static boolean propelling(LivingEntity entity) {
        var handler = EntityFlightHandler.get(entity);
        // The cast runs only once flying has confirmed the type, because && stops evaluation when
        // flying is false.
        return flying(entity) && ((PoweredFlightType) (Object) handler.getFlightType()).isPropelling(entity);
    }
    public static boolean emptyHand(LivingEntity entity, boolean left) {
        // Picks the item by arm side. For a right-handed entity, left = true reads the offhand.
        ItemStack held = entity.getMainArm() == (left ? HumanoidArm.LEFT : HumanoidArm.RIGHT)
                ? entity.getMainHandItem() : entity.getOffhandItem();
        return held.isEmpty();
    }
    public static boolean handEffect(LivingEntity entity, boolean left) {
        // Index 0 stands for the left hand and 1 for the right in both RepulsorAbility.aiming and
        // SuitTelemetry.charge. The effect needs an empty hand, no aiming, zero charge and no
        // wrist-missile aiming on that side.
        return flying(entity) && tier(entity.getItemBySlot(EquipmentSlot.CHEST)) > 0
                && emptyHand(entity, left) && !RepulsorAbility.aiming(entity, left ? 0 : 1)
                && entity.getData(SuitTelemetry.charge(left ? 0 : 1)) == 0
                && !WristMissiles.aiming(entity, left);
    }
    private HandRepulsors() {}
}
