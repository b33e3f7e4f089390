/*
 * Reads weapon and bullet definitions from item stack components and runs a gunshot from start to
 * finish: aiming checks, trajectory prediction, the ammunition search, timed reload and bolt
 * operations, fire-rate gating, spawning the projectile, and recoil, sound and particle feedback.
 * The trigger and shootHand methods send automatic weapons in burst mode through tickTrigger and
 * other weapons straight into the private shoot, which runs a chain of gates before it builds any
 * projectile. Three static weak maps, keyed by the held stack object, carry state between calls:
 * OPERATIONS holds the finish tick of a running reload or bolt cycle, NEXT_SHOT holds the earliest
 * tick the stack may fire again, and CADENCE holds the rhythm of a held automatic trigger.
 * beginOperation must come before completeOperation, which calls reload once the finish tick is
 * reached. register installs listeners that carry draw time, arrow power and damage attributes
 * onto bows, crossbows and their arrows.
 */
package net.fenvilia.weapon;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.EggItem;
import net.minecraft.world.item.EnderpearlItem;
import net.minecraft.world.item.ExperienceBottleItem;
import net.minecraft.world.item.SnowballItem;
import net.minecraft.world.item.ThrowablePotionItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.entity.CompanionWeapons;
import net.fenvilia.entity.Human;
import net.fenvilia.entity.HumanoidCompanion;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.adaptation.AdaptationAbility;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.threetag.palladium.entity.CustomProjectile;
import net.threetag.palladium.entity.PalladiumEntityTypes;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.ProjectileAbility;

/**
 * Resolves weapon definitions and handles firing, reloading and ballistics for weapon items.
 */
public final class WeaponService {
    private WeaponService() {
    }

    /**
     * Both sides must be present and share the same ammunition family string. A null weapon or
     * bullet counts as incompatible, so callers can pass unresolved lookups straight in, as
     * reloadAmmo does with a definition that may be absent.
     */
    public static boolean compatible(RegistryEntries.Weapon weapon, RegistryEntries.Bullet bullet) {
        return weapon != null && bullet != null && weapon.ammunitionFamily().equals(bullet.ammunitionFamily());
    }

    /**
     * Any bullet whose projectile kind is not exactly "bullet" counts as a grenade here, so every
     * other kind takes the grenade paths in ballistics and shoot. A null bullet gives false.
     */
    public static boolean grenade(RegistryEntries.Bullet bullet) {
        return bullet != null && !bullet.projectile().equals("bullet");
    }

    /**
     * The WEAPON component holds the registry id. A stack without that component, including an
     * ordinary or empty stack, resolves to empty.
     */
    public static Optional<RegistryEntries.Weapon> weapon(net.minecraft.world.item.ItemStack stack) {
        Identifier id = stack.get(WeaponComponents.WEAPON.get());
        return id == null ? Optional.empty() : FenviliaRegistries.WEAPONS.get(id.toString());
    }

    /**
     * Same lookup for the BULLET component, done through the bullet registry's byId. Ammunition
     * stacks are read this way, while the round loaded in a weapon is read from its magazine id
     * instead.
     */
    public static Optional<RegistryEntries.Bullet> bullet(net.minecraft.world.item.ItemStack stack) {
        Identifier id = stack.get(WeaponComponents.BULLET.get());
        return id == null ? Optional.empty() : FenviliaRegistries.BULLETS.byId(id.toString());
    }

    /**
     * A stack that has never been loaded reports Magazine.EMPTY instead of null, so callers can
     * read rounds, bullet and burst without a null check.
     */
    public static WeaponComponents.Magazine magazine(net.minecraft.world.item.ItemStack stack) {
        return stack.getOrDefault(WeaponComponents.MAGAZINE.get(), WeaponComponents.Magazine.EMPTY);
    }

    /**
     * Multiplier from the projectile damage attribute. Entities without that attribute instance
     * get 1.0, so their damage passes through unchanged. Bullet damage uses it, and the arrow join
     * listener also stores it on arrows.
     */
    public static double factor(LivingEntity shooter) {
        return shooter.getAttribute(WeaponComponents.PROJECTILE_DAMAGE) == null
                ? 1.0 : shooter.getAttributeValue(WeaponComponents.PROJECTILE_DAMAGE);
    }

    /**
     * Returns on the first source that applies, in this order: hand-weapon aiming for managed
     * players, a Human with a target that is not sitting and holds a registered weapon, drawing a
     * bow, a charged crossbow in the main hand, and last the weapon definition's aiming ability.
     */
    public static boolean isAiming(LivingEntity entity) {
        if (entity instanceof Player player && net.fenvilia.power.hand.HandWeapons.manages(player)
                && net.fenvilia.power.hand.HandWeapons.aiming(player)) {
            return true;
        }
        if (entity instanceof Human human && human.getTarget() != null && !human.isOrderedToSit()
                && weapon(human.getMainHandItem()).isPresent()) {
            return true;
        }
        if (entity.isUsingItem() && entity.getUseItem().getItem() instanceof BowItem) {
            return true;
        }
        if (entity.getMainHandItem().getItem() instanceof CrossbowItem
                && CrossbowItem.isCharged(entity.getMainHandItem())) {
            return true;
        }
        RegistryEntries.Weapon definition = weapon(entity.getMainHandItem()).orElse(null);
        // A non-weapon item, or a weapon with a blank aimingAbility, cannot pass this last check,
        // so both give false.
        if (definition == null || definition.aimingAbility().isBlank()) {
            return false;
        }
        // The ability reference is parsed from the definition's string on each call and resolved
        // against the entity. A missing instance counts as not aiming.
        AbilityInstance<?> ability = net.threetag.palladium.power.ability.AbilityReference
                .parse(definition.aimingAbility()).getInstance(entity);
        return ability != null && ability.isEnabled();
    }

    /**
     * Predicted flight data returned to callers: launch velocity vector, gravity, lifetime in
     * ticks, water drag, collision radius, and a flag. Guns and thrown items set the flag to true;
     * arrows and tridents set it to false.
     */
    public record Ballistics(Vec3 velocity, double gravity, int lifetime, double waterDrag, double radius,
                             boolean throwable) {
    }

    public static Optional<Ballistics> ballistics(LivingEntity shooter) {
        // Uses the shooter's current look direction with the default filter.
        return ballistics(shooter, shooter.getLookAngle());
    }

    public static Optional<Ballistics> ballistics(LivingEntity shooter, Vec3 direction) {
        // Default filter: guns and bows are considered and throwables are skipped.
        return ballistics(shooter, direction, true, true, false);
    }

    public static Optional<Ballistics> ballistics(LivingEntity shooter, Vec3 direction, boolean guns, boolean bows, boolean throwables) {
        // Throwables are checked before the aiming gate because isAiming does not recognise them.
        // If no throwable matches, the shooter still falls through to the gun and bow cases.
        if (throwables) {
            // A trident only counts while it is being charged, so a trident that is merely held
            // gives nothing from this branch.
            if (shooter.isUsingItem() && shooter.getUseItem().getItem() instanceof TridentItem) {
                return Optional.of(new Ballistics(direction.normalize().scale(2.5), 0.05, 200, 0.99, 0.25, false));
            }
            net.minecraft.world.item.Item item = shooter.getMainHandItem().getItem();
            boolean potion = item instanceof ThrowablePotionItem;
            boolean experience = item instanceof ExperienceBottleItem;
            if (potion || experience || item instanceof SnowballItem || item instanceof EggItem
                    || item instanceof EnderpearlItem) {
                // Splash potions and experience bottles are lobbed: 20 degrees are added to the
                // elevation angle of the look vector. For a level look, y is 0, asin gives 0, and
                // the launch pitch becomes -20 degrees, which is 20 degrees upward. The clamp
                // keeps asin's argument within range even if y drifts slightly past one.
                double elevation = Math.asin(Math.clamp(direction.normalize().y, -1, 1)) + Math.toRadians(20);
                // Yaw is rebuilt from the horizontal components with atan2(-x, z), the rotation
                // convention of Vec3.directionFromRotation. Snowballs, eggs and pearls keep the
                // raw direction.
                Vec3 launch = potion || experience
                        ? Vec3.directionFromRotation((float) -Math.toDegrees(elevation),
                                (float) Math.toDegrees(Math.atan2(-direction.x, direction.z)))
                        : direction;
                // The shooter's own motion is added to the launch velocity. The vertical part is
                // dropped while the shooter stands on the ground.
                Vec3 motion = shooter.getDeltaMovement();
                // Speed is 0.5 for potions, 0.7 for experience bottles and 1.5 for the rest.
                // Gravity follows the same split: 0.05, 0.07 and 0.03.
                return Optional.of(new Ballistics(launch.normalize().scale(potion ? 0.5 : experience ? 0.7 : 1.5)
                        .add(motion.x, shooter.onGround() ? 0 : motion.y, motion.z),
                        experience ? 0.07 : potion ? 0.05 : 0.03, 200, 0.8, 0.125, true));
            }
        }
        // Guns and bows only give a prediction while the shooter is aiming; otherwise the result
        // is empty.
        if (!isAiming(shooter)) {
            return Optional.empty();
        }
        RegistryEntries.Weapon weapon = weapon(shooter.getMainHandItem()).orElse(null);
        if (guns && weapon != null) {
            // Ballistics follow the round currently in the magazine, not ammunition in the
            // inventory. An empty or unknown magazine bullet leaves ammo null, which makes form
            // null, so the weapon's own values are used.
            RegistryEntries.Bullet ammo = FenviliaRegistries.BULLETS.byId(magazine(shooter.getMainHandItem()).bullet()).orElse(null);
            RegistryEntries.AmmunitionForm form = Ammunition.form(ammo);
            // An ammunition form overrides velocity, gravity and lifetime. Without a form, a
            // timed_grenade round gets a fixed 100-tick lifetime and any other round uses the
            // weapon's lifetime. Radius is 0.1 for grenades and 0.05 otherwise.
            return Optional.of(new Ballistics(direction.normalize().scale(form == null ? weapon.velocity() : form.velocity()),
                    form == null ? weapon.gravity() : form.gravity(),
                    form != null ? form.lifetime() : ammo != null && ammo.projectile().equals("timed_grenade") ? 100 : weapon.lifetime(),
                    0.8, grenade(ammo) ? 0.1 : 0.05, true));
        }
        if (bows && shooter.getUseItem().getItem() instanceof BowItem) {
            // Bow speed is the vanilla draw curve times 3, so a full draw (power 1.0) gives 3.0.
            // ARROW_POWER then scales it, the same factor the arrow join listener applies to real
            // arrows.
            double speed = BowItem.getPowerForTime(shooter.getTicksUsingItem()) * 3;
            if (shooter.getAttribute(WeaponComponents.ARROW_POWER) != null) {
                speed *= shooter.getAttributeValue(WeaponComponents.ARROW_POWER);
            }
            // A second arrow velocity attribute is looked up by id in the attribute registry. If
            // it is not registered, or the shooter lacks it, speed is left unchanged.
            java.util.Optional<net.minecraft.core.Holder.Reference<net.minecraft.world.entity.ai.attributes.Attribute>>
                    apothic = net.minecraft.core.registries.BuiltInRegistries.ATTRIBUTE.get(
                    Identifier.parse("apothic_attributes:arrow_velocity"));
            if (apothic.isPresent() && shooter.getAttribute(apothic.get()) != null) {
                speed *= shooter.getAttributeValue(apothic.get());
            }
            // Shooter motion is added the same way as for throwables, with the vertical part
            // dropped on the ground.
            Vec3 movement = shooter.getDeltaMovement();
            Vec3 velocity = direction.normalize().scale(speed).add(movement.x, shooter.onGround() ? 0 : movement.y, movement.z);
            return Optional.of(new Ballistics(velocity, 0.05, 200, 0.6, 0.25, false));
        }
        // A charged crossbow uses a fixed 3.15 scaled by ARROW_POWER, the same speed shootMobArrow
        // uses for crossbows. No shooter motion is added here.
        if (bows && shooter.getMainHandItem().getItem() instanceof CrossbowItem && CrossbowItem.isCharged(shooter.getMainHandItem())) {
            return Optional.of(new Ballistics(direction.normalize().scale(3.15 * (shooter.getAttribute(WeaponComponents.ARROW_POWER) == null
                    ? 1.0 : shooter.getAttributeValue(WeaponComponents.ARROW_POWER))), 0.05, 200, 0.6, 0.25, false));
        }
        return Optional.empty();
    }

    private static void recordShot(LivingEntity shooter, boolean arrow) {
        // Progression is tracked for players only. The adaptation action runs for every player
        // shot, but the genetic destabilizer effect stops the special power counters below.
        if (!(shooter instanceof Player)) {
            return;
        }
        AdaptationAbility.action(shooter, arrow ? "bow" : "gun", 1);
        if (shooter.hasEffect(SerumEffects.GENETIC_DESTABILIZER)) {
            return;
        }
        // Every special power with a non-blank progression attachment that the player holds gains
        // points. archery_aptitude only counts arrows and marksmanship only counts gun shots.
        // Those two gain 3 per shot; any other matching power gains 5.
        for (RegistryEntries.SpecialPower power : FenviliaRegistries.SPECIAL_POWERS.entries().values()) {
            String attachment = power.projectileProgressionAttachment();
            if ((power.id().equals("archery_aptitude") && !arrow) || (power.id().equals("marksmanship") && arrow)
                    || attachment.isBlank() || !PowerUtil.hasPower(shooter, Identifier.parse(power.power()))) {
                continue;
            }
            int progression = power.id().equals("archery_aptitude") || power.id().equals("marksmanship") ? 3 : 5;
            // The attachment is read as an Integer and incremented, so it is expected to already
            // hold an integer value.
            PlayerAttachments.set(shooter, attachment, (Integer) PlayerAttachments.get(shooter, attachment) + progression);
        }
    }

    public static float damage(RegistryEntries.Weapon weapon, RegistryEntries.Bullet bullet, double factor) {
        // Base damage is the weapon's per-form override for the bullet's ammunition form, or the
        // weapon's damage if there is none. It is multiplied by the bullet multiplier, the bullet
        // bonus is added, and the result is scaled by the shooter factor. Example: base 6,
        // multiplier 1.5, bonus 2, factor 1.2 gives (6 × 1.5 + 2) × 1.2 = 13.2.
        return (float) ((weapon.damageByForm().getOrDefault(bullet.ammunitionForm(), weapon.damage())
                * bullet.multiplier() + bullet.bonus()) * factor);
    }

    public static net.minecraft.world.item.ItemStack reloadAmmo(net.minecraft.world.entity.player.Player player) {
        // Finds the stack that reload will draw from. The first match wins, in this order: the
        // reserve stored in a mounted gun, the worn bullet belt, the 36 main inventory slots, then
        // the offhand. Returns ItemStack.EMPTY when nothing compatible exists.
        RegistryEntries.Weapon definition = weapon(player.getMainHandItem()).orElse(null);
        // A mounted gun carries its own reserve, and a compatible round there takes priority over
        // anything the player carries.
        if (net.fenvilia.power.exosuit.MountedGunAmmo.weapon(player.getMainHandItem())) {
            for (net.minecraft.world.item.ItemStack reserved : net.fenvilia.power.exosuit.MountedGunAmmo.reserve(player.getMainHandItem())) {
                if (bullet(reserved).filter(found -> compatible(definition, found)).isPresent()) {
                    return reserved;
                }
            }
        }
        net.minecraft.world.item.ItemStack belt = net.fenvilia.weapon.Quiver.worn(player, net.fenvilia.weapon.Quiver.Kind.BULLETS);
        if (!belt.isEmpty()) {
            NonNullList<net.minecraft.world.item.ItemStack> contents = net.fenvilia.weapon.Quiver.contents(belt);
            int selected = net.fenvilia.weapon.Quiver.selected(belt);
            // Belt slots are scanned from the selected slot, wrapping around. With four slots and
            // slot 2 selected, the order is 2, 3, 0, 1.
            for (int i = 0; i < Quiver.SLOTS; i++) {
                net.minecraft.world.item.ItemStack stack = contents.get((selected + i) % Quiver.SLOTS);
                if (bullet(stack).filter(found -> compatible(definition, found)).isPresent()) {
                    return stack;
                }
            }
        }
        // Slots 0 to 35 cover the hotbar and main inventory. The offhand lies outside this range,
        // so it is checked separately and last.
        for (int slot = 0; slot < 36; slot++) {
            net.minecraft.world.item.ItemStack stack = player.getInventory().getItem(slot);
            if (bullet(stack).filter(found -> compatible(definition, found)).isPresent()) {
                return stack;
            }
        }
        return bullet(player.getOffhandItem()).filter(found -> compatible(definition, found)).isPresent()
                ? player.getOffhandItem() : net.minecraft.world.item.ItemStack.EMPTY;
    }

    public static boolean canReload(net.minecraft.world.entity.player.Player player) {
        // Reload is possible when compatible ammunition exists and either it differs from the
        // loaded bullet, which forces a swap, or the magazine is below capacity. compatible also
        // rejects a null definition, so ammo.id() and definition.magazine() are only reached when
        // both are present.
        RegistryEntries.Weapon definition = weapon(player.getMainHandItem()).orElse(null);
        RegistryEntries.Bullet ammo = bullet(reloadAmmo(player)).orElse(null);
        if (!compatible(definition, ammo)) {
            return false;
        }
        WeaponComponents.Magazine state = magazine(player.getMainHandItem());
        return !state.bullet().equals(ammo.id()) || state.rounds() < definition.magazine();
    }

    /**
     * Fills or replaces the held weapon's magazine. Inventory changes are planned on copies and
     * written back only once the unloaded rounds fit, so a full inventory cannot destroy ammunition.
     */
    public static boolean reload(net.minecraft.world.entity.player.Player player, net.minecraft.world.item.ItemStack expectedWeapon) {
        // The identity check makes a reload queued for one stack fail if the player has since
        // switched to another stack, even one that looks equal.
        if (player.getMainHandItem() != expectedWeapon || !canReload(player)) {
            return false;
        }
        // canReload has just passed, so this lookup and the ammunition lookup below both succeed
        // and orElseThrow does not fire.
        RegistryEntries.Weapon definition = weapon(expectedWeapon).orElseThrow();
        RegistryEntries.Bullet ammo = bullet(reloadAmmo(player)).orElseThrow();
        WeaponComponents.Magazine old = magazine(expectedWeapon);
        ArrayList<net.minecraft.world.item.ItemStack> mountedReserve =
                new ArrayList<>(net.fenvilia.power.exosuit.MountedGunAmmo.reserve(expectedWeapon));
        boolean reserveChanged = false;
        // Swapping bullet types drops the old rounds from the magazine count; they are handed back
        // to the inventory further down. Example: a 30-round magazine holding 12 of the same
        // bullet keeps 12 and needs 18 more, while holding 12 of another type keeps 0 and needs
        // 30.
        boolean switching = !old.bullet().equals(ammo.id());
        int kept = switching ? 0 : old.rounds();
        int loaded = 0;
        // The plan is a list of 37 copies: indexes 0 to 35 mirror the main inventory and index 36
        // mirrors the offhand. Nothing is written to the player until every refusal check has
        // passed.
        ArrayList<net.minecraft.world.item.ItemStack> inventory = new ArrayList<>();
        for (int i = 0; i < 36; i++) {
            inventory.add(player.getInventory().getItem(i).copy());
        }
        inventory.add(player.getOffhandItem().copy());
        net.minecraft.world.item.ItemStack belt = net.fenvilia.weapon.Quiver.worn(player, net.fenvilia.weapon.Quiver.Kind.BULLETS);
        NonNullList<net.minecraft.world.item.ItemStack> beltContents = net.fenvilia.weapon.Quiver.contents(belt);
        boolean beltChanged = false;
        // Rounds are taken in the same order reloadAmmo searches: mounted reserve, then the belt
        // from its selected slot, then the inventory copies. Only stacks whose bullet id equals
        // the chosen ammo are drawn, even if other compatible bullets exist.
        if (net.fenvilia.power.exosuit.MountedGunAmmo.weapon(expectedWeapon)) {
            for (net.minecraft.world.item.ItemStack round : mountedReserve) {
                if (!bullet(round).map(found -> found.id().equals(ammo.id())).orElse(false)) {
                    continue;
                }
                // Each source gives at most the remaining space, which is capacity minus kept
                // minus loaded. The loop stops as soon as the magazine is exactly full.
                int n = Math.min(definition.magazine() - kept - loaded, round.getCount());
                round.shrink(n);
                loaded += n;
                reserveChanged |= n > 0;
                if (kept + loaded == definition.magazine()) {
                    break;
                }
            }
        }
        if (!belt.isEmpty()) {
            int selected = net.fenvilia.weapon.Quiver.selected(belt);
            // The loop condition ends the belt scan once the magazine is full, leaving later slots
            // untouched.
            for (int i = 0; i < Quiver.SLOTS && kept + loaded < definition.magazine(); i++) {
                net.minecraft.world.item.ItemStack stack = beltContents.get((selected + i) % Quiver.SLOTS);
                if (bullet(stack).map(found -> found.id().equals(ammo.id())).orElse(false)) {
                    int take = Math.min(definition.magazine() - kept - loaded, stack.getCount());
                    stack.shrink(take);
                    loaded += take;
                    beltChanged |= take > 0;
                }
            }
        }
        // The offhand is included as the last entry of the plan. Continuing the example, belt
        // stacks totalling 10 and an inventory stack of 20 load 10 and then 8, leaving 12 in that
        // stack.
        for (net.minecraft.world.item.ItemStack stack : inventory) {
            if (!bullet(stack).map(found -> found.id().equals(ammo.id())).orElse(false)) {
                continue;
            }
            int take = Math.min(definition.magazine() - kept - loaded, stack.getCount());
            stack.shrink(take);
            loaded += take;
            if (kept + loaded == definition.magazine()) {
                break;
            }
        }
        // If nothing could be taken, the method returns before any write-back.
        if (loaded <= 0) {
            return false;
        }
        // The old type's leftover rounds are rebuilt as stacks of the previous bullet's item. They
        // must fit into the planned inventory, or the reload is refused.
        if (switching && old.rounds() > 0) {
            RegistryEntries.Bullet previous = FenviliaRegistries.BULLETS.byId(old.bullet()).orElse(null);
            // An old bullet id no longer in the registry cannot be turned back into items, so the
            // reload is refused rather than losing those rounds.
            if (previous == null) {
                return false;
            }
            net.minecraft.world.item.ItemStack returned = new net.minecraft.world.item.ItemStack(
                    net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(Identifier.parse(previous.item())),
                    old.rounds());
            // Two passes over the 36 main slots: pass 0 tops up existing stacks with the same item
            // and components, and pass 1 fills empty slots. The offhand entry never receives
            // returned rounds. Each stack is capped by both the item's and the inventory's maximum
            // stack size.
            for (int pass = 0; pass < 2 && !returned.isEmpty(); pass++) {
                for (int i = 0; i < 36 && !returned.isEmpty(); i++) {
                    net.minecraft.world.item.ItemStack slot = inventory.get(i);
                    if (pass == 0 && !slot.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(slot, returned)) {
                        int take = Math.min(returned.getCount(), Math.min(slot.getMaxStackSize(),
                                player.getInventory().getMaxStackSize()) - slot.getCount());
                        if (take > 0) {
                            slot.grow(take);
                            returned.shrink(take);
                        }
                    } else if (pass == 1 && slot.isEmpty()) {
                        int take = Math.min(returned.getCount(), Math.min(returned.getMaxStackSize(),
                                player.getInventory().getMaxStackSize()));
                        inventory.set(i, returned.copyWithCount(take));
                        returned.shrink(take);
                    }
                }
            }
            // Leftover rounds mean the inventory cannot hold them. A server player gets an action
            // bar message, and the method returns false with the magazine and the live inventory
            // slots unchanged.
            if (!returned.isEmpty()) {
                if (player instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
                    serverPlayer.connection.send(new net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket(
                            net.minecraft.network.chat.Component.translatable("message.fenvilia.reload_inventory_full")));
                }
                return false;
            }
        }
        // Write-back starts here, after every refusal path has returned. The belt is stored only
        // if a round was actually taken from it.
        if (beltChanged) {
            net.fenvilia.weapon.Quiver.store(belt, beltContents);
        }
        // A slot is replaced only when its planned stack differs from the live one, with index 36
        // going to the offhand. Unaffected slots keep their original stack objects.
        for (int i = 0; i < inventory.size(); i++) {
            net.minecraft.world.item.ItemStack live = i == 36 ? player.getOffhandItem() : player.getInventory().getItem(i);
            net.minecraft.world.item.ItemStack planned = inventory.get(i);
            if (!net.minecraft.world.item.ItemStack.matches(live, planned)) {
                if (i == 36) {
                    player.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, planned);
                } else {
                    player.getInventory().setItem(i, planned);
                }
            }
        }
        // The reserve container is rebuilt from the non-empty remainder, which drops stacks that
        // were emptied.
        if (reserveChanged) {
            expectedWeapon.set(DataComponents.CONTAINER, net.minecraft.world.item.component.ItemContainerContents.fromItems(
                    mountedReserve.stream().filter(stack -> !stack.isEmpty()).toList()));
        }
        // The new magazine holds kept plus loaded rounds of the chosen bullet, keeps the fire
        // mode, and clears the bolt flag, so a freshly reloaded weapon needs no bolt cycle.
        expectedWeapon.set(WeaponComponents.MAGAZINE.get(),
                new WeaponComponents.Magazine(ammo.id(), kept + loaded, old.burst(), false));
        player.getInventory().setChanged();
        return true;
    }

    /**
     * A running reload or bolt cycle: the exact stack object it belongs to, the bullet id the
     * reload was started for (empty for bolts), the game tick at which it completes, and whether
     * it is a bolt cycle.
     */
    public record Operation(net.minecraft.world.item.ItemStack weapon, String bullet, long finish, boolean bolt) {
    }

    /**
     * Finish tick for the operation in progress on each stack. Gated shots and automatic fire are
     * refused while one is active. Weak keys let an entry disappear once its stack is no longer
     * referenced.
     */
    private static final Map<net.minecraft.world.item.ItemStack, Long> OPERATIONS = new WeakHashMap<>();

    public static boolean operating(net.minecraft.world.item.ItemStack stack, long now) {
        // An operation counts as active up to and including its finish tick. The first query after
        // that removes the entry and reports false, so expired entries are cleaned lazily.
        Long finish = OPERATIONS.get(stack);
        if (finish != null && now > finish) {
            OPERATIONS.remove(stack);
            return false;
        }
        return finish != null;
    }

    public static void cancelOperation(Operation task) {
        if (task != null) {
            // The two-argument remove only deletes the entry if it still maps to this task's
            // finish tick, so cancelling a stale task leaves a newer operation on the same stack
            // in place. The RELOAD component is only cleared under the same finish-tick match.
            OPERATIONS.remove(task.weapon(), task.finish());
            WeaponComponents.Reload progress = task.weapon().get(WeaponComponents.RELOAD.get());
            if (progress != null && progress.finish() == task.finish()) {
                task.weapon().remove(WeaponComponents.RELOAD.get());
            }
        }
    }

    public static Operation beginOperation(net.minecraft.world.entity.player.Player player, boolean bolt) {
        // Starts a timed reload or bolt cycle on the held stack. Returns null when the stack is
        // not a weapon or, for a reload, when canReload fails; a bolt cycle skips the ammunition
        // check.
        net.minecraft.world.item.ItemStack stack = player.getMainHandItem();
        RegistryEntries.Weapon definition = weapon(stack).orElse(null);
        if (definition == null || !bolt && !canReload(player)) {
            return null;
        }
        // Starting an operation releases any held automatic trigger and cancels a running weapon
        // cycle.
        releaseTrigger(stack);
        net.fenvilia.weapon.WeaponCycles.cancel(player);
        // Finish is the current tick plus the duration minus one. Example: reloadTicks 40 at tick
        // 1000 gives finish 1039; operating reports true through tick 1039, and completeOperation
        // acts from tick 1039. A reload records the bullet id it targeted so completion can detect
        // that the ammunition changed.
        Operation task = new Operation(stack, bolt ? "" : bullet(reloadAmmo(player)).orElseThrow().id(),
                player.level().getGameTime() + (bolt ? definition.boltTicks() : definition.reloadTicks()) - 1, bolt);
        OPERATIONS.put(stack, task.finish());
        // Only a reload writes the RELOAD progress component and plays the reload sound; a bolt
        // cycle is tracked by the operation map alone.
        if (!bolt) {
            stack.set(WeaponComponents.RELOAD.get(), new WeaponComponents.Reload(
                    player.level().getGameTime(), definition.reloadTicks()));
            playWeaponSound(player, definition.reloadSound());
        }
        return task;
    }

    public static void completeOperation(net.minecraft.world.entity.player.Player player, Operation task) {
        // Meant to be called repeatedly with the task returned by beginOperation. A dead player
        // cancels the operation, and before the finish tick nothing happens.
        if (!player.isAlive()) {
            cancelOperation(task);
            return;
        }
        if (player.level().getGameTime() < task.finish()) {
            return;
        }
        // The operation is cleared before the weapon check, so even after a weapon swap the stale
        // entry and progress component are removed.
        cancelOperation(task);
        if (player.getMainHandItem() != task.weapon()) {
            return;
        }
        // A bolt cycle only clears the needsBolt flag; bullet, rounds and mode are kept.
        if (task.bolt()) {
            WeaponComponents.Magazine state = magazine(task.weapon());
            task.weapon().set(WeaponComponents.MAGAZINE.get(),
                    new WeaponComponents.Magazine(state.bullet(), state.rounds(), state.burst(), false));
        } else if (bullet(reloadAmmo(player)).map(found -> found.id().equals(task.bullet())).orElse(false)) {
            reload(player, task.weapon());
        }
    }

    public static void changeMode(net.minecraft.world.entity.player.Player player) {
        // Toggles the burst flag, which picks between the base and alternate mode names; a weapon
        // whose two names are equal has nothing to toggle. The message names the new mode: when
        // burst was false it turns on and the alternate name is shown.
        net.minecraft.world.item.ItemStack stack = player.getMainHandItem();
        RegistryEntries.Weapon definition = weapon(stack).orElse(null);
        if (definition == null || definition.baseMode().equals(definition.alternateMode())) {
            return;
        }
        // Releasing the trigger resets the automatic cadence so the new mode starts from a fresh
        // rhythm.
        releaseTrigger(stack);
        WeaponComponents.Magazine state = magazine(stack);
        stack.set(WeaponComponents.MAGAZINE.get(),
                new WeaponComponents.Magazine(state.bullet(), state.rounds(), !state.burst(), state.needsBolt()));
        player.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                "Mode: " + (state.burst() ? definition.baseMode() : definition.alternateMode())));
    }

    /**
     * Earliest game tick at which each stack may fire again. It is written after each successful
     * shot and after an empty click.
     */
    private static final Map<net.minecraft.world.item.ItemStack, Long> NEXT_SHOT = new WeakHashMap<>();

    /** True once the stack's delay after its last shot has elapsed. */
    public static boolean nextShotReady(net.minecraft.world.item.ItemStack stack, long now) {
        // A stack that has never fired defaults to tick 0 and is ready at once.
        return now >= NEXT_SHOT.getOrDefault(stack, 0L);
    }

    public static boolean shootHand(Player player) {
        // The ability instance comes from the extra hands power, or from the equipment bay if that
        // one is absent. Without either, or without a weapon in the main hand, nothing fires.
        AbilityInstance<?> instance = net.fenvilia.power.hand.ExtraHands.instance(player);
        if (instance == null) {
            instance = net.fenvilia.cybernetics.EquipmentBay.instance(player);
        }
        RegistryEntries.Weapon definition = weapon(player.getMainHandItem()).orElse(null);
        if (instance == null || definition == null) {
            return false;
        }
        // Weapons with a fire rate go through trigger so cadence applies; the rest shoot directly.
        // Shot feedback is added here only for plain single-shot weapons, because shoot itself
        // plays the sound for Tec9Pose, cycling, grenade and automatic weapons.
        boolean fired = definition.shotsPerSecond() > 0 ? trigger(player, instance) : shoot(player, instance);
        if (fired && definition.shotsPerSecond() == 0 && definition.cycle() == null
                && !net.fenvilia.weapon.Tec9Pose.is(player.getMainHandItem())) {
            shotFeedback(player, definition);
        }
        return fired;
    }

    static void playWeaponSound(LivingEntity owner, String sound) {
        playWeaponSound(owner, sound, 1.0F);
    }

    static void playWeaponSound(LivingEntity owner, String sound, float volume) {
        // Plays only on the server and only for a non-blank sound id, at 0.9 above the owner's
        // feet. Players use the PLAYERS source and everyone else HOSTILE. Passing null as the
        // player lets every nearby listener hear it, the owner included.
        if (sound != null && !sound.isBlank() && owner.level() instanceof ServerLevel level) {
            level.playSound(null, owner.getX(), owner.getY() + 0.9, owner.getZ(),
                    net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse(sound)),
                    owner instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE, volume, 1.0F);
        }
    }

    public static Vec3 launchedOrigin(LivingEntity owner, Vec3 direction) {
        // Spawn point for launched grenades: from the eye, 0.22 to the side of the firing arm,
        // 0.12 down and 0.6 forward along the aim. The side vector is the aim crossed with
        // straight up.
        Vec3 eye = owner.getEyePosition();
        Vec3 look = direction.normalize();
        boolean left = owner.getMainArm() == net.minecraft.world.entity.HumanoidArm.LEFT;
        // With an active hand context, firing from the offhand flips the side, so a right-handed
        // player firing the offhand launches from the left.
        if (owner instanceof Player holder && net.fenvilia.power.hand.HandContext.of(holder) != null) {
            left = (owner.getMainArm() == net.minecraft.world.entity.HumanoidArm.LEFT)
                    != (net.fenvilia.power.hand.HandContext.of(holder).hand() == net.minecraft.world.InteractionHand.OFF_HAND);
        }
        Vec3 at = eye.add(look.cross(new Vec3(0, 1, 0)).normalize().scale(left ? -0.22 : 0.22))
                .add(0, -0.12, 0).add(look.scale(0.6));
        // Falls back to the eye if the offset point is in an unloaded chunk, or if a block
        // collider lies between the eye and that point. This keeps the grenade from starting
        // beyond a block that stands between eye and muzzle.
        if (!owner.level().hasChunkAt(net.minecraft.core.BlockPos.containing(at))) {
            return eye;
        }
        net.minecraft.world.phys.BlockHitResult hit = owner.level().clip(new ClipContext(eye, at,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        return hit.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? at : eye;
    }

    private static void shotFeedback(LivingEntity shooter, RegistryEntries.Weapon weapon) {
        // Sound, smoke and a casing particle, for bullet-family weapons only and only on the
        // server. Players fire at volume 2.0, other shooters at 1.0.
        if (!weapon.ammunitionFamily().equals("bullet")) {
            return;
        }
        if (shooter.level() instanceof ServerLevel level) {
            level.playSound(null, shooter.blockPosition(),
                    net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.getValue(Identifier.parse(weapon.sound())),
                    shooter instanceof Player ? SoundSource.PLAYERS : SoundSource.HOSTILE,
                    shooter instanceof Player ? 2.0F : 1.0F, 1.0F);
            // The muzzle point is 0.6 ahead of the eye along the look angle, whatever direction
            // the shot itself took.
            Vec3 muzzle = shooter.getEyePosition().add(shooter.getLookAngle().scale(0.6));
            muzzleSmoke(shooter, muzzle);
            // The casing particle is only sent when that id is registered as a simple particle
            // type.
            if (net.minecraft.core.registries.BuiltInRegistries.PARTICLE_TYPE.getValue(
                    Identifier.parse("fenvilia:bullet_casing")) instanceof net.minecraft.core.particles.SimpleParticleType casing) {
                level.sendParticles(casing, true, false, shooter.getX(), shooter.getEyeY() - 0.2, shooter.getZ(),
                        1, 0.1, 0.05, 0.1, 0.05);
            }
        }
    }

    public static void muzzleSmoke(LivingEntity shooter, Vec3 muzzle) {
        // Three smoke particles with a small spread at the muzzle point, server side only.
        if (shooter.level() instanceof ServerLevel level) {
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.SMOKE, true, false,
                    muzzle.x, muzzle.y, muzzle.z, 3, 0.03, 0.03, 0.03, 0.01);
        }
    }

    /**
     * Cadence of a held automatic trigger for each stack. Removing the entry, as releaseTrigger
     * does, makes the next automatic shot start from a fresh cadence.
     */
    private static final Map<net.minecraft.world.item.ItemStack, FireCadence> CADENCE = new WeakHashMap<>();

    public static void releaseTrigger(net.minecraft.world.item.ItemStack stack) {
        CADENCE.remove(stack);
    }

    /**
     * Ticks until the next automatic shot: taken from the held trigger's cadence when there is one,
     * otherwise the rate of fire rounded up to whole ticks.
     */
    private static int rateDelay(net.minecraft.world.item.ItemStack stack, int rate) {
        FireCadence cadence = CADENCE.get(stack);
        // Without a cadence the delay is 20 ticks divided by the rate, rounded up: at 6 shots per
        // second, (20 + 5) / 6 = 4 ticks; at 30, (20 + 29) / 30 = 1.
        return cadence == null ? (20 + rate - 1) / rate : cadence.delay(rate);
    }

    /** Starts a shot sequence. Burst weapons continue from ticks; single/bolt/launchers reset the cadence. */
    public static boolean trigger(net.minecraft.world.entity.player.Player player, AbilityInstance<?> instance) {
        net.minecraft.world.item.ItemStack stack = player.getMainHandItem();
        RegistryEntries.Weapon definition = weapon(stack).orElse(null);
        // Only automatic weapons in burst mode take the per-tick path. Every other trigger pull
        // drops the cadence and fires once.
        if (definition != null && definition.shotsPerSecond() > 0 && magazine(stack).burst()) {
            return tickTrigger(player, instance);
        }
        releaseTrigger(stack);
        return shoot(player, instance);
    }

    /** Advances an active full-auto trigger by one server tick. */
    public static boolean tickTrigger(net.minecraft.world.entity.player.Player player, AbilityInstance<?> instance) {
        net.minecraft.world.item.ItemStack stack = player.getMainHandItem();
        RegistryEntries.Weapon definition = weapon(stack).orElse(null);
        if (definition == null || definition.shotsPerSecond() == 0) {
            return false;
        }
        // Leaving burst mode, losing aim, or an active reload or bolt operation releases the
        // trigger, so the cadence restarts on the next pull.
        if (!magazine(stack).burst() || !isAiming(player) || operating(stack, player.level().getGameTime())) {
            releaseTrigger(stack);
            return false;
        }
        // With a held trigger and an empty magazine, this returns without shooting. The empty
        // click therefore plays only on the first pull, when no cadence exists yet.
        if (magazine(stack).rounds() == 0 && CADENCE.containsKey(stack)) {
            return false;
        }
        // The cadence is created on first use and decides from game time and rate whether this
        // tick fires. Short-circuiting means shoot is only called when it does.
        return CADENCE.computeIfAbsent(stack, k -> new FireCadence())
                .advance(player.level().getGameTime(), definition.shotsPerSecond())
                && shoot(player, instance);
    }

    /** Whether the bullet type loaded in the weapon's magazine ricochets. */
    public static boolean ricochetable(net.minecraft.world.item.ItemStack weapon) {
        // An unknown or empty bullet id reads as non-ricocheting.
        return FenviliaRegistries.BULLETS.byId(magazine(weapon).bullet())
                .map(RegistryEntries.Bullet::ricochet).orElse(false);
    }

    /** An empty companion with unlimited ammunition fires the base round. */
    public static boolean ricochetable(LivingEntity shooter) {
        // A companion with unlimited ammo and an empty magazine fires virtual base rounds, so
        // ricochet follows "fenvilia:bullet" rather than the stored bullet.
        if (shooter instanceof HumanoidCompanion mob
                && magazine(mob.getMainHandItem()).rounds() == 0
                && CompanionWeapons.unlimited(mob, true)) {
            return FenviliaRegistries.BULLETS.byId("fenvilia:bullet")
                    .map(RegistryEntries.Bullet::ricochet).orElse(false);
        }
        return ricochetable(shooter.getMainHandItem());
    }

    public static boolean shoot(net.minecraft.world.entity.player.Player player, AbilityInstance<?> instance) {
        // With no direction or target given, the shot uses the shooter's look angle.
        return shoot(player, instance, null, null);
    }

    public static boolean shoot(net.minecraft.world.entity.player.Player player, AbilityInstance<?> instance,
                                Vec3 direction, Projectile target) {
        // A player shot is never virtual, so it needs and spends a real round.
        return shoot(player, instance, direction, target, false);
    }

    public static boolean shootHuman(Human human, Vec3 direction, Projectile target) {
        // Humans fire through CompanionWeapons rather than through this class's shoot.
        return CompanionWeapons.shoot(human, direction, target);
    }

    public static boolean shootCompanion(HumanoidCompanion mob, Vec3 direction, Projectile target, boolean virtual) {
        // Companion shots pass no ability instance. virtual skips the round and bolt check and the
        // magazine decrement, and fires the base bullet.
        return shoot(mob, null, direction, target, virtual);
    }

    private static boolean shoot(LivingEntity shooter, AbilityInstance<?> instance,
                                 Vec3 direction, Projectile target, boolean virtual) {
        // Gates run in order, and any failure returns false before a round is spent: blocked
        // actions, minigun permission, client side or incompatible ammunition, shot delay, the
        // aiming and operation gate, then rounds and bolt.
        if (net.fenvilia.power.ability.utility.PreventActionsAbility.blocked(shooter)) {
            return false;
        }
        net.minecraft.world.item.ItemStack stack = shooter.getMainHandItem();
        RegistryEntries.Weapon weapon = weapon(stack).orElse(null);
        if (net.fenvilia.weapon.Minigun.is(stack) && !net.fenvilia.weapon.Minigun.permitted(shooter)) {
            return false;
        }
        WeaponComponents.Magazine state = magazine(stack);
        // A virtual shot uses the base bullet whatever the magazine holds.
        RegistryEntries.Bullet bullet = FenviliaRegistries.BULLETS
                .byId(virtual ? "fenvilia:bullet" : state.bullet()).orElse(null);
        if (shooter.level().isClientSide() || !compatible(weapon, bullet)) {
            return false;
        }
        if (!nextShotReady(stack, shooter.level().getGameTime())) {
            return false;
        }
        // The aiming and operation gate applies only to grenades, automatic weapons, form
        // ammunition and weapons with a single mode name. Other weapons may fire without aiming
        // and while an operation runs.
        if ((grenade(bullet) || weapon.shotsPerSecond() > 0 || Ammunition.form(bullet) != null
                || weapon.baseMode().equals(weapon.alternateMode()))
                && (!isAiming(shooter) || operating(stack, shooter.level().getGameTime()))) {
            return false;
        }
        // A real shot needs a round and no pending bolt. The empty click plays only when the
        // magazine is empty and an empty sound is set. It also sets the shot delay, so clicks
        // repeat at the weapon's cooldown instead of every tick.
        if (!virtual && (state.rounds() <= 0 || state.needsBolt())) {
            if (state.rounds() <= 0 && !weapon.emptySound().isBlank()) {
                playWeaponSound(shooter, weapon.emptySound());
                NEXT_SHOT.put(stack, shooter.level().getGameTime() + weapon.cooldown());
            }
            return false;
        }
        RegistryEntries.AmmunitionForm form = Ammunition.form(bullet);
        // Form ammunition gets a fresh random cartridge id that links its hits to the
        // CartridgeHits tracking started after firing. Plain bullets use an empty id.
        String cartridge = form == null ? "" : UUID.randomUUID().toString();
        // Projectile settings are built as an NBT tag. The tag's damage is 0 because the computed
        // damage travels in the BulletHitAction, and the projectile dies on its first entity or
        // block hit.
        CompoundTag data = new CompoundTag();
        data.putFloat("damage", 0);
        data.putString("damage_type", "fenvilia:bullet");
        data.putFloat("gravity", form == null ? weapon.gravity() : form.gravity());
        data.putFloat("size", 0.1F);
        data.putInt("lifetime", form == null ? weapon.lifetime() : form.lifetime());
        data.putBoolean("die_on_entity_hit", true);
        data.putBoolean("die_on_block_hit", true);
        // The hit action carries the bullet id, shooter UUID, computed damage and cartridge id.
        // Its fifth flag is set for automatic weapons and form ammunition.
        BulletHitAction action = new BulletHitAction(bullet.id(), shooter.getUUID().toString(),
                damage(weapon, bullet, factor(shooter)), false,
                weapon.shotsPerSecond() > 0 || form != null, cartridge);
        // Appearances and actions are encoded with registry-aware NBT ops built from the shooter's
        // registry access.
        RegistryOps<Tag> ops = shooter.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        CustomProjectile.RenderLayerAppearance appearance =
                new CustomProjectile.RenderLayerAppearance(List.of(Identifier.parse("fenvilia:generic/bullet")));
        ArrayList<CustomProjectile.Appearance> appearances = new ArrayList<>();
        appearances.add(appearance);
        // A trail appearance is added only when the bullet names a non-blank trail.
        if (bullet.trail() != null && !bullet.trail().isBlank()) {
            appearances.add(new CustomProjectile.TrailAppearance(List.of(Identifier.parse(bullet.trail()))));
        }
        data.put("appearances", CustomProjectile.APPEARANCE_CODEC.listOf().encodeStart(ops, appearances).getOrThrow());
        Tag actions = Action.LIST_CODEC.encodeStart(ops, List.of(action)).getOrThrow();
        data.put("entity_hit_actions", actions);
        // Block hits get their own copy of the encoded action list, so the two tag entries do not
        // share one instance.
        data.put("block_hit_actions", actions.copy());
        // A one-element array lets the emission lambda report success back, since a lambda cannot
        // assign a local variable.
        boolean[] fired = new boolean[1];
        PrecisionShots.emit(shooter, direction, target, true, () -> {
            // One spawn path is chosen: form ammunition, a grenade entity, a direct projectile for
            // mobs and minigun stacks, or the player path through ProjectileAbility.
            if (form != null) {
                fired[0] = Ammunition.emit(shooter, data, form,
                        direction == null ? shooter.getLookAngle() : direction, target);
            } else if (grenade(bullet) && shooter.level() instanceof ServerLevel serverLevel) {
                net.fenvilia.entity.LaunchedGrenade shot = net.fenvilia.entity.FenviliaEntities.LAUNCHED_GRENADE
                        .get().create(serverLevel, EntitySpawnReason.TRIGGERED);
                // If entity creation fails, fired stays false and nothing after the emission runs.
                if (shot == null) {
                    return;
                }
                shot.configure(shooter,
                        launchedOrigin(shooter, direction == null ? shooter.getLookAngle() : direction),
                        direction == null ? shooter.getLookAngle() : direction,
                        weapon, bullet);
                fired[0] = serverLevel.addFreshEntity(shot);
            } else if ((shooter instanceof Mob || net.fenvilia.weapon.Minigun.is(stack))
                    && shooter.level() instanceof ServerLevel projectileLevel) {
                CustomProjectile shot = new CustomProjectile(PalladiumEntityTypes.CUSTOM_PROJECTILE.get(), projectileLevel);
                shot.load(TagValueInput.create(ProblemReporter.DISCARDING, projectileLevel.registryAccess(), data));
                shot.setOwner(shooter);
                // Minigun shots start at the minigun's muzzle and other direct shots at the eye.
                // Only minigun and Tec9Pose stacks use the weapon's inaccuracy; other mob shots
                // use a fixed 1.0.
                shot.setPos(net.fenvilia.weapon.Minigun.is(stack)
                        ? net.fenvilia.weapon.Minigun.muzzle(shooter) : shooter.getEyePosition());
                Vec3 aim = direction == null ? shooter.getLookAngle() : direction;
                shot.shoot(aim.x, aim.y, aim.z, weapon.velocity(),
                        net.fenvilia.weapon.Minigun.is(stack) || net.fenvilia.weapon.Tec9Pose.is(stack)
                                ? weapon.inaccuracy() : 1.0F);
                fired[0] = projectileLevel.addFreshEntity(shot);
            } else {
                // The player path builds a projectile ability on the fly from the encoded tag,
                // weapon velocity and inaccuracy. It borrows properties and state from the given
                // ability instance, so that instance must be non-null on this path.
                ProjectileAbility projectile = new ProjectileAbility(
                        (net.minecraft.world.entity.EntityType<net.minecraft.world.entity.Entity>) (net.minecraft.world.entity.EntityType<?>)
                                net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getValue(
                                        Identifier.parse("palladium:custom_projectile")),
                        data, weapon.inaccuracy(), weapon.velocity(), net.threetag.palladium.entity.ArmSetting.NONE, true,
                        Vec3.ZERO, instance.getAbility().getProperties(), instance.getAbility().getStateManager(), List.of());
                fired[0] = projectile.tick(shooter, instance, true);
            }
        });
        // If nothing spawned, none of what follows runs: no shot delay, no spent round, no recoil
        // and no progression.
        if (!fired[0]) {
            return false;
        }
        // Cartridge tracking runs for the form's lifetime, the same lifetime written into the
        // projectile tag.
        if (form != null && shooter.level() instanceof ServerLevel level) {
            net.fenvilia.weapon.CartridgeHits.begin(level, cartridge, form.lifetime());
        }
        // These feedback blocks do not exclude each other; a weapon that matches more than one of
        // them, such as an automatic weapon that also cycles, plays its shot sound once per
        // matching block.
        if (net.fenvilia.weapon.Tec9Pose.is(stack)) {
            net.fenvilia.weapon.GunMotion.shot(shooter);
            playWeaponSound(shooter, weapon.sound(), weapon.shotVolume());
            net.fenvilia.weapon.Tec9Pose.feedback(shooter);
        }
        if (weapon.cycle() != null) {
            net.fenvilia.weapon.GunMotion.shot(shooter);
            net.fenvilia.weapon.WeaponCycles.start(shooter, stack);
            playWeaponSound(shooter, weapon.sound(), weapon.shotVolume());
        }
        if (grenade(bullet)) {
            net.fenvilia.weapon.GunMotion.shot(shooter);
            playWeaponSound(shooter, weapon.sound(), weapon.shotVolume());
        }
        if (weapon.shotsPerSecond() > 0) {
            net.fenvilia.weapon.GunMotion.shot(shooter);
            playWeaponSound(shooter, weapon.sound(), weapon.shotVolume());
            net.fenvilia.weapon.F2000Pose.feedback(shooter);
        }
        // Delay choice: a mob waits the larger of 5, its cooldown and its bolt ticks; an automatic
        // weapon in burst uses rateDelay; a burst-mode weapon whose alternate mode is named
        // "Burst" uses its burst interval; anything else uses its cooldown. Example: a mob with
        // cooldown 3 and no bolt waits 5 ticks.
        NEXT_SHOT.put(stack, shooter.level().getGameTime() + (shooter instanceof Mob
                ? Math.max(5, Math.max(weapon.cooldown(), weapon.boltTicks()))
                : weapon.shotsPerSecond() > 0 && state.burst() ? rateDelay(stack, weapon.shotsPerSecond())
                : state.burst() && weapon.alternateMode().equals("Burst") ? weapon.burstInterval() : weapon.cooldown()));
        // A real shot spends one round and sets needsBolt whenever the weapon has bolt ticks. That
        // flag blocks the next shot until a bolt operation clears it.
        if (!virtual) {
            stack.set(WeaponComponents.MAGAZINE.get(),
                    new WeaponComponents.Magazine(state.bullet(), state.rounds() - 1, state.burst(), weapon.boltTicks() > 0));
        }
        // Mobs get single-shot feedback here, because it is not played for them on any earlier
        // path of this method.
        if (shooter instanceof Mob && weapon.shotsPerSecond() == 0 && weapon.cycle() == null
                && !net.fenvilia.weapon.Tec9Pose.is(stack)) {
            shotFeedback(shooter, weapon);
        }
        // Every successful shot from this method counts as a gun shot for progression, grenades
        // included.
        recordShot(shooter, false);
        // Recoil raises the view by the weapon's recoil times the shooter's recoil attribute,
        // which defaults to 1 when absent. Pitch is clamped to ±90 and sent to the client as a
        // teleport. Example: pitch 10, recoil 4, attribute 1 gives 6, a kick upward because
        // negative pitch looks up.
        double recoil = shooter.getAttribute(WeaponComponents.RECOIL) == null ? 1 : shooter.getAttributeValue(WeaponComponents.RECOIL);
        if (recoil > 0 && shooter instanceof net.minecraft.server.level.ServerPlayer serverPlayer) {
            serverPlayer.connection.teleport(shooter.getX(), shooter.getY(), shooter.getZ(), shooter.getYRot(),
                    (float) Math.clamp(shooter.getXRot() - weapon.recoil() * recoil, -90, 90));
        }
        return true;
    }

    /** Fires a mounted round from the given origin without using the held weapon. */
    public static boolean shootMounted(net.minecraft.server.level.ServerPlayer owner, RegistryEntries.Weapon weapon,
                                       RegistryEntries.Bullet bullet, Vec3 origin, Vec3 aim) {
        // Mounted rounds bypass the held weapon, magazine, shot delay and aiming. Grenades are
        // refused here.
        if (!compatible(weapon, bullet) || grenade(bullet)) {
            return false;
        }
        // The origin is tested against the line from the eye. If a block lies between them, the
        // shot starts at the hit point pushed 0.02 back out along the hit face, keeping it on the
        // owner's side of that block.
        BlockHitResult obstruction = owner.level().clip(new ClipContext(owner.getEyePosition(), origin,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        if (obstruction.getType() == HitResult.Type.BLOCK) {
            origin = obstruction.getLocation().add(obstruction.getDirection().getUnitVec3().scale(0.02));
        }
        RegistryEntries.AmmunitionForm form = Ammunition.form(bullet);
        String cartridge = form == null ? "" : UUID.randomUUID().toString();
        CompoundTag data = new CompoundTag();
        data.putFloat("damage", 0);
        data.putString("damage_type", "fenvilia:bullet");
        data.putFloat("gravity", form == null ? weapon.gravity() : form.gravity());
        data.putFloat("size", 0.1F);
        data.putInt("lifetime", form == null ? weapon.lifetime() : form.lifetime());
        data.putBoolean("die_on_entity_hit", true);
        data.putBoolean("die_on_block_hit", true);
        RegistryOps<Tag> ops = owner.registryAccess().createSerializationContext(NbtOps.INSTANCE);
        ArrayList<CustomProjectile.Appearance> appearances = new ArrayList<>();
        appearances.add(new CustomProjectile.RenderLayerAppearance(
                List.of(Identifier.parse("fenvilia:generic/bullet"))));
        if (bullet.trail() != null && !bullet.trail().isBlank()) {
            appearances.add(new CustomProjectile.TrailAppearance(List.of(Identifier.parse(bullet.trail()))));
        }
        data.put("appearances", CustomProjectile.APPEARANCE_CODEC.listOf().encodeStart(ops, appearances).getOrThrow());
        // Damage uses factor 1, so the owner's projectile damage attribute does not scale mounted
        // rounds, and the fifth flag of the hit action is true here.
        Tag actions = Action.LIST_CODEC.encodeStart(ops, List.of(new BulletHitAction(bullet.id(),
                owner.getUUID().toString(), damage(weapon, bullet, 1), false, true, cartridge))).getOrThrow();
        data.put("entity_hit_actions", actions);
        data.put("block_hit_actions", actions.copy());
        boolean fired;
        if (form != null) {
            // Form ammunition is emitted from the corrected origin with no target. Cartridge
            // tracking starts only if it spawned.
            fired = Ammunition.emit(owner, data, form, aim, null, origin);
            if (fired) {
                net.fenvilia.weapon.CartridgeHits.begin(owner.level(), cartridge, form.lifetime());
            }
        } else {
            CustomProjectile shot = new CustomProjectile(PalladiumEntityTypes.CUSTOM_PROJECTILE.get(), owner.level());
            shot.load(TagValueInput.create(ProblemReporter.DISCARDING, owner.registryAccess(), data));
            shot.setOwner(owner);
            shot.setPos(origin);
            // Plain mounted rounds use the weapon's inaccuracy.
            shot.shoot(aim.x, aim.y, aim.z, weapon.velocity(), weapon.inaccuracy());
            fired = owner.level().addFreshEntity(shot);
        }
        // Smoke, sound and progression follow only a successful spawn.
        if (fired) {
            muzzleSmoke(owner, origin);
            playWeaponSound(owner, weapon.sound(), weapon.shotVolume());
            recordShot(owner, false);
        }
        return fired;
    }

    public static boolean shootHumanArrow(Human human, Vec3 direction) {
        // Humans hand arrow shots to CompanionWeapons.
        return CompanionWeapons.arrow(human, direction);
    }

    /** Fires an arrow that cannot be picked up from a mob's bow or crossbow. */
    public static boolean shootMobArrow(LivingEntity mob, Vec3 direction) {
        // Refused for blocked entities, for anything that is not a mob, on the client side, and
        // for any main-hand item other than a bow or crossbow.
        if (net.fenvilia.power.ability.utility.PreventActionsAbility.blocked(mob)) {
            return false;
        }
        if (!(mob instanceof Mob) || !(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        net.minecraft.world.item.ItemStack stack = mob.getMainHandItem();
        boolean crossbow = stack.getItem() instanceof CrossbowItem;
        if (!crossbow && !(stack.getItem() instanceof BowItem)) {
            return false;
        }
        // A fresh arrow item serves as ammunition, so nothing is taken from the mob. Pickup is
        // disallowed so these arrows cannot be collected.
        net.minecraft.world.entity.projectile.arrow.Arrow arrow = new net.minecraft.world.entity.projectile.arrow.Arrow(
                level, mob, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.ARROW), stack);
        arrow.pickup = net.minecraft.world.entity.projectile.arrow.AbstractArrow.Pickup.DISALLOWED;
        // Aim is lifted by a tenth of the direction's horizontal length: a direction 20 long
        // horizontally gets 2 added to y. Speed is 3.15 for crossbows and 3.0 for bows, with
        // inaccuracy 1.0.
        double distance = direction.horizontalDistance();
        arrow.shoot(direction.x, direction.y + distance * 0.10, direction.z,
                crossbow ? 3.15F : 3.0F, 1.0F);
        if (!level.addFreshEntity(arrow)) {
            return false;
        }
        level.playSound(null, mob.blockPosition(), crossbow
                ? net.minecraft.sounds.SoundEvents.CROSSBOW_SHOOT : net.minecraft.sounds.SoundEvents.ARROW_SHOOT,
                SoundSource.HOSTILE, 1, 1);
        return true;
    }

    public static void register() {
        // Registers precision shot handling, then three listeners that apply the draw time, arrow
        // power and projectile damage attributes to bows, crossbows and their arrows.
        net.fenvilia.weapon.PrecisionShots.register();
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent.Tick event) -> {
            net.minecraft.world.entity.LivingEntity entity = event.getEntity();
            net.minecraft.world.item.Item item = event.getItem().getItem();
            if ((item instanceof BowItem || item instanceof CrossbowItem)
                    && entity.getAttribute(WeaponComponents.DRAW_TIME) != null) {
                // Draw time shortens the remaining use duration. extra is 1/DRAW_TIME minus 1,
                // floored at 0, and the difference of two floored products spreads whole ticks
                // over time. DRAW_TIME 0.8 gives extra 0.25, removing one tick every fourth tick;
                // 0.5 gives extra 1, one tick every tick; values of 1 or more remove nothing.
                double extra = Math.max(0, 1 / entity.getAttributeValue(WeaponComponents.DRAW_TIME) - 1);
                int ticks = (int) (Math.floor(entity.tickCount * extra) - Math.floor((entity.tickCount - 1) * extra));
                if (ticks > 0) {
                    // The duration is kept at 1 or more.
                    event.setDuration(Math.max(1, event.getDuration() - ticks));
                }
            }
        });
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.EntityJoinLevelEvent event) -> {
            // Only newly spawned, server-side arrows fired from a bow or crossbow by a living
            // owner are handled. Skipping arrows loaded from disk keeps a saved arrow from being
            // scaled again.
            if (event.loadedFromDisk() || event.getLevel().isClientSide()
                    || !(event.getEntity() instanceof net.minecraft.world.entity.projectile.arrow.AbstractArrow arrow)
                    || arrow.getWeaponItem() == null || !(arrow.getWeaponItem().getItem() instanceof BowItem
                            || arrow.getWeaponItem().getItem() instanceof CrossbowItem)
                    || !(arrow.getOwner() instanceof LivingEntity shooter)) {
                return;
            }
            // The shooter's damage factor is stored on the arrow itself, so the factor from firing
            // time applies when the arrow hits.
            arrow.getPersistentData().putDouble("fenvilia:projectile_damage", factor(shooter));
            if (shooter.getAttribute(WeaponComponents.ARROW_POWER) != null) {
                // Velocity is scaled once at spawn by ARROW_POWER, the same factor the bow branch
                // of ballistics predicts with.
                arrow.setDeltaMovement(arrow.getDeltaMovement().scale(shooter.getAttributeValue(WeaponComponents.ARROW_POWER)));
            }
            recordShot(shooter, true);
        });
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener((net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent event) -> {
            // Arrow damage is multiplied by the factor stored on the arrow. Arrows without a
            // stored factor default to 1 and are unchanged.
            if (event.getSource().getDirectEntity() instanceof net.minecraft.world.entity.projectile.arrow.AbstractArrow arrow) {
                event.setAmount((float) (event.getAmount()
                        * arrow.getPersistentData().getDoubleOr("fenvilia:projectile_damage", 1)));
            }
        });
    }
}
