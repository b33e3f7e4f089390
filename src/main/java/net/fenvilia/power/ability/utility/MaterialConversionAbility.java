/*
 * Converts held items, targeted blocks, and entities or their equipment into per-material counters
 * kept in attachments, and spends those counters to generate items. The operation is fixed at
 * construction, and tick dispatches on it every enabled server tick. The absorb paths check
 * capacity before consuming anything, then raise the counter, spawn a flying marker and run
 * success handling. The static TRANSITS list is state shared between visual, which spawns
 * invisible armor-stand markers, and tickVisuals, which moves them toward their owner. register
 * hooks the server tick, server-stop and entity-join listeners that drive and clean up those
 * markers.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.fenvilia.destruction.BlockDestruction;
import net.fenvilia.destruction.DestructionPolicy;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.StaminaAccounting;
import net.fenvilia.power.ability.combat.Targeting;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.registry.RegistryPlayerData;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class MaterialConversionAbility extends Ability {
    /**
     * A marker in flight, the entity it flies toward (held weakly so a vanished owner is not kept
     * alive), and the marker tickCount at which it is dropped.
     */
    private record Transit(ArmorStand marker, WeakReference<LivingEntity> owner, int expires) {}
    /**
     * Static and shared by every instance: visual adds to it, tickVisuals prunes it, and it is
     * cleared when the server stops.
     */
    private static final List<Transit> TRANSITS = new ArrayList<>();
    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> tickVisuals());
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> TRANSITS.clear());
        // Visual markers restored from disk are leftovers and get dropped
        NeoForge.EVENT_BUS.addListener((EntityJoinLevelEvent event) -> { if (event.loadedFromDisk() && event.getEntity().entityTags().contains("fenvilia.metal_absorption_visual")) { event.getEntity().discard(); event.setCanceled(true); } });
    }

    private static void tickVisuals() {
        // Each marker moves 0.7 blocks per server tick toward a point one block above its owner's
        // feet. It is discarded and removed when the owner is dead or removed, the marker is
        // removed, they are in different levels, or its lifetime has passed.
        TRANSITS.removeIf(transit -> {
            var marker = transit.marker();
            var owner = transit.owner().get();
            if (owner == null || !owner.isAlive() || owner.isRemoved() || marker.isRemoved() || marker.level() != owner.level() || marker.tickCount >= transit.expires()) { marker.discard(); return true; }
            var target = owner.position().add(0.0, 1.0, 0.0);
            var delta = target.subtract(marker.position());
            // The 0.8 threshold exceeds the 0.7 step, so a marker approaching a still owner is
            // discarded rather than stepping past the target.
            if (delta.length() < 0.8) { marker.discard(); return true; }
            var next = marker.position().add(delta.normalize().scale(0.7));
            marker.teleportTo(next.x, next.y, next.z);
            return false;
        });
    }

    private static void visual(LivingEntity user, RegistryEntries.Material material, net.minecraft.world.phys.Vec3 origin, int amount) {
        // Markers spawn only in server levels and only for materials naming a non-blank absorption
        // power.
        if (!(user.level() instanceof ServerLevel level) || material.absorptionPower() == null || material.absorptionPower().isBlank()) return;
        var marker = EntityType.ARMOR_STAND.create(level, EntitySpawnReason.TRIGGERED);
        // Loading a tag with Marker set to true flags the stand as a marker armor stand before it
        // enters the world.
        var tag = new CompoundTag(); tag.putBoolean("Marker", true); marker.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), tag));
        // This entity tag is what the join listener looks for to discard markers that were saved
        // to disk.
        marker.setPos(origin); marker.setInvisible(true); marker.setInvulnerable(true); marker.setNoGravity(true); marker.addTag("fenvilia.metal_absorption_visual"); marker.noPhysics = true;
        // Scale comes from the largest absorptionScales key not exceeding amount, or 1.0 if none
        // does. For example, with keys 1→0.5 and 8→1.5, an amount of 5 gives 0.5 and an amount of
        // 8 gives 1.5.
        AttributeInstance scale = marker.getAttribute(Attributes.SCALE); if (scale != null) scale.setBaseValue(material.absorptionScales().entrySet().stream().filter(entry -> entry.getKey() <= amount).max(Map.Entry.comparingByKey()).map(Map.Entry::getValue).orElse(1.0));
        // If the level refuses the entity, it gets no power and is not tracked.
        if (!level.addFreshEntity(marker)) return;
        GeneticPowers.setPower(marker, material.absorptionPower(), true);
        // Lifetime in ticks is the number of 0.7-block steps needed for the starting distance plus
        // 40, with a floor of 80. For example, 14 blocks gives 20 + 40 = 60, raised to 80, and 70
        // blocks gives 100 + 40 = 140.
        int lifetime = Math.max(80, (int) Math.ceil(origin.distanceTo(user.position()) / 0.7) + 40);
        TRANSITS.add(new Transit(marker, new WeakReference<>(user), lifetime));
    }
    /**
     * The codec limits range to 0.1–128 blocks with a default of 15. selector and advanced_ability
     * are looked up among the abilities of the same power, and an empty progression_attachment
     * turns off stamina handling.
     */
    public static final MapCodec<MaterialConversionAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("operation").forGetter(a -> a.operation),
            Codec.doubleRange(0.1, 128.0).optionalFieldOf("range", 15.0).forGetter(a -> a.range),
            Codec.STRING.optionalFieldOf("selector", "generation_mode").forGetter(a -> a.selector),
            Codec.STRING.optionalFieldOf("advanced_ability", "item_generation_dummy").forGetter(a -> a.advanced),
            Codec.STRING.optionalFieldOf("progression_attachment", "").forGetter(a -> a.progression),
            net.threetag.palladium.logic.action.Action.LIST_CODEC.optionalFieldOf("success_actions", List.of()).forGetter(a -> a.successActions),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, MaterialConversionAbility::new));
    private final String operation; private final String selector; private final String advanced; private final String progression; private final double range; private final List<net.threetag.palladium.logic.action.Action> successActions;

    public MaterialConversionAbility(String operation, double range, String selector, String advanced, String progression, List<net.threetag.palladium.logic.action.Action> successActions, AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> energy) {
        // Any operation other than the four that tick handles throws here, so a misspelled
        // operation fails when the ability is built instead of silently doing nothing.
        super(properties, state, energy); this.operation = operation; this.range = range; this.selector = selector; this.advanced = advanced; this.progression = progression; this.successActions = List.copyOf(successActions); if (!Set.of("absorb_hand", "absorb_block", "absorb_equipment", "generate").contains(operation)) throw new IllegalArgumentException("Unknown material operation");
    }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.MATERIAL_CONVERSION.get(); }

    /**
     * Yield is the material's inputs entry for the item's registry id, or 0 if absent. For
     * equipment, each matching item tag can raise it to the largest value; for example, an input
     * of 2 plus a matching tag worth 5 gives 5.
     */
    public static int itemYield(RegistryEntries.Material material, ItemStack stack, boolean equipment) {
        int base = material.inputs().getOrDefault(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), 0);
        if (!equipment) return base;
        for (var entry : material.itemTags().entrySet()) if (stack.is(TagKey.create(Registries.ITEM, Identifier.parse(entry.getKey())))) base = Math.max(base, entry.getValue());
        return base;
    }

    /**
     * Returns false with no changes when the product id is unknown, advanced but locked,
     * unaffordable, or not a registered item id. Otherwise it deducts cost before placing count
     * items into the inventory.
     */
    public static boolean generate(Player user, RegistryEntries.Material material, String id, boolean advancedUnlocked) {
        RegistryEntries.MaterialProduct product = material.products().get(id); int amount = PlayerAttachments.get(user, material.attachment());
        if (product == null || (product.advanced() && !advancedUnlocked) || amount < product.cost()) return false;
        Identifier parsed = Identifier.tryParse(id); if (parsed == null || !BuiltInRegistries.ITEM.containsKey(parsed)) return false;
        PlayerAttachments.set(user, material.attachment(), amount - product.cost()); user.getInventory().placeItemBackInInventory(new ItemStack(BuiltInRegistries.ITEM.getValue(parsed), product.count())); return true;
    }

    /**
     * Accepts only positive amounts that keep the counter at or below the material maximum; with a
     * counter of 90 and a maximum of 100, 10 fits and 11 does not. Players also need
     * fenvilia:stamina at zero or more when progression is set.
     */
    private boolean capacity(LivingEntity user, RegistryEntries.Material m, int amount) { return amount > 0 && (Integer) PlayerAttachments.get(user, m.attachment()) + amount <= m.maximum() && (!(user instanceof Player) || progression.isBlank() || (Integer) PlayerAttachments.get(user, "fenvilia:stamina") >= 0); }
    /**
     * The default marker origin is 1.5 blocks along the look direction from the eyes, dropped half
     * a block.
     */
    private void credit(LivingEntity user, RegistryEntries.Material m, int amount) { credit(user, m, amount, user.getEyePosition().add(user.getLookAngle().scale(1.5)).add(0.0, -0.5, 0.0)); }
    private void credit(LivingEntity user, RegistryEntries.Material m, int amount, net.minecraft.world.phys.Vec3 origin) { PlayerAttachments.set(user, m.attachment(), (Integer) PlayerAttachments.get(user, m.attachment()) + amount); visual(user, m, origin, amount); success(user); }
    /**
     * Stamina is spent, with progression passed along, only for players and only when
     * progression_attachment is set. Success actions run for every user.
     */
    private void success(LivingEntity user) { if (user instanceof Player && !progression.isBlank()) StaminaAccounting.spend(user, 1, progression); net.threetag.palladium.logic.action.Action.runList(successActions, DataContext.forEntity(user)); }

    /**
     * The first source that passes the entity-type and cybernetic filters decides the outcome. A
     * capacity, detach or kill failure returns false without trying later sources.
     */
    public boolean absorbEntity(LivingEntity user, LivingEntity target) {
        if (!(target.level() instanceof ServerLevel level) || user.level() != level || user == target || !target.isAlive()) return false;
        List<RegistryPlayerData.InstalledCybernetic> cybernetics = null;
        for (RegistryEntries.MaterialEntitySource source : FenviliaRegistries.MATERIAL_ENTITY_SOURCES.entries().values()) {
            // A null entityType matches any target.
            if (source.entityType() != null && !BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()).toString().equals(source.entityType())) continue;
            String catalogueSlot = source.cyberneticSlot();
            if (source.cybernetic() != null) {
                if (catalogueSlot == null) {
                    // Installed cybernetics are read at most once per call, only when a source
                    // needs them, and are then reused for later sources.
                    if (cybernetics == null) {
                        cybernetics = RegistryPlayerData.installedCybernetics(target);
                    }
                    // With no fixed slot on the source, the slot is taken from wherever the named
                    // cybernetic is installed, and is null if it is not installed.
                    catalogueSlot = cybernetics.stream()
                            .filter(installed -> installed.cybernetic().id().equals(source.cybernetic()))
                            .map(RegistryPlayerData.InstalledCybernetic::slot)
                            .findFirst()
                            .orElse(null);
                }
                // The slot must currently hold exactly that cybernetic; otherwise the source is
                // skipped.
                if (catalogueSlot == null || !RegistryPlayerData.installedCybernetic(target, catalogueSlot).map(installed -> installed.id().equals(source.cybernetic())).orElse(false)) continue;
            }
            // Every yield is checked for a known material and free capacity before anything
            // changes, so a source is credited in full or not at all. LinkedHashMap keeps the
            // yield order for crediting.
            var credits = new LinkedHashMap<RegistryEntries.Material, Integer>(); for (var entry : source.yields().entrySet()) { var material = FenviliaRegistries.MATERIALS.byId(entry.getKey()).orElse(null); if (material == null || !capacity(user, material, entry.getValue())) return false; credits.put(material, entry.getValue()); }
            // Detaching and killing come before crediting, so a failed detach or a target that
            // survives kill grants no materials.
            if (catalogueSlot != null && !RegistryPlayerData.detachCybernetic(target, catalogueSlot, source.cybernetic())) return false; if (source.kill()) { target.kill(level); if (target.isAlive()) return false; }
            // Unlike credit, markers start at the target's mid-height, and success runs once for
            // the whole source rather than once per material.
            credits.forEach((material, amount) -> { PlayerAttachments.set(user, material.attachment(), (Integer) PlayerAttachments.get(user, material.attachment()) + amount); visual(user, material, target.position().add(0.0, target.getBbHeight() / 2.0f, 0.0), amount); }); success(user); return true;
        }
        return false;
    }

    /**
     * generate pays out the product chosen by the selector mode switch. absorb_hand, absorb_block
     * and absorb_equipment each take the first material, in registry order, whose yield fits
     * capacity, consume one item or block, credit it and stop. absorb_block stops even when
     * destruction fails but credits only on success. absorb_equipment tries entity sources before
     * scanning equipment slots.
     */
    @Override
    public boolean tick(LivingEntity user, AbilityInstance<?> instance, boolean enabled) {
        // Nothing happens while the ability is disabled or on the client, and every path of this
        // method returns true.
        if (!enabled || !(user.level() instanceof ServerLevel level)) return true;
        if (operation.equals("generate") && user instanceof Player player) {
            AbilityInstance<?> modeInstance = instance.getPowerInstance().getAbilities().get(selector); if (modeInstance == null) return true;
            // The active mode key is split at the first bar only into a material id and an item
            // id. A key without a bar is ignored.
            String key = ModeSwitchAbility.getActiveKey(modeInstance); String[] parts = key.split("\\|", 2); if (parts.length != 2) return true;
            var material = FenviliaRegistries.MATERIALS.byId(parts[0]).orElse(null);
            var gate = instance.getPowerInstance().getAbilities().get(advanced);
            // Here success actions run directly instead of through success, so generation charges
            // no progression stamina.
            if (material != null && generate(player, material, parts[1], gate != null && gate.isUnlocked())) net.threetag.palladium.logic.action.Action.runList(successActions, DataContext.forEntity(player));
        }
        else if (operation.equals("absorb_hand")) { ItemStack hand = user.getMainHandItem(); for (RegistryEntries.Material m : FenviliaRegistries.MATERIALS.entries().values()) { int amount = itemYield(m, hand, false); if (capacity(user, m, amount)) { hand.shrink(1); credit(user, m, amount); return true; } } }
        else if (operation.equals("absorb_block")) { var target = Targeting.hit(user, range); if (target instanceof net.minecraft.world.phys.BlockHitResult block && target.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) { var pos = block.getBlockPos(); var state = level.getBlockState(pos); for (var m : FenviliaRegistries.MATERIALS.entries().values()) for (var tag : m.blockTags().entrySet()) if (state.is(TagKey.create(Registries.BLOCK, Identifier.parse(tag.getKey()))) && capacity(user, m, tag.getValue())) { if (BlockDestruction.destroy(level, user, pos, Float.MAX_VALUE, new DestructionPolicy(false, false, 1))) credit(user, m, tag.getValue(), Vec3.atCenterOf(pos)); return true; } } }
        else if (operation.equals("absorb_equipment")) { var target = Targeting.hit(user, range); if (target instanceof EntityHitResult entityTarget && entityTarget.getEntity() instanceof LivingEntity livingTarget) { if (absorbEntity(user, livingTarget)) return true; for (var slot : net.minecraft.world.entity.EquipmentSlot.values()) { ItemStack stack = livingTarget.getItemBySlot(slot); for (RegistryEntries.Material m : FenviliaRegistries.MATERIALS.entries().values()) { int amount = itemYield(m, stack, true); if (capacity(user, m, amount)) { stack.shrink(1); credit(user, m, amount, livingTarget.position().add(0.0, livingTarget.getBbHeight() / 2.0f, 0.0)); return true; } } } } }
        // Reached after generate or when nothing was absorbed, returning the same value as a
        // successful absorb.
        return true;
    }

    /**
     * Pairs CODEC with generated documentation. The description and field texts are documentation
     * strings only and do not affect behavior.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<MaterialConversionAbility> { public MapCodec<MaterialConversionAbility> codec() { return CODEC; } public void addDocumentation(CodecDocumentationBuilder<Ability, MaterialConversionAbility> b, HolderLookup.Provider p) { b.add("operation", net.threetag.palladium.documentation.SettingType.simple("String"), "Operation to perform; see the ability description for supported operations."); b.addOptional("range", net.threetag.palladium.documentation.SettingType.simple("Number"), "Maximum targeting distance in blocks."); b.addOptional("selector", net.threetag.palladium.documentation.SettingType.simple("String"), "Mode-switch ability selecting the operation target or slot."); b.addOptional("advanced_ability", net.threetag.palladium.documentation.SettingType.simple("String"), "Ability that unlocks advanced conversion."); b.addOptional("progression_attachment", net.threetag.palladium.documentation.SettingType.simple("String"), "Data attachment receiving successful ability progression."); b.addOptional("success_actions", net.threetag.palladium.documentation.SettingType.simple("List"), "Actions executed only after the operation succeeds."); b.setDescription("Registry-driven absorb_hand, absorb_block, absorb_equipment or generate operation. Capacity and payment are validated before consumption. selector is a native mode_switch whose keys are material|item_id. advanced_ability gates advanced products. Optional progression_attachment charges one stamina per absorbed input. Block absorption respects shared destruction permissions/gamerule."); } }
}
