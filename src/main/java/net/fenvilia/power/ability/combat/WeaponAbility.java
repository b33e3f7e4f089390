/*
 * Runs one configured operation on the weapon in a player's main hand: shoot, reload, bolt, mode
 * change or minigun. firstTick starts the operation, tick keeps triggers, minigun state and
 * pending reloads moving, and lastTick releases or settles them. A reload or bolt task is kept per
 * ability instance until its finish time is reached or the ability stops.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.weapon.Minigun;
import net.fenvilia.weapon.WeaponService;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class WeaponAbility extends Ability {
    /**
     * operation is required and has no default.
     */
    public static final MapCodec<WeaponAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Codec.STRING.fieldOf("operation").forGetter(a -> a.operation), propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, WeaponAbility::new));
    private final String operation;
    /**
     * Holds the pending reload or bolt task for each activation, from a successful beginOperation
     * until completion or cancellation; weak keys let entries go with unreferenced instances.
     */
    private final Map<AbilityInstance<?>, WeaponService.Operation> reloads = new WeakHashMap<>();

    public WeaponAbility(String operation, AbilityProperties p, AbilityStateManager s, List<EnergyBarUsage> e) {
        super(p, s, e);
        // Construction throws for any other operation string.
        if (!List.of("shoot", "reload", "mode", "bolt", "minigun").contains(operation)) throw new IllegalArgumentException("Unknown weapon operation");
        this.operation = operation;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.WEAPON.get();
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Only server-side players act. Without a registered weapon in the main hand, activation
        // does nothing, and for reload or bolt no task is stored.
        if (entity.level().isClientSide() || !(entity instanceof Player player)) return;
        ItemStack stack = player.getMainHandItem();
        RegistryEntries.Weapon weapon = WeaponService.weapon(stack).orElse(null);
        if (weapon == null) return;
        // Minigun handling goes straight to Minigun and skips the branches below.
        if (operation.equals("minigun")) {
            Minigun.update(player, instance);
            return;
        }
        if ((operation.equals("reload") || operation.equals("bolt"))) {
            // The boolean picks a bolt task over a reload. A null task means none began, so
            // nothing is stored and tick has nothing to finish.
            WeaponService.Operation task = WeaponService.beginOperation(player, operation.equals("bolt"));
            if (task != null) {
                reloads.put(instance, task);
                if (operation.equals("reload")) Minigun.reload(player);
            }
        }
        if (operation.equals("mode")) WeaponService.changeMode(player);
        if (operation.equals("shoot")) WeaponService.trigger(player, instance);
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // No held-weapon check here; the weapon is checked only at activation.
        if (!enabled || entity.level().isClientSide() || !(entity instanceof Player player)) return true;
        if (operation.equals("minigun")) Minigun.update(player, instance);
        if (operation.equals("shoot")) WeaponService.tickTrigger(player, instance);
        if (operation.equals("reload") || operation.equals("bolt")) finishReload(player, instance);
        return true;
    }

    /**
     * Completes a stored task once game time reaches its finish time; with finish 1040 it does
     * nothing at 1039 and completes at 1040. The entry is removed first, so completion runs only
     * once.
     */
    private void finishReload(Player player, AbilityInstance<?> instance) {
        WeaponService.Operation reload = reloads.get(instance);
        if (reload == null || player.level().getGameTime() < reload.finish()) return;
        reloads.remove(instance);
        WeaponService.completeOperation(player, reload);
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (!(entity instanceof Player player) || entity.level().isClientSide()) return;
        if (operation.equals("minigun")) Minigun.release(player);
        if (operation.equals("shoot")) WeaponService.releaseTrigger(player.getMainHandItem());
        if (operation.equals("reload") || operation.equals("bolt")) {
            // A task that is due on this final tick is completed instead of cancelled. The remove
            // then passes the still-pending task, or null when none remains, to cancelOperation.
            finishReload(player, instance);
            WeaponService.cancelOperation(reloads.remove(instance));
        }
    }

    /**
     * Supplies CODEC and the documentation text for the operation key.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<WeaponAbility> {
        @Override
        public MapCodec<WeaponAbility> codec() {
            return CODEC;
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Ability, WeaponAbility> b, HolderLookup.Provider p) {
            b.setDescription("Registry-driven shoot/reload/mode/bolt operation for the held weapon. Reload searches hotbar slots 1-9, then main inventory, with offhand as a final fallback. Matching ammunition stacks can fill one magazine. Reload commits only at the registry duration, with unchanged held weapon and selected bullet type. Actual projectile spawning is delegated to Palladium's ProjectileAbility.");
            b.add("operation", SettingType.simple("string"), "shoot, reload, mode or bolt");
        }
    }
}
