/*
 * Moves raw XP from a player being aimed at into the player holding the ability. On the server,
 * every interval ticks, tick targets along the holder's aim within range through Targeting.hit. If
 * the hit entity is a player, tick calls transfer, which caps the amount at what experience
 * reports for the donor. Both experience and transfer are static and can be used without an
 * ability instance.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.EntityHitResult;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.ability.combat.Targeting;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class ExperienceTransferAbility extends Ability {

    /**
     * When omitted, range is 30 blocks, xp_points is 5 and tick_interval is 1, meaning every tick.
     */
    public static final MapCodec<ExperienceTransferAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.doubleRange(0.1, 128).optionalFieldOf("range", 30D).forGetter(a -> a.range),
            Codec.intRange(1, 10_000).optionalFieldOf("xp_points", 5).forGetter(a -> a.points),
            Codec.intRange(1, 1200).optionalFieldOf("tick_interval", 1).forGetter(a -> a.interval),
            Ability.propertiesCodec(),
            Ability.stateCodec(),
            Ability.energyBarUsagesCodec()
    ).apply(i, ExperienceTransferAbility::new));

    private final double range;
    private final int points;
    private final int interval;

    public ExperienceTransferAbility(double range, int points, int interval,
                                     AbilityProperties properties, AbilityStateManager states,
                                     List<EnergyBarUsage> usages) {
        super(properties, states, usages);
        this.range = range;
        this.points = points;
        this.interval = interval;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.EXPERIENCE_TRANSFER.get();
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // tickCount modulo interval spaces the transfers, so an interval of 20 moves points about
        // once per second. Both the holder and the target must be players; a miss or any other
        // entity does nothing.
        if (enabled && !entity.level().isClientSide() && entity instanceof Player receiver
                && entity.tickCount % interval == 0
                && Targeting.hit(entity, range) instanceof EntityHitResult hit
                && hit.getEntity() instanceof Player donor) {
            transfer(donor, receiver, points);
        }
        return true;
    }

    /**
     * Converts level and progress into total raw XP using the level-cost formulas. Level 20 gives
     * 2.5 × 400 − 40.5 × 20 + 360 = 550, and the filled fraction of the next level, rounded, is
     * added to that.
     */
    public static int experience(Player player) {
        double l = player.experienceLevel;
        double total = l <= 16 ? l * l + 6 * l
                : l <= 31 ? 2.5 * l * l - 40.5 * l + 360
                : 4.5 * l * l - 162.5 * l + 2220;
        // The sum is clamped so that very high levels cannot overflow the int result.
        return (int) Math.min(Integer.MAX_VALUE, total + Math.round(player.experienceProgress * player.getXpNeededForNextLevel()));
    }

    public static int transfer(Player donor, Player receiver, int points) {
        // Transferring to oneself or asking for zero or fewer points changes nothing and reports
        // 0.
        if (donor == receiver || points <= 0) return 0;
        // The amount is capped by the donor's computed XP, so asking for 5 from a donor holding 3
        // moves only 3.
        int amount = Math.min(points, experience(donor));
        if (amount > 0) {
            // A negative amount removes points from the donor before the same amount is added to
            // the receiver, and the method returns how many points moved.
            donor.giveExperiencePoints(-amount);
            receiver.giveExperiencePoints(amount);
        }
        return amount;
    }

    /**
     * Supplies the codec and the documentation for the range, points and interval settings.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<ExperienceTransferAbility> {
        @Override
        public MapCodec<ExperienceTransferAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, ExperienceTransferAbility> b,
                                     HolderLookup.Provider p) {
            b.setDescription("Transfer XP from the player being aimed at. Solid blocks stop targeting. Only available XP is transferred.");
            b.addOptional("range", SettingType.doubleRange(0.1, 128), "Targeting range.", 30);
            b.addOptional("xp_points", SettingType.intRange(1, 10_000), "Raw XP points per transfer.", 5);
            b.addOptional("tick_interval", SettingType.intRange(1, 1200), "Ticks between transfers.", 1);
        }
    }
}
