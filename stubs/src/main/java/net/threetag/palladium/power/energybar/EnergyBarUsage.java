// Stand-in for Palladium's EnergyBarUsage: only the members Fenvilia uses.
package net.threetag.palladium.power.energybar;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

/**
 * What an ability takes from an energy bar ("power#bar") each tick it is enabled. The stand-in
 * keeps no energy bars, so an ability with a usage finds no energy and stays off.
 */
public record EnergyBarUsage(String energyBar, float amount) {

    public static final Codec<EnergyBarUsage> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("energy_bar").forGetter(EnergyBarUsage::energyBar),
            Codec.FLOAT.fieldOf("amount").forGetter(EnergyBarUsage::amount)
    ).apply(i, EnergyBarUsage::new));
}
