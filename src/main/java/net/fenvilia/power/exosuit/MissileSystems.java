/*
 * Manages the chest-mounted missile launcher. It finds the launcher module in the chestplate's
 * container, reads its single ammo stack, fills it up to 2 missiles from the player's inventory
 * and fires missiles when the launcher's ready-at time has passed. Contents are never edited in
 * place: a modified copy of the launcher is written back into the chest's container by replace.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.fenvilia.entity.FenviliaEntities;
import net.fenvilia.entity.SuitMissile;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.ability.utility.PreventActionsAbility;
import net.threetag.palladium.util.PlayerUtil;

public final class MissileSystems {
    public static final String MODULE = "fenvilia:missile_launcher_i";
    public static final String AMMO = "fenvilia:missile";
    private static final DeferredRegister.DataComponents TYPES = DeferredRegister.createDataComponents(
            Registries.DATA_COMPONENT_TYPE, "fenvilia");
    /**
     * Time at which the next launch is allowed, compared with ArcReactor.now(); persisted and
     * synced to clients.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> READY =
            TYPES.registerComponentType("exosuit_missile_ready_at", builder -> builder
                    .persistent(Codec.LONG).networkSynchronized(ByteBufCodecs.VAR_LONG));

    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    /**
     * A negative slot from SuitModules.find means no launcher module, which gives EMPTY.
     */
    public static ItemStack launcher(ItemStack chest) {
        int slot = SuitModules.find(chest, MODULE, "");
        return slot < 0 ? ItemStack.EMPTY
                : chest.get(DataComponents.CONTAINER).getStackInSlot(slot);
    }

    public static boolean installed(ItemStack chest) {
        return !launcher(chest).isEmpty();
    }

    /**
     * The first item in the launcher's container is the magazine; no container gives EMPTY, so
     * count is 0.
     */
    private static ItemStack ammo(ItemStack launcher) {
        return launcher.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .allItemsCopyStream().findFirst().orElse(ItemStack.EMPTY);
    }

    public static int count(ItemStack chest) {
        return ammo(launcher(chest)).getCount();
    }

    /**
     * A launcher without READY counts as ready at time 0, so a fresh one can fire at once.
     */
    public static boolean ready(LivingEntity entity) {
        ItemStack chest = Flamethrowers.chest(entity);
        return installed(chest) && count(chest) > 0
                && ArcReactor.now() >= launcher(chest).getOrDefault(READY.get(), 0L);
    }

    /**
     * Needs the module slot to exist; callers check installed first, because a negative index
     * would throw in list.set.
     */
    private static void replace(ItemStack chest, ItemStack launcher) {
        var list = new ArrayList<>(chest.get(DataComponents.CONTAINER).allItemsCopyStream().toList());
        list.set(SuitModules.find(chest, MODULE, ""), launcher);
        chest.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(list));
    }

    /**
     * Wrist launchers take precedence; when both sides are installed their messages are joined
     * with a space.
     */
    public static String load(ServerPlayer player, ItemStack chest) {
        if (WristMissiles.installed(chest) || WristMissiles.installed(chest, true)) {
            String right = WristMissiles.installed(chest) ? WristMissiles.load(player, chest) : "";
            String left = WristMissiles.installed(chest, true) ? WristMissiles.load(player, chest, true) : "";
            return right.isEmpty() ? left : left.isEmpty() ? right : right + " " + left;
        }
        if (!ExosuitStand.valid(chest, 1) || !installed(chest)) {
            return "Install a Missile Launcher in the chestplate first.";
        }
        int current = count(chest);
        if (current >= 2) return "Missile magazine is full.";
        // Loading edits the stacks returned by forLoad, and commit later writes those edited
        // stacks back to the player.
        var after = SuitAmmoInventory.forLoad(player, ammo(launcher(chest)), AMMO, 2,
                stack -> stack.is(AssemblyDefinitions.item(AMMO)));
        ItemStack launcherCopy = launcher(chest).copy();
        ItemStack total = ammo(launcherCopy).copy();
        int moved = 0;
        for (ItemStack stack : after) {
            // Skips stacks whose components differ from missiles already loaded, so the magazine
            // stays a single mergeable stack.
            if (!stack.is(AssemblyDefinitions.item(AMMO))
                    || (!total.isEmpty() && !ItemStack.isSameItemSameComponents(total, stack))) continue;
            // Example: 1 loaded and a stack of 5 moves 1; the next stack computes 0 and stops the
            // loop.
            int amount = Math.min(2 - current - moved, stack.getCount());
            if (amount == 0) break;
            if (total.isEmpty()) total = stack.copyWithCount(amount);
            else total.grow(amount);
            stack.shrink(amount);
            moved += amount;
        }
        // Returns before anything is written, so the chest and inventory are left unchanged.
        if (moved == 0) return "Missiles are required.";
        launcherCopy.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(total)));
        replace(chest, launcherCopy);
        SuitAmmoInventory.commit(player, after);
        player.getInventory().setChanged();
        return "Missiles loaded: " + (current + moved) + "/2.";
    }

    /** Uses the Mark I profile with the given damage; the explosion value is ignored. */
    @Deprecated
    public static SuitMissile launch(LivingEntity owner, float damage, float explosion,
            double speed, int cooldownTicks) {
        return launch(owner, MissileBlasts.MARK1.withDamage(damage), speed, cooldownTicks);
    }

    /**
     * Returns null when it is not on the server, not ready, or when energy, stasis, freezing or
     * action prevention forbids the launch; ammo and cooldown are then untouched.
     */
    public static SuitMissile launch(LivingEntity owner, MissileBlasts.Spec blast, double speed, int cooldownTicks) {
        if (!(owner.level() instanceof ServerLevel level) || !ready(owner)
                || SuitEnergy.disabled(owner) || StasisControl.itemsBlocked(owner)
                || owner.hasEffect(SerumEffects.FROZEN)
                || PreventActionsAbility.blocked(owner)) {
            return null;
        }

        ItemStack chest = Flamethrowers.chest(owner);
        // Edits a copy, and replace runs only after the spawn succeeds, so a rejected entity costs
        // no missile and starts no cooldown.
        ItemStack launcher = launcher(chest).copy();
        ItemStack total = ammo(launcher).copy();
        total.shrink(1);
        launcher.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(total)));
        launcher.set(READY.get(), ArcReactor.now() + cooldownTicks);

        SuitMissile missile = new SuitMissile(FenviliaEntities.SUIT_MISSILE.get(), level);
        Vec3 look = owner.getLookAngle();
        // Horizontal vector at right angles to the view direction; with look (0, 0, 1) it is (1,
        // 0, 0).
        Vec3 left = new Vec3(look.z, 0.0, -look.x).normalize();
        // Spawns 0.35 below eye height and 0.38 to the side, moving along the view direction at
        // the given speed.
        missile.configure(owner, owner.getEyePosition().add(0.0, -0.35, 0.0).add(left.scale(0.38)),
                look.scale(speed), blast);
        if (!level.addFreshEntity(missile)) return null;
        replace(chest, launcher);
        // Played to everyone within 96 blocks of the missile.
        PlayerUtil.playSoundToAll(level, missile.getX(), missile.getY(), missile.getZ(), 96,
                Identifier.parse("fenvilia:exosuit_missile_launch"),
                owner.getSoundSource(), 1.5F, 1.3F);
        return missile;
    }

    private MissileSystems() {}
}
