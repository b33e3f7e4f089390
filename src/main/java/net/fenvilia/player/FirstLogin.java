/*
 * Registers three player game rules and a login listener, and fills in every attachment a player
 * needs on first login. initializePlayer writes almost everything through
 * PlayerAttachments.initialize, which never overwrites, so it can run on each login. Defaults
 * shared by all players come first; a player already marked INITIALIZED only has derived power,
 * stockpile, unique-power and genome data reconciled. A new player gets rolled attributes, a
 * special power and its dependent values, and INITIALIZED is written only near the end. If the
 * method throws before that point, the values already written stay, and the next login resumes
 * from them.
 */
package net.fenvilia.player;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.gamerules.GameRule;
import net.minecraft.world.level.gamerules.GameRuleCategory;
import net.minecraft.world.level.gamerules.GameRuleType;
import net.minecraft.world.level.gamerules.GameRuleTypeVisitor;
import net.minecraft.world.level.gamerules.GameRules;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.genetics.GenomeData;
import net.fenvilia.genetics.PowerColors;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.StartingDevelopment;
import net.fenvilia.power.genetics.UniquePowerData;
import net.fenvilia.power.stockpile.StockpileData;
import net.fenvilia.power.stockpile.StockpileService;
import net.fenvilia.registry.FenviliaRegistries;

public final class FirstLogin {
    public static final String INITIALIZED = "fenvilia:player/initialized";
    private static final DeferredRegister<GameRule<?>> RULES = DeferredRegister.create(Registries.GAME_RULE, "fenvilia");
    /**
     * Integer rule with default 14 and range 0 to Integer.MAX_VALUE; it seeds a new player's
     * genetic points once, so later changes to it leave existing players alone.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Integer>> GENETIC_POINTS = integerRule("genetic_points_start", 14, Integer.MAX_VALUE);
    /**
     * Float rule looked up by the FENVILIA_FLOAT type name, with a no-op visitor, a lower bound of
     * 0 and default 1.1; its integer view rounds the float, and it supplies the bias for starting
     * attribute rolls.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Float>> STAT_BIAS = RULES.register("stat_bias", () -> new GameRule<>(GameRuleCategory.PLAYER, GameRuleType.valueOf("FENVILIA_FLOAT"), FloatArgumentType.floatArg(0.0F), (visitor, rule) -> {}, Codec.floatRange(0.0F, Float.MAX_VALUE), value -> Math.round(value.floatValue()), 1.1F, FeatureFlagSet.of()));
    /**
     * Percentage chance from 0 to 100, default 10, that a new player is marked natural born.
     */
    public static final DeferredHolder<GameRule<?>, GameRule<Float>> NATURAL_BORN = RULES.register("natural_born", () -> new GameRule<>(GameRuleCategory.PLAYER, GameRuleType.valueOf("FENVILIA_FLOAT"), FloatArgumentType.floatArg(0.0F, 100.0F), (visitor, rule) -> {}, Codec.floatRange(0.0F, 100.0F), value -> Math.round(value.floatValue()), 10.0F, FeatureFlagSet.of()));

    private FirstLogin() {}
    /**
     * Going through Float.toString turns the stored 1.1F into the double 1.1 rather than
     * 1.100000023841858, so the bias that reaches the attribute curve matches the value as
     * written.
     */
    public static double statBias(ServerLevel level) { return Double.parseDouble(Float.toString(level.getGameRules().get(STAT_BIAS.get()))); }
    private static DeferredHolder<GameRule<?>, GameRule<Integer>> integerRule(String id, int value, int maximum) {
        // The same 0..maximum bound is given to both the command argument and the codec, so values
        // typed in a command and values loaded from save data are limited alike.
        return RULES.register(id, () -> new GameRule<>(GameRuleCategory.PLAYER, GameRuleType.INT, IntegerArgumentType.integer(0, maximum), GameRuleTypeVisitor::visitInteger, Codec.intRange(0, maximum), number -> number, value, FeatureFlagSet.of()));
    }

    public static void register(IEventBus bus) {
        // RULES has to be attached to the mod bus passed in here, because the holders above
        // resolve only after registration; the login listener goes on the game event bus instead.
        RULES.register(bus);
        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer player) initializePlayer(player);
        });
    }

    public static boolean initializePlayer(LivingEntity player) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        // These defaults and the base genetic powers run on every login, before the
        // returning-player check, so attachments added later still get filled in for existing
        // players.
        PlayerAttachments.initialize(player, "fenvilia:stamina/max", 100);
        PlayerAttachments.initialize(player, "fenvilia:stamina", 100);
        PlayerAttachments.initialize(player, "fenvilia:mana_stamina/path", 0);
        // Each of the ten body parts starts at 1.
        for (String part : List.of("arm_upper_right", "arm_lower_right", "arm_upper_left", "arm_lower_left", "leg_upper_right", "leg_lower_right", "leg_upper_left", "leg_lower_left", "head", "body")) PlayerAttachments.initialize(player, "fenvilia:body_part/" + part, 1);
        GeneticPowers.giveBase(player);
        // Returning players only get their derived data brought up to date
        if (PlayerAttachments.<Boolean>get(player, INITIALIZED)) {
            PowerColors.initialize(player);
            StockpileService.reconcile(player);
            UniquePowerData.reconcile(player);
            GenomeData.capture(player);
            return false;
        }

        GameRules rules = level.getGameRules();
        RandomSource random = player.getRandom();
        StartingDevelopment.initializeMissing(player);
        PlayerAttachments.initialize(player, "fenvilia:cybernetics/stability", 0);
        // Takes the rule value at the moment of first login.
        PlayerAttachments.initialize(player, "fenvilia:genetic/points", rules.get(GENETIC_POINTS.get()));
        PlayerAttachments.initialize(player, "fenvilia:base_abilities/skillpoints", 5);
        for (String path : List.of("px/special_power2", "px/special_power3", "weakness1", "weakness2", "weakness3", "destabilizer_implant", "attribute_limiter/agility", "attribute_limiter/jump_boost", "attribute_limiter/strength", "attribute_limiter/speed", "attribute_limiter/flight", "attribute_limiter/step_height")) PlayerAttachments.initialize(player, "fenvilia:" + path, 0);
        double bias = statBias(level);
        // Each of the eight attributes gets its own roll through StartingValues.attribute, so the
        // results are independent values from 0 to 100 skewed low by the bias.
        for (String attribute : List.of("vitality", "strength", "speed", "resistance", "toughness", "knockback_resistance", "jump_boost", "agility")) PlayerAttachments.initialize(player, "fenvilia:attribute/" + attribute, StartingValues.attribute(random.nextDouble(), bias));
        PlayerAttachments.initialize(player, "fenvilia:attribute/regeneration", random.nextInt(8));
        // One roll in ten (nextInt(10) equal to 4) grants a flight value from 0 to 100; otherwise
        // flight is 0.
        PlayerAttachments.initialize(player, "fenvilia:attribute/flight", random.nextInt(10) == 4 ? random.nextInt(101) : 0);
        for (String attribute : List.of("fire_resistance", "cold_resistance", "oxygen_independence", "enhanced_vision", "saturation")) PlayerAttachments.initialize(player, "fenvilia:attribute/" + attribute, random.nextBoolean());

        ServerLevel world = level.getServer().overworld();
        // The destruction counter lives on the overworld rather than on the player, so all players
        // share one value, which is set only the first time.
        PlayerAttachments.initialize(world, "fenvilia:destruction", 0);
        // The candidate pool keeps only registry ids that the stockpile and unique-power checks
        // still allow for this player, and an empty pool aborts initialization before INITIALIZED
        // is set.
        List<Integer> available = FenviliaRegistries.randomlyAssignablePowerIds().stream()
                .filter(id -> StockpileData.canRandomlyAssign(player, id))
                .filter(id -> UniquePowerData.available(player, id))
                .toList();
        if (available.isEmpty()) throw new IllegalStateException("No randomly assignable special powers");
        PlayerAttachments.initialize(player, "fenvilia:px/special_power", available.get(random.nextInt(available.size())));
        // Reading the value back rather than using the random pick means that a special power
        // already stored by an earlier, interrupted attempt wins.
        int special = PlayerAttachments.get(player, "fenvilia:px/special_power");
        if (special == 29) UniquePowerData.claim(player, 29);
        if (special == 25 && !StockpileData.owns(player)) StockpileData.claim(player);
        // Power 25 may be moved to the second or third special power slot
        if (special == 25) {
            // Slots 1, 2 and 3 are equally likely; for 2 or 3 the first slot is cleared to 0 and
            // power 25 overwrites the 0 that slot received above, while the local special stays 25
            // for the setup below.
            int slot = random.nextInt(3) + 1;
            if (slot != 1) {
                PlayerAttachments.set(player, "fenvilia:px/special_power", 0);
                PlayerAttachments.set(player, "fenvilia:px/special_power" + slot, 25);
            }
        }
        FenviliaRegistries.SPECIAL_POWERS.get(special).ifPresent(power -> {
            power.initialValues().forEach((id, value) -> PlayerAttachments.initialize(player, id, value));
            // Initial values fill only absent entries, and minimum values then raise an integer to
            // at least the floor: a current 3 with minimum 5 becomes 5, and a current 7 stays 7.
            power.minimumValues().forEach((id, value) -> PlayerAttachments.set(player, id, Math.max(PlayerAttachments.<Integer>get(player, id), value)));
        });
        if (special == 25 || special == 29) {
            String prefix = special == 25 ? "fenvilia:one_for_all/" : "fenvilia:power_manipulation/";
            PlayerAttachments.initialize(player, prefix + "holder", 1);
            // The holder flag is also set on the overworld, overwriting any earlier value there.
            PlayerAttachments.set(world, prefix + "holder", 1);
            if (special == 25) {
                PlayerAttachments.initialize(player, prefix + "current_level", 0);
                PlayerAttachments.initialize(player, prefix + "tolerance_level", 5);
                PlayerAttachments.initialize(player, prefix + "form", 0);
                PlayerAttachments.initialize(player, prefix + "activated", 0);
            }
        }
        // Colors are initialized only after the special power is final.
        PowerColors.initialize(player);
        // Hand and foot claw types are rolled separately, each from 0 to 3.
        PlayerAttachments.initialize(player, "fenvilia:claw_protrusion/type", random.nextInt(4));
        PlayerAttachments.initialize(player, "fenvilia:claw_protrusion/feet/type", random.nextInt(4));
        // nextDouble() × 100 is below 100, so a rule of 100 always marks the player and a rule of
        // 0 never does; the default of 10 gives a 10% chance.
        PlayerAttachments.initialize(player, "fenvilia:player/natural_born", random.nextDouble() * 100.0 < rules.get(NATURAL_BORN.get()));
        if (PlayerAttachments.<Boolean>get(player, "fenvilia:player/natural_born")) GeneticPowers.give(player);
        // Marking the player initialized here means any earlier throw makes the next login retry
        // the new-player path.
        PlayerAttachments.set(player, INITIALIZED, true);
        GenomeData.capture(player);
        return true;
    }
}
