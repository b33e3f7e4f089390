/*
 * Implements a weapon-state condition whose state string selects one of seven checks on the
 * player's held gun, its magazine, extra hands or aiming state. The compact constructor rejects
 * any other string, so test can rely on that list. native_controls, hand_aiming and aiming return
 * early. The other four states need a held weapon and use WeaponService, three of them reading the
 * main-hand magazine.
 */
package net.fenvilia.power.condition;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.hand.ExtraHands;
import net.fenvilia.power.hand.HandWeapons;
import net.fenvilia.weapon.Minigun;
import net.fenvilia.weapon.WeaponComponents;
import net.fenvilia.weapon.WeaponService;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/**
 * Reads the held gun's actual Minecraft item components.
 */
public record WeaponStateCondition(String state) implements Condition {
    /**
     * This list is the whitelist the constructor checks, and its order is not used. A new state
     * added here also needs a branch in test, because an unmatched state falls into the switch
     * default and behaves like can_reload.
     */
    private static final List<String> STATES = List.of(
            "ready", "burst", "needs_bolt", "can_reload", "aiming", "native_controls", "hand_aiming");
    public static final MapCodec<WeaponStateCondition> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(Codec.STRING.fieldOf("state").forGetter(WeaponStateCondition::state)).apply(instance, WeaponStateCondition::new));

    /**
     * This check runs on every construction, including codec decoding, so a misspelled state
     * throws IllegalArgumentException instead of producing a condition that tests the wrong thing.
     */
    public WeaponStateCondition {
        if (!STATES.contains(state)) throw new IllegalArgumentException("Unknown weapon state");
    }

    @Override
    public boolean test(DataContext context) {
        // A minigun in the main hand always counts as native controls, even if HandWeapons manages
        // the player.
        if (state.equals("native_controls") && context.getPlayer() != null && Minigun.is(context.getPlayer().getMainHandItem())) {
            return true;
        }
        // Otherwise native_controls passes when there is no player, or when HandWeapons does not
        // manage the player.
        if (state.equals("native_controls")) return context.getPlayer() == null || !HandWeapons.manages(context.getPlayer());
        // Index 2 is the main source aiming through the extra hands.
        if (state.equals("hand_aiming")) {
            // The count check runs first, so the aiming array is read only when the player has
            // extra hands.
            return context.getPlayer() != null && ExtraHands.count(context.getPlayer()) > 0
                    && ExtraHands.state(context.getPlayer()).gunAiming[2];
        }
        if (state.equals("aiming")) {
            // aiming tests the context entity rather than the player, so any living entity can
            // pass.
            return context.getEntity() instanceof LivingEntity living && WeaponService.isAiming(living);
        }
        Player player = context.getPlayer();
        // The remaining states need a player holding a registered weapon. If the weapon lookup is
        // empty, all four states fail before the magazine is read.
        if (player == null || WeaponService.weapon(player.getMainHandItem()).isEmpty()) return false;
        WeaponComponents.Magazine magazine = WeaponService.magazine(player.getMainHandItem());
        // Example: a magazine with 5 rounds that needs a bolt gives ready false and needs_bolt
        // true, and 0 rounds gives ready false whatever the bolt state. The default branch can
        // only be can_reload, since the constructor admits no other string, and it asks
        // WeaponService about the player rather than reading the magazine.
        return switch (state) {
            case "ready" -> magazine.rounds() > 0 && !magazine.needsBolt();
            case "burst" -> magazine.burst();
            case "needs_bolt" -> magazine.needsBolt();
            default -> WeaponService.canReload(player);
        };
    }

    @Override
    public ConditionSerializer<?> getSerializer() { return FenviliaAbilities.WEAPON_STATE.get(); }

    public static final class Serializer extends ConditionSerializer<WeaponStateCondition> {
        @Override
        public MapCodec<WeaponStateCondition> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Condition, WeaponStateCondition> builder, HolderLookup.Provider registries) {
            builder.setDescription("Reads the held weapon's item components, never scoreboards or player attachments.");
            builder.add("state", SettingType.simple("string"),
                    "ready, burst, needs_bolt, can_reload, aiming, native_controls (selected-weapon input is authoritative), or hand_aiming (actual main source is aiming through extra hands). aiming uses the weapon registry's aimingAbility reference, or a drawn bow.");
        }
    }
}
