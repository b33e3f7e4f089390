/*
 * Runs a three-mode ability for moving numbered special-power slots between entities. In "charge"
 * mode each enabled server tick builds progress against the aimed target's selected slot, spending
 * stamina at fixed intervals. That progress is stored in the static CHARGES map keyed by the user,
 * which is shared with every other instance of this ability. In "transfer" mode the first tick
 * reads that map, so it only succeeds while a charge instance on the same entity is still active
 * and full, because the charge instance clears its entry in lastTick. In "give" mode the first
 * tick moves the user's own slot into an empty target slot with no charge or stamina cost.
 */
package net.fenvilia.power.ability.genetics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.fenvilia.genetics.GeneticAnalyzer;
import net.fenvilia.genetics.MobGenetics;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.genetics.UniquePowerData;
import net.fenvilia.power.stockpile.StockpileService;
import net.fenvilia.registry.FenviliaRegistries;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Steal, transfer between two entities, or free-give native mode-selected powers. */
public final class PowerTransferAbility extends Ability {

    /**
     * The mode string is required but is checked in the constructor, not here; the other fields
     * fall back to the defaults shown, such as a 2-block range, 100 charge ticks and a stamina
     * spend every 5 ticks.
     */
    public static final MapCodec<PowerTransferAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("mode").forGetter(a -> a.mode),
            Codec.doubleRange(0.1, 128).optionalFieldOf("range", 2D).forGetter(a -> a.range),
            Codec.intRange(1, 12000).optionalFieldOf("charge_ticks", 100).forGetter(a -> a.chargeTicks),
            Codec.intRange(1, 1200).optionalFieldOf("stamina_interval_ticks", 5).forGetter(a -> a.interval),
            Codec.intRange(0, 10000).optionalFieldOf("stamina_cost", 4).forGetter(a -> a.staminaCost),
            Codec.intRange(0, 10000).optionalFieldOf("max_stamina_cost", 20).forGetter(a -> a.maxCost),
            Codec.BOOL.optionalFieldOf("require_active", true).forGetter(a -> a.activeOnly),
            Codec.BOOL.optionalFieldOf("compare_max_stamina", true).forGetter(a -> a.compareStamina),
            AbilityReference.CODEC.fieldOf("target_selector").forGetter(a -> a.targetSelector),
            AbilityReference.CODEC.fieldOf("user_selector").forGetter(a -> a.userSelector),
            Action.LIST_CODEC.optionalFieldOf("charge_actions", List.of()).forGetter(a -> a.chargeActions),
            Action.LIST_CODEC.optionalFieldOf("success_actions", List.of()).forGetter(a -> a.successActions),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, PowerTransferAbility::new));

    private final String mode;
    private final double range;
    private final int chargeTicks, interval, staminaCost, maxCost;
    private final boolean activeOnly, compareStamina;
    private final AbilityReference targetSelector;
    private final AbilityReference userSelector;
    private final List<Action> chargeActions;
    private final List<Action> successActions;
    /**
     * Static so that a charge-mode instance and a transfer-mode instance on the same user share
     * progress; weak keys let dropped users fall out without explicit cleanup.
     */
    private final static Map<LivingEntity, Charge> CHARGES = new WeakHashMap<>();

    public PowerTransferAbility(String mode, double range, int chargeTicks, int interval,
                                int staminaCost, int maxCost, boolean activeOnly, boolean compareStamina,
                                AbilityReference targetSelector, AbilityReference userSelector,
                                List<Action> chargeActions, List<Action> successActions,
                                AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> b) {
        super(p, s, b);
        // An unknown mode throws while the codec builds the ability, so a bad definition fails at
        // load rather than silently doing nothing.
        if (!List.of("charge", "transfer", "give").contains(mode)) throw new IllegalArgumentException("Unknown transfer mode: " + mode);
        this.mode = mode; this.range = range; this.chargeTicks = chargeTicks; this.interval = interval;
        this.staminaCost = staminaCost; this.maxCost = maxCost; this.activeOnly = activeOnly; this.compareStamina = compareStamina;
        this.targetSelector = targetSelector; this.userSelector = userSelector;
        this.chargeActions = List.copyOf(chargeActions); this.successActions = List.copyOf(successActions);
    }
    public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.POWER_TRANSFER.get(); }
    /**
     * Reads the active key of the referenced mode-switch ability as a slot number; a missing
     * selector or a non-numeric key gives 0, which every caller rejects because valid slots are 1
     * to 3.
     */
    private int selected(LivingEntity entity, AbilityInstance<?> instance, AbilityReference reference) {
        AbilityInstance<?> selector = reference.getInstance(entity, instance.getPowerInstance());
        if (selector == null) return 0;
        try { return Integer.parseInt(ModeSwitchAbility.getActiveKey(selector)); } catch (NumberFormatException ignored) { return 0; }
    }
    /**
     * Slot 1 uses the bare key, and slots 2 and 3 append their number, so slot 3 maps to
     * "fenvilia:px/special_power3".
     */
    private static String slotKey(int slot) { return "fenvilia:px/special_power" + (slot == 1 ? "" : slot); }

    /**
     * Only players aim, so non-player users always get null and can never charge, transfer or
     * give.
     */
    private LivingEntity target(LivingEntity user) {
        return user instanceof Player player ? GeneticAnalyzer.target(player, range) : null;
    }

    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Only charge mode does per-tick work, and only on the server while the ability is
        // enabled.
        if (!enabled || entity.level().isClientSide() || !mode.equals("charge")) return true;
        LivingEntity target = target(entity); int slot = selected(entity, instance, targetSelector);
        // Any lost target, out-of-range slot, or target without the superhuman tag when activeOnly
        // is set drops stored progress, so charging must be continuous.
        if (target == null || slot < 1 || slot > 3 || (activeOnly && !target.entityTags().contains("fenvilia.superhuman"))) { CHARGES.remove(entity); return true; }
        int power = PlayerAttachments.get(target, slotKey(slot));
        if (power == 0 || FenviliaRegistries.SPECIAL_POWERS.get(power).isEmpty()) { CHARGES.remove(entity); return true; }
        Charge charge = CHARGES.get(entity);
        // Progress is bound to one target, slot and power id; aiming elsewhere or a changed slot
        // content restarts at zero, and a collected target reads as null and never matches.
        if (charge == null || charge.target.get() != target || charge.slot != slot || charge.power != power) CHARGES.put(entity, charge = new Charge(target, slot, power));
        // With an interval of 5 this runs at enabled ticks 0, 5, 10 and so on; a negative stamina
        // value aborts the charge before anything is spent.
        if (instance.getEnabledTicks() % interval == 0) {
            int stamina = PlayerAttachments.get(entity,"fenvilia:stamina"); if(stamina<0){CHARGES.remove(entity);return true;}
            StaminaAccounting.spend(entity, staminaCost); Action.runList(chargeActions, DataContext.forAbility(entity, instance));
            // Non-player targets are held almost motionless for 40 ticks, refreshed every
            // interval; players are not slowed.
            if (!(target instanceof Player)) target.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 40, 99, false, false));
            PlayerAttachments.set(target,"fenvilia:power_absorbtion/visual_ticks",10); GeneticPowers.setPower(target,"fenvilia:effect/special_power/power_absorbtion/charging",true);
        }
        // One tick of progress per server tick, capped at chargeTicks, so with 100 charge ticks
        // the charge is full after 100 ticks of steady aim.
        charge.ticks = Math.min(chargeTicks, charge.ticks + 1);
        // For 50 of 100 ticks this shows 50%; integer division rounds down, and the extra min
        // keeps the display at 100.
        if (entity instanceof ServerPlayer player && instance.getEnabledTicks() % interval == 0) player.sendOverlayMessage(Component.literal("Absorption: " + Math.min(100, charge.ticks*100/chargeTicks) + "%"));
        return true;
    }

    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide()) return;
        if(mode.equals("give")){
            // In give mode the user selector picks the source slot on the user and the target
            // selector picks the recipient slot; any failure shows a hint and plays a bass note to
            // the player.
            LivingEntity target=target(entity); if(target!=null && give(entity,target,selected(entity,instance,userSelector),selected(entity,instance,targetSelector))) Action.runList(successActions, DataContext.forAbility(entity, instance));
            else if(entity instanceof ServerPlayer p){p.sendOverlayMessage(Component.literal("Aim within "+range+" blocks. Select a source power and an empty recipient slot."));p.connection.send(new ClientboundSoundPacket(SoundEvents.NOTE_BLOCK_BASS,SoundSource.PLAYERS,p.getX(),p.getY(),p.getZ(),2,1,p.getRandom().nextLong()));}
            return;
        }
        // Charge mode acts only in tick, so it returns here.
        if (!mode.equals("transfer")) return;
        // The target selector names the slot taken from the target and the user selector names the
        // user's slot that receives it.
        LivingEntity target = target(entity); int from = selected(entity, instance, targetSelector), to = selected(entity, instance, userSelector); Charge charge = CHARGES.get(entity);
        // The stored charge must be for this exact target and slot and have reached chargeTicks;
        // otherwise nothing moves and the player is told to charge first.
        if (target == null || charge == null || charge.target.get() != target || charge.slot != from || charge.ticks < chargeTicks) { if (entity instanceof ServerPlayer player) player.sendOverlayMessage(Component.literal("Fully charge the selected target slot first.")); return; }
        // The power id recorded when charging began is passed on, and the charge is cleared only
        // on success, so a failed attempt keeps its progress.
        if (transfer(entity, target, from, to, maxCost, activeOnly, compareStamina, charge.power)) { CHARGES.remove(entity); Action.runList(successActions, DataContext.forAbility(entity, instance)); }
    }

    public static boolean give(LivingEntity source,LivingEntity destination,int from,int to){
        // Both entities must be distinct, alive, on the server and in the same level, and both
        // slots must be 1 to 3.
        if(source==destination||source.level().isClientSide()||source.level()!=destination.level()||!source.isAlive()||!destination.isAlive()||from<1||from>3||to<1||to>3)return false;
        // The source slot must hold a registered power and the recipient slot must be empty, so
        // give never overwrites an existing power.
        int id=PlayerAttachments.get(source,slotKey(from)); if(id==0||FenviliaRegistries.SPECIAL_POWERS.get(id).isEmpty()||PlayerAttachments.<Integer>get(destination,slotKey(to))!=0)return false;
        // Power 25 (stockpile) is moved by its own service
        if(id==25)return StockpileService.transfer(source,destination,to,true);
        // Unique powers have their ownership moved first; if that fails the method returns before
        // any slot changes.
        if(UniquePowerData.unique(id)&&!UniquePowerData.move(source,destination,id))return false;
        // A non-player recipient without the superhuman tag gets founder genetics before the power
        // is placed.
        if(!(destination instanceof Player)&&!destination.entityTags().contains("fenvilia.superhuman"))MobGenetics.ensureFounder(destination,false);
        // The source slot is cleared before the recipient slot is filled with the same id.
        GeneticPowers.replaceSpecialPower(source,from,0,true); GeneticPowers.replaceSpecialPower(destination,to,id);
        // Recipients that are not yet superhuman have their genetics activated so the new power
        // takes effect.
        if(!destination.entityTags().contains("fenvilia.superhuman"))GeneticPowers.give(destination); return true;
    }

    /**
     * Moves a power from target to user, the reverse of give, and charges the user permanently in
     * maximum stamina.
     */
    public static boolean transfer(LivingEntity user, LivingEntity target, int from, int to, int cost, boolean activeOnly, boolean compareStamina, int expectedPower) {
        if (user == target || user.level().isClientSide() || user.level() != target.level() || !target.isAlive() || !user.isAlive() || from < 1 || from > 3 || to < 1 || to > 3 || (activeOnly && !target.entityTags().contains("fenvilia.superhuman"))) return false;
        int power = PlayerAttachments.get(target, slotKey(from)), max = PlayerAttachments.get(user, "fenvilia:stamina/max");
        // The slot must still hold the power that was charged against, and the user's maximum
        // stamina must cover the cost and, when compareStamina is set, be at least the target's
        // maximum; all of these failures show the same message.
        if (power == 0 || power != expectedPower || FenviliaRegistries.SPECIAL_POWERS.get(power).isEmpty() || max < cost || (compareStamina && max < PlayerAttachments.<Integer>get(target, "fenvilia:stamina/max"))) { if (user instanceof ServerPlayer p) p.sendOverlayMessage(Component.literal("You need enough maximum stamina, at least as much as the target.")); return false; }
        // Stockpile moves through its own service, and a false result returns before any stamina
        // is taken.
        if(power==25){if(!StockpileService.transfer(target,user,to,true))return false;}
        else{if(UniquePowerData.unique(power)&&!UniquePowerData.move(target,user,power))return false;GeneticPowers.replaceSpecialPower(target,from,0,true); GeneticPowers.replaceSpecialPower(user, to, power);}
        // Example: maximum 100 and cost 20 leave maximum 80; current stamina 90 is lowered to 80,
        // while current stamina 50 stays 50.
        PlayerAttachments.set(user, "fenvilia:stamina/max", max - cost); PlayerAttachments.set(user, "fenvilia:stamina", Math.min(PlayerAttachments.<Integer>get(user, "fenvilia:stamina"), max - cost)); return true;
    }

    /**
     * Ending a charge-mode ability discards its progress, which is why a transfer must fire while
     * charging is still on.
     */
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) { if (mode.equals("charge")) CHARGES.remove(entity); }

    /**
     * Keeps the target weakly so a charge does not keep it loaded; slot and power fix what the
     * progress counts toward, and ticks is the only mutable part.
     */
    private static final class Charge { final WeakReference<LivingEntity> target; final int slot, power; int ticks; Charge(LivingEntity target, int slot, int power) { this.target = new WeakReference<>(target); this.slot = slot; this.power = power; } }
    /**
     * Documents every setting with the same generic simple-value entry and a shared description.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<PowerTransferAbility> { public MapCodec<PowerTransferAbility> codec() { return CODEC; } public void addDocumentation(CodecDocumentationBuilder<Ability, PowerTransferAbility> b, HolderLookup.Provider l){ b.setDescription("Modes charge/transfer steal a selected target slot after charging. Mode give instantly moves a user slot into an empty target slot for free, activating the recipient's genetics. Native mode_switch selectors choose user and target slots. Hidden source ancestry is preserved; unique ownership is moved, never copied. Stockpile moves without growth or Embers."); for (String f : List.of("mode", "range", "charge_ticks", "stamina_interval_ticks", "stamina_cost", "max_stamina_cost", "require_active", "compare_max_stamina", "target_selector", "user_selector", "charge_actions", "success_actions")) b.add(f, SettingType.simple("value"), "Power transfer setting: " + f); } }
}
