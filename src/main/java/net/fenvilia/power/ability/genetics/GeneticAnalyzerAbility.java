/*
 * Defines an ability that scans a target for genetic traits when activated, only on the server and
 * only for players. With no panel configured, the scan goes through GeneticAnalyzer's plain
 * overload. With a panel, each report is turned into an EntityScan panel snapshot and sent by
 * network packet to the operator. range limits the scan distance, and bonusPower names a power
 * passed to the analyzer. Both constructors fill the same fields, and the shorter one fixes the
 * panel to empty.
 */
package net.fenvilia.power.ability.genetics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;
import net.fenvilia.genetics.GeneticAnalyzer;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.utility.EntityScanAbility;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class GeneticAnalyzerAbility extends Ability {
    /**
     * range defaults to 2.0 and must lie between 0.1 and 64.0. bonus_power defaults to the
     * biological_aptitude identifier and is only parsed, so the power need not exist. panel stays
     * empty unless it is given.
     */
    public static final MapCodec<GeneticAnalyzerAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.doubleRange(0.1, 64.0).optionalFieldOf("range", 2.0D).forGetter(ability -> ability.range),
            Identifier.CODEC.optionalFieldOf("bonus_power",
                    Identifier.parse("fenvilia:special_power/biological_aptitude"))
                    .forGetter(ability -> ability.bonusPower),
            EntityScanAbility.Panel.CODEC.optionalFieldOf("panel").forGetter(ability -> ability.panel),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec())
            .apply(instance, GeneticAnalyzerAbility::new));

    private final double range;
    private final Identifier bonusPower;
    /**
     * When empty, firstTick takes the plain scan path; when present, it takes the packet path.
     */
    private final Optional<EntityScanAbility.Panel> panel;

    /** Creates a chat-output genetic analyser. */
    public GeneticAnalyzerAbility(double range, Identifier bonusPower, AbilityProperties properties,
            AbilityStateManager state, List<EnergyBarUsage> usages) {
        // Delegates with an empty panel, so an ability built this way always uses the plain scan.
        this(range, bonusPower, Optional.empty(), properties, state, usages);
    }

    /** Creates a genetic analyser with optional EntityScan panel output. */
    public GeneticAnalyzerAbility(double range, Identifier bonusPower, Optional<EntityScanAbility.Panel> panel,
            AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> usages) {
        super(properties, state, usages);
        this.range = range;
        this.bonusPower = bonusPower;
        this.panel = panel;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.GENETIC_ANALYZER.get();
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Returning on the client keeps the scan, and any packet it sends, to a single server-side
        // run.
        if (entity.level().isClientSide() || !(entity instanceof Player player)) {
            return;
        }
        if (panel.isEmpty()) {
            GeneticAnalyzer.scan(player, range, bonusPower);
        } else if (player instanceof ServerPlayer serverPlayer) {
            // The callback runs for each target report. The snapshot receives the player, the
            // target, the range, this instance's reference as a string and the report rows.
            GeneticAnalyzer.scan(player, range, bonusPower, (target, report) -> PacketDistributor.sendToPlayer(serverPlayer,
                    panel.get().snapshot(player, target, range, instance.getReference().toString(), report.rows())));
        }
    }

    public static final class Serializer extends FenviliaAbilitySerializer<GeneticAnalyzerAbility> {
        @Override
        public MapCodec<GeneticAnalyzerAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, GeneticAnalyzerAbility> documentation,
                HolderLookup.Provider registries) {
            documentation.setDescription("On activation, privately reports the living target's raw genetic traits. The optional bonus_power enables special-power names and overall ratings; it need not exist yet.")
                    .addOptional("range", TYPE_DOUBLE, "Maximum line-of-sight scanning distance in blocks.", 2.0D)
                    .addOptional("bonus_power", TYPE_IDENTIFIER,
                            "Power held by the operator to reveal advanced information.",
                            "fenvilia:special_power/biological_aptitude");
            // The documented default "chat" is descriptive only; the codec has no such value and
            // just leaves panel empty.
            documentation.addOptional("panel", SettingType.simple("object"),
                    "Shared EntityScan panel settings. Omit for legacy chat output. lifetime_ticks=0 retains the snapshot while looking at its target. Research and information visibility are identical for both output modes.", "chat");
        }
    }
}
