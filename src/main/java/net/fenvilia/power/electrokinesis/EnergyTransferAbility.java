/*
 * An ability whose single configured operation selects its behavior. On the first tick, each
 * one-shot operation makes one call into an electrokinesis helper with a direction or bolt-side
 * argument. A "controller" instance instead drives every electrokinesis subsystem on each enabled
 * tick, and on the server it stops electrical energy when it ends.
 */
package net.fenvilia.power.electrokinesis;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class EnergyTransferAbility extends Ability {
    /**
     * The operation defaults to "controller". redstone_delivery_cost must lie in -1..600000 or
     * decoding fails, and it defaults to 15000. The remaining three fields are the standard
     * ability properties, state and energy bar usages, passed to the constructor in that order.
     */
    public static final MapCodec<EnergyTransferAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.optionalFieldOf("operation", "controller").forGetter(a -> a.operation),
            Codec.intRange(-1, 600000).optionalFieldOf("redstone_delivery_cost", 15000).forGetter(a -> a.redstoneCost),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, EnergyTransferAbility::new));
    private final String operation; private final int redstoneCost;
    public EnergyTransferAbility(String operation, int redstoneCost, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> u){super(p,s,u);this.operation=operation;this.redstoneCost=redstoneCost;}
    /**
     * The intensity and output pairs pass +1 or -1, and the bolt operations pass side 0 or 1.
     * "controller" and any unknown string hit the default branch and do nothing.
     */
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        switch(operation){case "intensity_up"->EnergyTransfer.intensity(entity,1);case "intensity_down"->EnergyTransfer.intensity(entity,-1);
            case "output_up"->ElectricalBolts.select(entity,1);case "output_down"->ElectricalBolts.select(entity,-1);
            case "pure_toggle"->PureEnergy.toggle(entity);case "pure_traverse"->ElectricalTraversal.activate(entity);case "bolt_left"->ElectricalBolts.queue(entity,instance,0);case "bolt_right"->ElectricalBolts.queue(entity,instance,1);default->{}}
    }
    @Override public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Every subsystem advances only for the controller operation. Pure energy runs first, and
        // only the transfer update receives the redstone cost.
        if(enabled&&operation.equals("controller")){
            PureEnergy.tick(entity,instance); ElectricalTraversal.tick(entity,instance); EnergyTransfer.update(entity,instance,redstoneCost);
            ElectricalBolts.tick(entity,instance); ElectricalStreams.tick(entity,instance); ElectricalDischarge.tick(entity,instance); ElectricalChains.tick(entity);
        }
        return true;
    }
    /**
     * The teardown is tied to the controller and skipped on the client, so one-shot instances
     * ending never stop the shared energy state.
     */
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance){ if(operation.equals("controller")&&!entity.level().isClientSide()) ElectricalEnergy.stop(entity); }
    @Override public AbilitySerializer<?> getSerializer(){ return FenviliaAbilities.ELECTROKINESIS.get(); }
    /**
     * The serializer hands out CODEC and documents both optional settings with the same defaults
     * the codec uses.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<EnergyTransferAbility>{public MapCodec<EnergyTransferAbility> codec(){return CODEC;} public void addDocumentation(CodecDocumentationBuilder<Ability,EnergyTransferAbility> b, HolderLookup.Provider p){b.setDescription("Electrokinesis's single RF/transfer controller; atomic native transfers, per-player stamina interval and bounded redstone/overcharge behavior."); b.addOptional("operation",SettingType.simple("String"),"controller, intensity_up or intensity_down.","controller"); b.addOptional("redstone_delivery_cost",SettingType.simple("Integer"),"RF/t for signal 15. Negative disables redstone delivery.",15000);}}
}
