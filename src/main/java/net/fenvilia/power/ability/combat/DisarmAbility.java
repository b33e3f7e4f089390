/*
 * Takes items out of the hands of a targeted living entity and gives them to the user. On the
 * first tick, on the server only, it stores which arm a player will use for the grab, finds a
 * target within range through Targeting.hit, and calls transfer. Both action lists run only when
 * transfer reports that at least one stack moved. transfer is public and static, so other code can
 * call it: it clears each matching hand slot on the target and places the stack in the taker's
 * empty main hand, then the empty off hand, then a player's inventory, or drops it.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.EntityHitResult;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.utility.MotorSkillAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Steals held items from a targeted living creature. */
public final class DisarmAbility extends Ability {
    /**
     * The codec rejects ranges outside 0–64 blocks; the default is 2.
     */
    public static final MapCodec<DisarmAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(0, 64).optionalFieldOf("range", 2D).forGetter(a -> a.range),
            Identifier.CODEC.optionalFieldOf("item_tag").forGetter(a -> a.itemTag),
            Action.LIST_CODEC.optionalFieldOf("success_actions", List.of()).forGetter(a -> a.successActions),
            Action.LIST_CODEC.optionalFieldOf("target_actions", List.of()).forGetter(a -> a.targetActions),
            propertiesCodec(),
            stateCodec(),
            energyBarUsagesCodec()
    ).apply(i, DisarmAbility::new));

    private final double range;
    /**
     * When empty, any held item may be taken; otherwise only items in this item tag.
     */
    private final Optional<Identifier> itemTag;
    private final List<Action> successActions;
    private final List<Action> targetActions;

    /**
     * Delegates with no tag filter and no actions.
     */
    public DisarmAbility(double range, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        this(range, Optional.empty(), List.of(), List.of(), p, s, e);
    }
    public DisarmAbility(double range, Optional<Identifier> itemTag, List<Action> successActions, List<Action> targetActions, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        super(p, s, e);
        this.range = range;
        this.itemTag = itemTag;
        this.successActions = List.copyOf(successActions);
        this.targetActions = List.copyOf(targetActions);
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.DISARM.get(); }

    /**
     * Runs once per activation and does the whole disarm immediately; nothing continues on later
     * ticks.
     */
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide()) return;
        // Remember the free arm for the grab animation.
        if (entity instanceof Player player) {
            // Uses the main arm if the main hand is empty or the off hand is full; otherwise it
            // uses the opposite arm. Example: a right-handed player holding a sword with an empty
            // off hand gets LEFT, which is stored as 1.
            var arm = player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty()
                    ? player.getMainArm() : player.getMainArm().getOpposite();
            // Stored as 0 for the right arm and 1 for the left.
            PlayerAttachments.set(player,
                    "fenvilia:combat_specialist/disarm_arm",
                    arm == HumanoidArm.RIGHT ? 0 : 1);
        }
        // Returns quietly if nothing is hit, or if the hit entity is not living.
        if (!(Targeting.hit(entity, range) instanceof EntityHitResult hit) || !(hit.getEntity() instanceof LivingEntity target)) return;
        if (transfer(entity, target, itemTag)) {
            // Success actions run in the taker's entity context and target actions in the
            // target's, not in the ability's context.
            Action.runList(successActions, DataContext.forEntity(entity));
            Action.runList(targetActions, DataContext.forEntity(target));
        }
    }

    public static boolean transfer(LivingEntity taker, LivingEntity target, Optional<Identifier> itemTag) {
        // When MotorSkillAbility.active reports true for the target with argument 2, nothing is
        // taken and false is returned.
        if (MotorSkillAbility.active(target, 2)) return false;
        boolean moved = false;
        for (var slot : List.of(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND)) {
            // Copying before the slot is cleared keeps the stack intact after setItemSlot replaces
            // it with EMPTY.
            var stack = target.getItemBySlot(slot).copy();
            // Empty slots and stacks outside the tag are skipped without stopping the loop, so the
            // off hand is still checked.
            if (stack.isEmpty() || (itemTag.isPresent() && !stack.is(TagKey.create(Registries.ITEM, itemTag.get())))) continue;
            target.setItemSlot(slot, ItemStack.EMPTY);
            moved = true;
            // The main hand is filled first, so the second stack can only land in the off hand.
            // Example: a taker with both hands empty, facing a target holding a sword and a
            // shield, gets the sword in the main hand and the shield in the off hand.
            if (taker.getMainHandItem().isEmpty()) taker.setItemSlot(EquipmentSlot.MAINHAND, stack);
            else if (taker.getOffhandItem().isEmpty()) taker.setItemSlot(EquipmentSlot.OFFHAND, stack);
            else if (taker instanceof Player holder) { if (!holder.getInventory().add(stack)) holder.drop(stack, false); }
            else if (taker.level() instanceof ServerLevel level) {
                // A non-player taker with both hands full drops the stack at its own location.
                taker.spawnAtLocation(level, stack);
            }
        }
        // Marks the inventory changed after the loop, whether or not anything moved.
        if (taker instanceof Player holder) holder.getInventory().setChanged();
        return moved;
    }

    /**
     * Links CODEC to the ability registry entry and supplies the generated documentation text.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<DisarmAbility> {
        @Override public MapCodec<DisarmAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, DisarmAbility> doc, HolderLookup.Provider r) {
            doc.addOptional("range", SettingType.simple("Number"), "Maximum targeting distance in blocks.");
            doc.addOptional("success_actions", SettingType.simple("List"), "Actions executed only after the operation succeeds.");
            doc.addOptional("target_actions", SettingType.simple("List"), "Actions executed on the selected target.");
            doc.setDescription("Transfers held items into empty main/off hands, then inventory; drops overflow. Captures the free physical arm for the grab animation once per activation.");
            doc.add("item_tag", TYPE_STRING, "Optional tag restricting which held items may be taken.");
        }
    }
}
