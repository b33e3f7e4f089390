/*
 * Opens the inventory of the player's ammunition carrier once, on the ability's first tick. The
 * carrier is chosen by the ammunition setting, which is reduced to one flag at construction.
 * Entities that are not players are ignored.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.weapon.Quiver;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class OpenQuiverAbility extends Ability {
    /**
     * Encoding writes the flag back as "bullets" or "arrows". Any other input string decodes as
     * the quiver and re-encodes as "arrows"; for example, "belt" becomes "arrows".
     */
    public static final MapCodec<OpenQuiverAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("ammunition", "arrows")
                    .forGetter(a -> a.bullets ? "bullets" : "arrows"),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, OpenQuiverAbility::new));
    private final boolean bullets;

    public OpenQuiverAbility(String ammunition, AbilityProperties properties,
                             AbilityStateManager state, List<EnergyBarUsage> usages) {
        super(properties, state, usages);
        // An exact, case-sensitive match: "Bullets" selects the quiver.
        bullets = ammunition.equals("bullets");
    }

    /**
     * No side check is made here, so Quiver.open runs on whichever side calls firstTick.
     */
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // -2 selects the bullet belt, -1 the quiver
        if (entity instanceof Player player) Quiver.open(player, bullets ? -2 : -1);
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.OPEN_QUIVER.get();
    }

    public static final class Serializer extends FenviliaAbilitySerializer<OpenQuiverAbility> {
        public MapCodec<OpenQuiverAbility> codec() {
            return CODEC;
        }

        public void addDocumentation(CodecDocumentationBuilder<Ability, OpenQuiverAbility> builder, HolderLookup.Provider registries) {
            builder.addOptional("ammunition", SettingType.simple("String"), "Ammunition container type: quiver or bullet belt.");
            builder.setDescription("Opens the six-slot inventory of the equipped ammunition carrier. Set ammunition to arrows (back quiver, default) or bullets (body belt).");
        }
    }
}
