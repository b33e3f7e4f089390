/*
 * Finds a flare launcher inside the leggings' container component, loads it with a single stack of
 * flare ammo, and fires flares in pairs. The module is never edited in place. A modified copy is
 * built and written back through replace, which first checks that the leggings still hold an
 * identical module, so load and fire give up if the module changed in between. Each shot spends
 * two flares, spawns one flare on each side, and stores a ready tick two game ticks ahead under
 * MissileSystems.READY. available gathers every condition that must hold before the suit may fire.
 */
package net.fenvilia.power.exosuit;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.entity.FenviliaEntities;
import net.fenvilia.entity.SuitFlare;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;
import net.fenvilia.power.ability.utility.PreventActionsAbility;

/** Leg-mounted flare launcher module with a sixteen-flare magazine. */
public final class FlareSystems {
    /**
     * MODULE and AMMO are item ids resolved through AssemblyDefinitions.item; CAPACITY caps the
     * ammo stack held inside the module.
     */
    public static final String MODULE = "fenvilia:flare_launcher", AMMO = "fenvilia:flare";
    public static final int CAPACITY = 16;

    public static boolean matches(ItemStack module) {
        return !module.isEmpty() && module.is(AssemblyDefinitions.item(MODULE));
    }
    public static boolean supports(ItemStack legs, ItemStack module) {
        return SuitModels.validRigPart(legs,2) && !SuitModels.mark5(legs)
                && !SuitModels.heavy(legs) && matches(module);
    }
    /**
     * Returns EMPTY unless the leggings are a valid rig part of kind 2, are neither mark5 nor
     * heavy, and ModuleCopies.single yields a stack whose count is exactly one.
     */
    public static ItemStack module(ItemStack legs) {
        if (!SuitModels.validRigPart(legs,2) || SuitModels.mark5(legs)
                || SuitModels.heavy(legs)) return ItemStack.EMPTY;
        ItemStack hit = ModuleCopies.single(legs, template -> matches(template.create()));
        return hit.getCount() == 1 ? hit : ItemStack.EMPTY;
    }
    public static boolean installed(ItemStack legs) { return !module(legs).isEmpty(); }
    /**
     * Yields the lone non-empty stack in the module's container only when it is flare ammo of at
     * most CAPACITY. An empty container, several stacks, a wrong item or an oversized stack all
     * give EMPTY, so count reads 0 for any malformed magazine.
     */
    private static ItemStack ammo(ItemStack module) {
        List<ItemStack> items = module.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .allItemsCopyStream().filter(item -> !item.isEmpty()).toList();
        if (items.isEmpty()) return ItemStack.EMPTY;
        return items.size() == 1 && items.getFirst().is(AssemblyDefinitions.item(AMMO))
                && items.getFirst().getCount() <= CAPACITY
                ? items.getFirst() : ItemStack.EMPTY;
    }
    /**
     * Unlike ammo, an empty magazine passes here, while an empty module fails. A magazine holding
     * anything other than one in-range flare stack is rejected.
     */
    private static boolean valid(ItemStack module) {
        if (module.isEmpty()) return false;
        var items = module.getOrDefault(DataComponents.CONTAINER, ItemContainerContents.EMPTY)
                .allItemsCopyStream().filter(item -> !item.isEmpty()).toList();
        return items.isEmpty() || (items.size() == 1 && items.getFirst().is(AssemblyDefinitions.item(AMMO))
                && items.getFirst().getCount() <= CAPACITY);
    }
    public static int count(ItemStack legs) { return ammo(module(legs)).getCount(); }
    /**
     * The original must still equal module(legs) in item, count and components, or nothing is
     * written. The first container slot holding a launcher is then swapped for the replacement,
     * and the whole list is stored back.
     */
    private static boolean replace(ItemStack legs, ItemStack original, ItemStack replacement) {
        if (!ItemStack.matches(original, module(legs))) return false;
        List<ItemStack> items = new ArrayList<>(legs.getOrDefault(DataComponents.CONTAINER,
                ItemContainerContents.EMPTY).allItemsCopyStream().toList());
        for (int i = 0; i < items.size(); ++i) if (matches(items.get(i))) {
            items.set(i, replacement);
            legs.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
            return true;
        }
        return false;
    }

    /**
     * Returns a player-facing message. Candidates from SuitAmmoInventory.forLoad are merged only
     * when their components equal the stored stack's. For example, with 10 stored and a candidate
     * of 9, take = min(6, 9) = 6, which leaves 16 stored and 3 in the candidate. The inventory is
     * committed only after the module write succeeds.
     */
    public static String load(ServerPlayer player, ItemStack legs) {
        ItemStack original = module(legs);
        if (!valid(original)) return "Fit a Flare Launcher in leggings first.";
        ItemStack stored = ammo(original).copy();
        int moved = 0;
        List<ItemStack> updated = SuitAmmoInventory.forLoad(player, stored, AMMO, CAPACITY,
                candidate -> candidate.is(AssemblyDefinitions.item(AMMO)));
        for (ItemStack candidate : updated) {
            if (!candidate.is(AssemblyDefinitions.item(AMMO))
                    || (!stored.isEmpty() && !ItemStack.isSameItemSameComponents(stored, candidate)))
                continue;
            int take = Math.min(CAPACITY - stored.getCount(), candidate.getCount());
            if (take <= 0) continue;
            if (stored.isEmpty()) stored = candidate.copyWithCount(take);
            else stored.grow(take);
            candidate.shrink(take);
            moved += take;
        }
        // When nothing moved, count(legs) tells a full magazine apart from a lack of cartridges.
        if (moved == 0) return count(legs) == CAPACITY ? "Flare magazine is full."
                : "Flare cartridges are required.";
        ItemStack next = original.copy();
        next.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(stored)));
        if (!replace(legs, original, next)) return "Flare module changed.";
        SuitAmmoInventory.commit(player, updated); player.getInventory().setChanged();
        return "Flares loaded: " + stored.getCount() + "/" + CAPACITY + ".";
    }
    /**
     * Reads the entity's FlareAbility.EXTENDED attachment.
     */
    public static boolean wants(LivingEntity entity) { return entity.getData(FlareAbility.EXTENDED.get()); }
    public static boolean available(LivingEntity entity) {
        return entity.isAlive() && !entity.isSpectator() && valid(module(entity.getItemBySlot(EquipmentSlot.LEGS)))
                && SuitEnergy.powered(entity) && !SuitWear.fitting(entity) && !SuitIcing.blocked(entity)
                && !SuitEnergy.disabled(entity) && !entity.hasEffect(SerumEffects.FROZEN)
                && !StasisControl.itemsBlocked(entity) && !PreventActionsAbility.blocked(entity);
    }
    /**
     * The launch point sits 0.82 above the feet, 0.32 to the chosen side and 0.23 along the
     * facing, which is flipped for rear. A block-collider clip runs from start to that point. On a
     * hit, the point moves back 0.02 along the facing so the flare does not start inside the
     * block.
     */
    public static Vec3 origin(LivingEntity entity, boolean left, boolean rear) {
        double yaw = Math.toRadians(entity.getYRot());
        Vec3 side = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
        Vec3 forward = new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw)).scale(rear ? -1.0 : 1.0);
        Vec3 start = entity.position().add(0.0, 0.82, 0.0);
        Vec3 desired = start.add(side.scale(left ? 0.32 : -0.32)).add(forward.scale(0.23));
        var result = entity.level().clip(new net.minecraft.world.level.ClipContext(start, desired,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, entity));
        return result.getType() == HitResult.Type.MISS ? desired
                : result.getLocation().subtract(forward.scale(0.02));
    }
    /**
     * Also requires a server level, the "flares" weapon mode held, and a FlareAbility timer of at
     * least 7.
     */
    public static boolean fire(LivingEntity entity, boolean rear) {
        if (!(entity.level() instanceof ServerLevel level) || !available(entity) || !wants(entity)
                || !WeaponModes.held(entity, "flares") || FlareAbility.timer(entity) < 7) return false;
        ItemStack legs = entity.getItemBySlot(EquipmentSlot.LEGS);
        ItemStack original = module(legs);
        // Two flares are needed per shot. A shot is refused until the game time reaches the READY
        // tick stored on the module.
        if (count(legs) < 2 || level.getGameTime()
                < original.getOrDefault(MissileSystems.READY.get(), 0L)) return false;
        Vec3 launch = entity.getLookAngle().scale(rear ? -1.0 : 1.0);
        List<SuitFlare> spawned = new ArrayList<>();
        for (boolean left : new boolean[]{true, false}) {
            SuitFlare flare = new SuitFlare(FenviliaEntities.SUIT_FLARE.get(), level);
            // Velocity is the look vector, inverted for rear, scaled by 0.65 and lifted by 0.07.
            flare.configure(entity, origin(entity, left, rear), launch.scale(.65).add(0, .07, 0));
            // If either spawn fails, any flare already spawned is discarded so no flare exists
            // without ammo being spent.
            if (!level.addFreshEntity(flare)) { spawned.forEach(Entity::discard); return false; }
            spawned.add(flare);
        }
        ItemStack next = original.copy(); ItemStack ammo = ammo(original).copy(); ammo.shrink(2);
        next.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(ammo)));
        next.set(MissileSystems.READY.get(), level.getGameTime() + 2);
        // The legs slot must still hold the very stack object read earlier. Otherwise the flares
        // are discarded and no ammo is taken.
        if (entity.getItemBySlot(EquipmentSlot.LEGS) != legs || !replace(legs, original, next)) {
            spawned.forEach(Entity::discard); return false;
        }
        spawned.forEach(shot -> {
            // An id not registered as a SimpleParticleType is skipped. Smoke sends 2 particles and
            // the explosion sends 1.
            for (String id : new String[]{"fenvilia:smoke_dark_small","fenvilia:explosion_small"})
                if (BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse(id))
                        instanceof SimpleParticleType particle)
                    level.sendParticles(particle, true, false, shot.getX(), shot.getY(), shot.getZ(),
                            id.contains("smoke") ? 2 : 1, .02, .02, .02, 0.0);
        });
        RepulsorAbility.sound(entity, "ignition", 1.0F, 1.6F);
        if (entity instanceof ServerPlayer player) player.getInventory().setChanged();
        return true;
    }
    private FlareSystems() {}
}
