/*
 * A configurable Palladium ability whose behaviour is chosen by a mode string. Activation, held
 * ticks, release and melee hits each act only for certain modes, and they work on the server side
 * only. Reserve, output, overload and transfer state are handled through StockpileService, and mob
 * holders are handled through StockpileRelay. The output_mode selector of the same power supplies
 * a numeric output index.
 */
package net.fenvilia.power.stockpile;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.genetics.GeneticAnalyzer;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class StockpileAbility extends Ability {
    /**
     * mode is required. body_part defaults to arm_right, adjustment to 8 within 1-100, on_release
     * to false, and impact is optional.
     */
    public static final MapCodec<StockpileAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("mode").forGetter(a -> a.mode),
            Codec.STRING.optionalFieldOf("body_part", "arm_right").forGetter(a -> a.part),
            Codec.intRange(1, 100).optionalFieldOf("adjustment", 8).forGetter(a -> a.adjustment),
            Codec.BOOL.optionalFieldOf("on_release", false).forGetter(a -> a.release),
            StockpileImpactAction.CODEC.codec().optionalFieldOf("impact").forGetter(a -> a.impact),
            Ability.propertiesCodec(), Ability.stateCodec(), Ability.energyBarUsagesCodec()).apply(i, StockpileAbility::new));
    private final String mode, part; private final int adjustment; private final boolean release; private final Optional<StockpileImpactAction> impact;
    public StockpileAbility(String mode, String part, int adjustment, boolean release, Optional<StockpileImpactAction> impact, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> usages) {
        super(properties, state, usages);
        // The body part is validated only in damage mode, so other modes accept any string.
        if (!List.of("lifecycle","increase","decrease","adjust","toggle","damage","transfer","retrieve","melee","previous").contains(mode)) throw new IllegalArgumentException("Unknown Stockpile mode");
        if (mode.equals("damage") && !StockpileService.parts().contains(part)) throw new IllegalArgumentException("Unknown Stockpile body part");
        this.mode = mode; this.part = part; this.adjustment = adjustment; this.release = release; this.impact = impact;
    }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.STOCKPILE.get(); }
    public void firstTick(LivingEntity e, AbilityInstance<?> instance) {
        if (e.level().isClientSide()) return;
        // Turning on requires activated to be 0 and the holder to be functional, while turning off
        // is always allowed. So 0 with functional becomes 1, and 1 becomes 0.
        if (mode.equals("toggle")) StockpileService.set(e, "activated", StockpileService.get(e, "activated") == 0 && StockpileService.functional(e) ? 1 : 0);
        if (mode.equals("previous")) {
            var selector = instance.getPowerInstance().getAbilities().get("output_mode");
            // The active key must parse as an integer. It steps back by one modulo 9, so "0" wraps
            // to floorMod(-1, 9) = 8.
            if (selector != null) ModeSwitchAbility.setMode(e, selector, String.valueOf(Math.floorMod(Integer.parseInt(ModeSwitchAbility.getActiveKey(selector))-1, 9)));
        }
        // With on_release set, the overload is applied in lastTick instead.
        if (mode.equals("damage") && !release) StockpileService.overload(e, part, adjustment);
        if (mode.equals("transfer") && e instanceof Player p) {
            LivingEntity target = GeneticAnalyzer.target(p, 3.0);
            // Player targets go through StockpileService.transfer. Any other living target becomes
            // a relay deposit, and a null target fails both tests.
            boolean success = target instanceof Player player ? StockpileService.transfer(p, player, 0, false)
                    : target instanceof LivingEntity living && StockpileRelay.deposit(p, living);
            if (!success && p instanceof ServerPlayer sp) sp.sendOverlayMessage(Component.literal("Look at a living target within 3 blocks. Transfer requires 100% tolerance; players need 2 genetic points."));
        }
        if (mode.equals("retrieve") && e instanceof Player p) {
            List<Mob> mobs = p.level().getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(4.0), StockpileRelay::ready);
            // Only the nearest ready mob within 4 blocks is used, and adjustment serves as the
            // destination slot.
            mobs.stream().min(Comparator.comparingDouble(p::distanceToSqr)).ifPresent(m -> StockpileRelay.retrieve(p, m, adjustment));
        }
    }
    @Override public boolean tick(LivingEntity e, AbilityInstance<?> instance, boolean input) {
        // Runs only while input is held on the server, and it always reports success so the
        // ability keeps running.
        if (!input || e.level().isClientSide()) return true;
        if (mode.equals("lifecycle")) StockpileService.maintain(e);
        if (mode.equals("increase") || mode.equals("decrease") || mode.equals("adjust")) {
            var selector = instance.getPowerInstance().getAbilities().get("output_mode");
            int out = selector == null ? 0 : Integer.parseInt(ModeSwitchAbility.getActiveKey(selector));
            // adjust lowers output while sneaking and raises it otherwise, increase adds 1 and
            // decrease subtracts 1. Without a selector the output index is 0.
            StockpileService.output(e, out, mode.equals("adjust") ? (e.isShiftKeyDown() ? -1 : 1) : mode.equals("increase") ? 1 : -1);
        }
        return true;
    }
    public void lastTick(LivingEntity e, AbilityInstance<?> instance) { if (e.level().isClientSide()) return;
        if (mode.equals("damage") && release) StockpileService.overload(e, part, adjustment);
        // Ending the lifecycle deactivates Stockpile and clears its history.
        if (mode.equals("lifecycle")) { StockpileService.set(e, "activated", 0); StockpileService.clearHistory(e); } }
    public void onMelee(LivingEntity user, LivingEntity target, AbilityInstance<?> instance) {
        // Acts only in melee mode and only when the ability's enabling conditions pass for this
        // instance.
        if (!mode.equals("melee") || !getStateManager().getEnablingHandler().check(user, instance, DataContext.forAbility(user, instance))) return;
        // The impact is scaled by the user's current strength for the configured part and runs in
        // the target's context.
        impact.ifPresent(action -> action.plateau(user, (float)StockpileService.strength(user, part), 20.0, 0.0f).run(DataContext.forEntity(target)));
        // The overload applies on every qualifying hit, even with no impact configured.
        StockpileService.overload(user, part, adjustment);
    }
    public static final class Serializer extends FenviliaAbilitySerializer<StockpileAbility> {
        public MapCodec<StockpileAbility> codec() { return CODEC; }
        public void addDocumentation(CodecDocumentationBuilder<Ability, StockpileAbility> b, HolderLookup.Provider p) {
            b.setDescription("Unique Stockpile lifecycle, output, player-only overload damage, transfer to players or mob holders, and retrieve from a ready growing carrier within four blocks. Mob holders use fixed 100% Full Cowling in combat. Native mode_switch output_mode selects player output. All state is server-authoritative.");
            b.add("mode", TYPE_STRING, "lifecycle, increase, decrease, adjust, toggle, damage, transfer, retrieve, melee or previous."); b.addOptional("body_part", TYPE_STRING, "Damage limb.", "arm_right");
            b.addOptional("adjustment", TYPE_INT, "Damage adjustment, or destination slot 1-3 for retrieve.", 8); b.addOptional("on_release", TYPE_BOOLEAN, "Apply overload damage on release instead of activation.", false);
            b.addOptional("impact", SettingType.simple("Stockpile Impact Object"), "Optional melee shockwave settings.");
        }
    }
}
