/*
 * Manages lockable restraint devices worn in the first stack of a Curios slot, keeping each
 * device's state in per-entity attachments whose keys come from the device. Status 0 lets a device
 * come off, 1 keeps it locked, and 2 means a key code was presented but not yet checked. apply
 * fits and locks a device, key records a key code, check compares that code with the device's own,
 * and remove takes off a device whose status is 0. Event listeners block unequipping, reset state
 * when slots change, set off the explosive failsafe and break devices after enough damage.
 */
package net.fenvilia.item.restraint;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.fenvilia.genetics.GeneticAnalyzer;
import net.fenvilia.item.InstalledImplants;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.ElectromagneticPulse;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.registry.RestraintRegistry;
import net.threetag.palladium.power.EntityPowerHandler;
import net.threetag.palladium.power.PowerUtil;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioCanUnequipEvent;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;

public final class RestraintService {

    /**
     * Per-entity ids of devices whose next matching equip event must not reset status and set
     * code, because apply or join already set them up; the weak keys let an entry go once its
     * entity is unreachable.
     */
    private static final Map<LivingEntity, Set<String>> INITIALIZED_EQUIPS = new WeakHashMap<>();

    private RestraintService() {
        // Intentional no-op: RestraintService is a static-only utility class.
    }

    public static int code(ItemStack stack) {
        // Absent lock code component reads as 0.
        return stack.getOrDefault(FenviliaAbilities.LOCK_CODE.get(), 0);
    }

    /**
     * Returns 1 or 0 as the command result; only the stack in the main hand is changed, and only
     * if its item id equals the given one.
     */
    private static int setHeldCode(Player player, String item, int code) {
        ItemStack stack = player.getMainHandItem();
        if (!BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(item)) {
            player.sendOverlayMessage(Component.literal("HOLD THE DEVICE TO SET ITS CODE"));
            return 0;
        }

        stack.set(FenviliaAbilities.LOCK_CODE.get(), code);
        player.getInventory().setChanged();
        player.sendOverlayMessage(Component.literal("DEVICE CODE SET TO " + code));
        return 1;
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(CurioChangeEvent.Item.class, RestraintService::changed);
        NeoForge.EVENT_BUS.addListener(RestraintService::canUnequip);
        NeoForge.EVENT_BUS.addListener(RestraintService::damage);
        NeoForge.EVENT_BUS.addListener(RestraintService::commands);
        NeoForge.EVENT_BUS.addListener(RestraintService::join);
    }

    public static ItemStack worn(LivingEntity entity, RestraintRegistry.Device device) {
        // Always reads stack 0 of the device's slot type, and yields EMPTY when there is no Curios
        // inventory, no such slot type or zero stacks.
        return CuriosApi.getCuriosInventory(entity).flatMap(h -> h.getStacksHandler(device.slot()))
                .map(h -> h.getStacks().getSlots() == 0 ? ItemStack.EMPTY : h.getStacks().getStackInSlot(0))
                .orElse(ItemStack.EMPTY);
    }

    private static boolean matches(ItemStack stack, RestraintRegistry.Device device) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString().equals(device.item());
    }

    public static boolean equipped(LivingEntity entity, RestraintRegistry.Device device) {
        return matches(worn(entity, device), device);
    }

    private static boolean setSlot(LivingEntity entity, RestraintRegistry.Device device, ItemStack stack) {
        Optional<ICurioStacksHandler> handler = CuriosApi.getCuriosInventory(entity)
                .flatMap(h -> h.getStacksHandler(device.slot()));
        // Without a stack to write to, nothing is changed and callers take false as failure.
        if (handler.isEmpty() || handler.get().getStacks().getSlots() == 0) {
            return false;
        }
        handler.get().getStacks().setStackInSlot(0, stack);
        // The power handler, when present, is marked dirty so it reacts to the new slot content.
        EntityPowerHandler powerHandler = PowerUtil.getPowerHandler(entity);
        if (powerHandler != null) {
            powerHandler.markDirty();
        }
        return true;
    }

    public static boolean apply(Player actor, String id, double range) {
        if (actor.level().isClientSide() || ElectromagneticPulse.blocksDevices(actor)) {
            return false;
        }

        RestraintRegistry.Device device = RestraintRegistry.get(id);
        // Crouching applies the device to the actor; otherwise the target found within range is
        // used, and only players can wear devices.
        LivingEntity hit = actor.isCrouching() ? actor : GeneticAnalyzer.target(actor, range);
        if (!(hit instanceof Player wearer)) {
            DeviceSounds.play(actor, "electronic_lock_denied");
            return false;
        }

        // On another player the target must be weakened: health 4.0 passes, 4.1 is denied, while
        // self-application skips this check. It also refuses when the device is already worn or
        // the held item is not this device.
        if ((!actor.isCrouching() && wearer.getHealth() >= 4.1F) || equipped(wearer, device) || !matches(actor.getMainHandItem(), device)) {
            DeviceSounds.play(actor, "electronic_lock_denied");
            return false;
        }

        // Copied before the slot is overwritten so any displaced stack can still be dropped
        // afterwards.
        ItemStack previous = worn(wearer, device).copy();
        // A single-item copy is fitted, and the held stack is shrunk only once fitting succeeded,
        // so a failure costs nothing.
        if (!setSlot(wearer, device, actor.getMainHandItem().copyWithCount(1))) {
            return false;
        }

        // The set code is read back from the fitted stack, which holds the lock code of the item
        // that was held.
        PlayerAttachments.set(wearer, device.attachment("set"), code(worn(wearer, device)));
        PlayerAttachments.set(wearer, device.attachment("status"), 1);
        // Marked so the change listener does not run its own first-equip reset for this fit.
        INITIALIZED_EQUIPS.computeIfAbsent(wearer, ignored -> new HashSet<>()).add(device.id());
        // The damage counter starts at zero only for devices that can break.
        if (device.breakDamage() > 0) {
            PlayerAttachments.set(wearer, device.attachment("damage"), 0);
        }

        actor.getMainHandItem().shrink(1);
        if (!previous.isEmpty()) {
            wearer.drop(previous, true);
        }
        DeviceSounds.play(wearer, "electronic_lock");
        return true;
    }

    public static boolean key(Player actor, double range) {
        if (actor.level().isClientSide() || ElectromagneticPulse.blocksDevices(actor)) {
            return false;
        }
        // Only the electronic key item can present a code.
        if (!actor.getMainHandItem().is(BuiltInRegistries.ITEM.getValue(Identifier.parse("fenvilia:electronic_key")))) {
            return false;
        }

        LivingEntity hit = actor.isCrouching() ? actor : GeneticAnalyzer.target(actor, range);
        if (!(hit instanceof Player wearer)) {
            return false;
        }

        // Every device the wearer has equipped gets the key's code and status 2, and the result is
        // true if at least one did; the code is compared later by check.
        boolean found = false;
        for (RestraintRegistry.Device device : RestraintRegistry.DEVICES.entries().values()) {
            if (equipped(wearer, device)) {
                PlayerAttachments.set(wearer, device.attachment("code"), code(actor.getMainHandItem()));
                PlayerAttachments.set(wearer, device.attachment("status"), 2);
                found = true;
            }
        }
        return found;
    }

    public static void check(LivingEntity entity, String id) {
        RestraintRegistry.Device device = RestraintRegistry.get(id);
        // Acts only on an equipped device whose status is 2, so check does nothing until key has
        // run.
        if (!equipped(entity, device) || (int) PlayerAttachments.get(entity, device.attachment("status")) != 2) {
            return;
        }
        // With key code 1234 and device code 1234 the status becomes 0 and the unlocked sound
        // plays; with 1235 it returns to 1 and the denied sound plays.
        boolean correct = PlayerAttachments.get(entity, device.attachment("code")).equals(code(worn(entity, device)));
        PlayerAttachments.set(entity, device.attachment("status"), correct ? 0 : 1);
        DeviceSounds.play(entity, correct ? "electronic_lock_unlocked" : "electronic_lock_denied");
    }

    public static void unlock(LivingEntity entity, String id) {
        RestraintRegistry.Device device = RestraintRegistry.get(id);
        // Already at status 0 returns early, so the unlocked sound is not replayed.
        if ((int) PlayerAttachments.get(entity, device.attachment("status")) == 0) {
            return;
        }
        PlayerAttachments.set(entity, device.attachment("status"), 0);
        DeviceSounds.play(entity, "electronic_lock_unlocked");
    }

    public static boolean remove(LivingEntity entity, String id) {
        RestraintRegistry.Device device = RestraintRegistry.get(id);
        // Removal needs a player wearing the device with status 0; locked or pending devices stay
        // on.
        if (!(entity instanceof Player wearer) || !equipped(entity, device)
                || (int) PlayerAttachments.get(entity, device.attachment("status")) != 0) {
            return false;
        }
        // Copied before the slot is cleared so the dropped item keeps the device and its code.
        ItemStack stack = worn(entity, device).copy();
        if (!setSlot(entity, device, ItemStack.EMPTY)) {
            return false;
        }
        // A leftover mark is cleared so the next equip of this device is initialized normally.
        Set<String> initialized = INITIALIZED_EQUIPS.get(entity);
        if (initialized != null) {
            initialized.remove(device.id());
        }
        wearer.drop(stack, true);
        return true;
    }

    public static void suppress(LivingEntity entity) {
        // Defaults to the strongest level.
        suppress(entity, 3);
    }

    public static void suppress(LivingEntity entity, int level) {
        if (entity.level().isClientSide() || entity.hasEffect(SerumEffects.ELECTROMAGNETIC_PULSE)) {
            return;
        }
        // The level is clamped to 1–3 and stored as amplifier 0–2: level 5 gives amplifier 2,
        // level 0 gives amplifier 0. The effect lasts 40 ticks with both flags false and is
        // skipped while the entity has the electromagnetic pulse effect.
        entity.addEffect(new MobEffectInstance(SerumEffects.GENETIC_DESTABILIZER, 40, Math.clamp(level, 1, 3) - 1, false, false));
    }

    private static void canUnequip(CurioCanUnequipEvent event) {
        // Cosmetic slots are never restricted.
        if (event.getSlotContext().cosmetic()) {
            return;
        }
        for (RestraintRegistry.Device device : RestraintRegistry.DEVICES.entries().values()) {
            if (matches(event.getStack(), device)) {
                int status = (int) PlayerAttachments.get(event.getEntity(), device.attachment("status"));
                // Unequip is allowed when unlocked, or always for failsafe devices, whose removal
                // while locked then triggers the explosion in changed.
                event.setUnequipResult(status == 0 || device.explosiveFailsafe());
            }
        }
    }

    private static void changed(CurioChangeEvent.Item event) {
        SlotContext context = event.getSlotContext();
        // Only the first, non-cosmetic stack of a slot holds a device, matching worn.
        if (context.cosmetic() || context.index() != 0) {
            return;
        }
        for (RestraintRegistry.Device device : RestraintRegistry.DEVICES.entries().values()) {
            if (!device.slot().equals(context.identifier())) {
                continue;
            }
            if (matches(event.getTo(), device)) {
                Set<String> initialized = INITIALIZED_EQUIPS.get(event.getEntity());
                // A mark from apply or join is used up here, so only the first change event after
                // it is skipped.
                if (initialized != null && initialized.remove(device.id())) {
                    continue;
                }
                // Any other equip, such as placing the item directly, locks the device under the
                // code of the new stack.
                PlayerAttachments.set(event.getEntity(), device.attachment("status"), 1);
                PlayerAttachments.set(event.getEntity(), device.attachment("set"), code(event.getTo()));
            } else if (matches(event.getFrom(), device)) {
                // Status is read before being reset to 0, so the failsafe fires only when a device
                // left the slot while still at status 1 or 2 on a living entity.
                int status = (int) PlayerAttachments.get(event.getEntity(), device.attachment("status"));
                PlayerAttachments.set(event.getEntity(), device.attachment("status"), 0);
                if (device.explosiveFailsafe() && status != 0 && event.getEntity().isAlive()) {
                    failsafe(event.getEntity(), device);
                }
            }
        }
    }

    public static void failsafe(LivingEntity entity, RestraintRegistry.Device device) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // Maximum stamina is lowered by the device's cost with no lower bound applied here.
        PlayerAttachments.set(entity, "fenvilia:stamina/max",
                (int) PlayerAttachments.get(entity, "fenvilia:stamina/max") - device.failsafeStaminaCost());
        DeviceSounds.play(entity, "restraint_explosion");
        ParticleType<?> particleType = BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse("fenvilia:explosion"));
        // The particle is sent only when the registered type is itself usable as particle options.
        if (particleType instanceof ParticleOptions particle) {
            level.sendParticles(particle, entity.getX(), entity.getY() + 1.5, entity.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
        }
        // The explosion and particle are placed 1.5 blocks above the entity's feet; the entity
        // then takes the device's failsafe damage on top of the blast.
        level.explode(null, entity.getX(), entity.getY() + 1.5, entity.getZ(), 4.0F, Level.ExplosionInteraction.TNT);
        entity.hurtServer(level, entity.damageSources().explosion(null, null), device.failsafeDamage());
    }

    private static void damage(LivingDamageEvent.Post event) {
        // Only positive damage taken on the server counts toward breaking devices.
        if (event.getEntity().level().isClientSide() || event.getInflictedDamage() <= 0.0F) {
            return;
        }
        for (RestraintRegistry.Device device : RestraintRegistry.DEVICES.entries().values()) {
            if (device.breakDamage() <= 0 || !equipped(event.getEntity(), device)) {
                continue;
            }
            // Damage is truncated before adding, so a hit of 2.7 counts as 2 and one of 0.5 counts
            // as nothing. With break damage 10 and 8 stored, a hit of 3.5 reaches 11 and breaks
            // the device.
            int damage = (int) PlayerAttachments.get(event.getEntity(), device.attachment("damage")) + (int) event.getInflictedDamage();
            PlayerAttachments.set(event.getEntity(), device.attachment("damage"), damage);
            if (damage >= device.breakDamage()) {
                PlayerAttachments.set(event.getEntity(), device.attachment("damage"), 0);
                // Status is forced to 0 first because remove refuses any device that is not at
                // status 0.
                PlayerAttachments.set(event.getEntity(), device.attachment("status"), 0);
                remove(event.getEntity(), device.id());
                DeviceSounds.play(event.getEntity(), "restraint_break");
            }
        }
    }

    private static void commands(RegisterCommandsEvent event) {
        for (RestraintRegistry.Device device : RestraintRegistry.DEVICES.entries().values()) {
            // Each device gets its own command that sets a code from 0 to 9999 on the matching
            // item held by the player running it.
            event.getDispatcher().register(Commands.literal(device.codeCommand())
                    .then(Commands.argument("code", IntegerArgumentType.integer(0, 9999))
                            .executes(c -> setHeldCode(c.getSource().getPlayerOrException(), device.item(), IntegerArgumentType.getInteger(c, "code")))));
        }
        event.getDispatcher().register(Commands.literal("electronicKey")
                .then(Commands.argument("code", IntegerArgumentType.integer(0, 9999))
                        .executes(c -> setHeldCode(c.getSource().getPlayerOrException(), "fenvilia:electronic_key", IntegerArgumentType.getInteger(c, "code")))));
    }

    private static void join(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }
        for (RestraintRegistry.Device device : RestraintRegistry.DEVICES.entries().values()) {
            // Devices already worn with stored status are marked, so the equip event that follows
            // joining does not reset status to 1 and overwrite the set code.
            if (equipped(entity, device) && entity.hasData(PlayerAttachments.type(device.attachment("status")))) {
                INITIALIZED_EQUIPS.computeIfAbsent(entity, ignored -> new HashSet<>()).add(device.id());
            }
        }
        InstalledImplants.restore(entity);
    }
}
