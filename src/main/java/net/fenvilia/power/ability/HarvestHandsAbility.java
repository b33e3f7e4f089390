/*
 * Lets a player whose main hand is empty harvest blocks in a configured block tag while this
 * ability is enabled. The ability does no per-tick work. register installs a HarvestCheck listener
 * on the NeoForge event bus, and that listener reads the player's enabled instances of this
 * ability and grants harvesting when any instance's tag holds the target block.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class HarvestHandsAbility extends Ability {

    public static final MapCodec<HarvestHandsAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            TagKey.codec(Registries.BLOCK).fieldOf("block_tag").forGetter(ability -> ability.tag),
            propertiesCodec(),
            stateCodec(),
            energyBarUsagesCodec()
    ).apply(instance, HarvestHandsAbility::new));

    /**
     * Block tag read from the block_tag field; each instance keeps its own, so two powers can
     * grant different tags.
     */
    private final TagKey<Block> tag;

    public HarvestHandsAbility(TagKey<Block> tag, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> usages) {
        super(properties, state, usages);
        this.tag = tag;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.HARVEST_HANDS.get();
    }

    /**
     * Call once at setup; every call adds one more listener to the bus.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.HarvestCheck event) -> {
            // Only the main hand counts: any main-hand item leaves the event untouched, while an
            // item in the off hand does not block the grant.
            if (!event.getEntity().getMainHandItem().isEmpty()) {
                return;
            }
            // One matching instance is enough; a block outside every tag keeps whatever result the
            // event already had.
            for (AbilityInstance<HarvestHandsAbility> instance : AbilityLookup.enabledInstances(
                    event.getEntity(), FenviliaAbilities.HARVEST_HANDS.get())) {
                if (event.getTargetBlock().is(instance.getAbility().tag)) {
                    // Only ever sets true, so it never revokes a harvest that the tool or another
                    // listener already allowed.
                    event.setCanHarvest(true);
                }
            }
        });
    }

    public static final class Serializer extends FenviliaAbilitySerializer<HarvestHandsAbility> {

        @Override
        public MapCodec<HarvestHandsAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, HarvestHandsAbility> builder, HolderLookup.Provider provider) {
            builder.setDescription("Allows empty-handed harvesting of blocks in the configured tag while enabled. Does not bypass breaking permissions.");
            builder.add("block_tag", TYPE_STRING, "Block tag without #, such as minecraft:mineable/pickaxe.");
        }
    }
}
