/*
 * Supplies the exosuit powers to Palladium and exposes worn suit state to data-driven conditions
 * and colour values. A fitting preview is stored as a synced entity attachment holding copies of
 * four part stacks. part() prefers that preview over the real equipment slots, so providePowers,
 * PartCondition and ColorValue all treat a suit being fitted as if it were worn. preview() records
 * the fitting stand alongside the attachment and clearPreview() removes both; each marks the power
 * handler dirty so powers are collected again. EXIT separately holds back re-entry until an entity
 * has moved away from where it left a suit.
 */
package net.fenvilia.power.exosuit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.entity.data.PalladiumEntityData;
import net.threetag.palladium.entity.data.PalladiumEntityDataTypes;
import net.threetag.palladium.entity.flight.EntityFlightHandler;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.ConditionSerializer;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.Value;
import net.threetag.palladium.logic.value.ValueSerializer;
import net.threetag.palladium.power.EntityPowerHandler;
import net.threetag.palladium.power.PowerCollector;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.provider.PowerProvider;
import net.threetag.palladium.registry.PalladiumRegistries;
import net.threetag.palladium.registry.PalladiumRegistryKeys;

/** Exosuit power, wearer-only fitting state, friendly part queries, and validated modern variants. */
public final class SuitWear extends PowerProvider {
    /**
     * Registry id of the power granted while any primitive-model part is valid, whether worn or
     * previewed. providePowers looks it up with ifPresent, so if no such power is registered,
     * nothing is granted.
     */
    private static final Identifier POWER = Identifier.parse("fenvilia:items/exosuit/primitive");
    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS = DeferredRegister.create(
            NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * An empty list, which is the default, means "not fitting". The optional stack stream codec
     * lets empty stacks inside the list survive syncing to clients.
     */
    private static final Supplier<AttachmentType<List<ItemStack>>> PREVIEW = ATTACHMENTS.register(
            "exosuit_fitting", () -> AttachmentType.<List<ItemStack>>builder(() -> List.of())
                    .sync(ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list()))
                    .build());
    /**
     * Holds the position where an entity left its suit. Weak keys mean an entity that is no longer
     * referenced elsewhere does not keep its entry alive.
     */
    private static final Map<LivingEntity, Vec3> EXIT = new WeakHashMap<>();
    public static void waitForExit(LivingEntity entity, Vec3 pos) { EXIT.put(entity, pos); }
    /**
     * Refuses entry while the entity is within one block of the stored exit point. The first call
     * made farther away drops the entry. Example: exit at (0,64,0) and entity at (0.5,64,0.5)
     * gives squared distance 0.5, so the result is false; at (1,64,0) the squared distance is 1.0,
     * which is not below 1.0, so the entry is removed and the result is true.
     */
    public static boolean canEnter(LivingEntity entity) {
        Vec3 at = EXIT.get(entity);
        if (at == null) return true;
        if (at.distanceToSqr(entity.position()) < 1.0) return false;
        EXIT.remove(entity);
        return true;
    }
    /**
     * Stand currently fitting each entity, written by preview() and cleared by clearPreview(). The
     * leave-level listener reads it to cancel an ongoing fitting.
     */
    private static final Map<LivingEntity, ExosuitStand> FITTING = new WeakHashMap<>();
    private static final DeferredRegister<PowerProvider> PROVIDERS = DeferredRegister.create(
            PalladiumRegistries.POWER_PROVIDER, "fenvilia");
    private static final DeferredRegister<ConditionSerializer<?>> CONDITIONS = DeferredRegister.create(
            PalladiumRegistries.CONDITION_SERIALIZER, "fenvilia");
    private static final DeferredRegister<ValueSerializer<?>> VALUES = DeferredRegister.create(
            PalladiumRegistries.VALUE_SERIALIZER, "fenvilia");
    /**
     * The documentation lists only some keys; PartCondition.test accepts many more names and
     * prefixes.
     */
    public static final Supplier<ConditionSerializer<PartCondition>> CONDITION =
            CONDITIONS.register("exosuit_part", () -> new ConditionSerializer<>() {
                @Override public MapCodec<PartCondition> codec() { return PartCondition.CODEC; }

                @Override public void addDocumentation(CodecDocumentationBuilder<Condition, PartCondition> builder,
                                                       HolderLookup.Provider provider) {
                    builder.setDescription("Physical worn Exosuit part, or its temporary fitting preview. No protection is applied by the preview.");
                    builder.add("part", TYPE_STRING, "helmet, chestplate, leggings, boots, mask_open, fitting, propulsion, missile_empty, weapons_available (water/EMP-sensitive, independent of RF), flamethrower_firing/empty or flamethrower_left/right. Module presence includes fitting preview; gameplay still requires actual worn equipment.");
                }
            });
    /**
     * The declared Integer return type matches ColorValue.get, which yields an RGB int. The codec
     * also accepts "palette" and "model" fields, which are not documented here.
     */
    public static final Supplier<ValueSerializer<ColorValue>> COLOR =
            VALUES.register("exosuit_color", () -> new ValueSerializer<>() {
                @Override public MapCodec<ColorValue> codec() { return ColorValue.CODEC; }

                @Override public SettingType getReturnType() { return SettingType.simple("Integer"); }

                @Override public void addDocumentation(CodecDocumentationBuilder<Value, ColorValue> builder,
                                                       HolderLookup.Provider provider) {
                    builder.setDescription("Reads appearance from the actual worn part or a fitting preview.");
                    builder.add("part", TYPE_STRING, "Physical part identifier.");
                    builder.addOptional("light", TYPE_BOOLEAN, "Read its independent light color.", false);
                }
            });

    /**
     * The exosuit provider entry is added to PROVIDERS before that register is attached to the
     * bus. The leave-level listener goes on the game event bus rather than the passed mod bus.
     */
    public static void register(IEventBus bus) {
        ATTACHMENTS.register(bus);
        PROVIDERS.register("exosuit", SuitWear::new);
        PROVIDERS.register(bus);
        CONDITIONS.register(bus);
        VALUES.register(bus);
        // When a living entity leaves a level on the server, any fitting in progress is cancelled
        // and its preview attachment and stand entry are cleared.
        NeoForge.EVENT_BUS.addListener((EntityLeaveLevelEvent event) -> {
            Entity entity = event.getEntity();
            if (entity instanceof LivingEntity living && !living.level().isClientSide()) {
                ExosuitStand stand = FITTING.get(living);
                if (stand != null) stand.cancel();
                clearPreview(living);
            }
        });
    }

    /**
     * Changes to the preview call markDirty on this handler because providePowers reads the
     * preview through part().
     */
    private static EntityPowerHandler handler(LivingEntity e) {
        return PalladiumEntityData.get(e, PalladiumEntityDataTypes.POWER_HANDLER.get());
    }

    public static ExosuitStand stand(LivingEntity entity) { return FITTING.get(entity); }

    /**
     * True for any non-empty preview, even one whose size is not four, although part() ignores
     * such a list.
     */
    public static boolean fitting(LivingEntity e) { return !e.getData(PREVIEW.get()).isEmpty(); }

    /**
     * Stacks are copied, so later changes to the stand's own stacks do not alter the preview. Only
     * a four-element list is actually read by part().
     */
    public static void preview(LivingEntity entity, ExosuitStand stand, List<ItemStack> parts) {
        FITTING.put(entity, stand);
        entity.setData(PREVIEW.get(), parts.stream().map(ItemStack::copy).toList());
        handler(entity).markDirty();
    }

    /**
     * The stand entry is always removed. The attachment is rewritten and the handler marked dirty
     * only when a preview exists, so repeated calls cost nothing extra.
     */
    public static void clearPreview(LivingEntity entity) {
        FITTING.remove(entity);
        if (fitting(entity)) {
            entity.setData(PREVIEW.get(), List.of());
            handler(entity).markDirty();
        }
    }

    /**
     * n indexes both ExosuitStand.SLOTS and the preview list, so it must be 0 to 3. The preview is
     * used only when it holds exactly four stacks; otherwise the worn slot is read. Either stack
     * must pass ExosuitStand.valid for index n, or EMPTY is returned.
     */
    public static ItemStack part(LivingEntity e, int n) {
        if (e == null) return ItemStack.EMPTY;
        List<ItemStack> previews = e.getData(PREVIEW.get());
        ItemStack s = previews.size() == 4 ? previews.get(n) : e.getItemBySlot(ExosuitStand.SLOTS[n]);
        return ExosuitStand.valid(s, n) ? s : ItemStack.EMPTY;
    }

    /**
     * Because part() is preview-aware, a fitting preview alone is enough to make the primitive
     * power active.
     */
    private static boolean active(LivingEntity e) {
        for (int n = 0; n < 4; n++) if (!part(e, n).isEmpty()) return true;
        return false;
    }

    /**
     * The primitive model goes through part() and so sees previews. Other models read only the
     * worn slot and validate it against that model. The null check comes after the primitive
     * branch because part() handles a null entity itself.
     */
    public static ItemStack modelPart(LivingEntity e, int n, Identifier model) {
        if (model.equals(AssemblyDefinitions.PRIMITIVE)) return part(e, n);
        if (e == null) return ItemStack.EMPTY;
        ItemStack stack = e.getItemBySlot(ExosuitStand.SLOTS[n]);
        return SuitParts.valid(stack, n, model) ? stack : ItemStack.EMPTY;
    }

    /**
     * On the server, the durability of the worn stacks in all four slots is normalized each time
     * powers are collected; preview copies are not touched. observeHelmet runs on both sides. Each
     * granted power carries a condition that re-tests activity, so the power lapses once the parts
     * are gone. Every modern model for which SuitModels.active holds adds its own power
     * independently.
     */
    @Override
    public void providePowers(LivingEntity e, EntityPowerHandler h, PowerCollector c) {
        if (!e.level().isClientSide()) {
            for (int n = 0; n < 4; n++) {
                SuitParts.normalizeDurability(e.getItemBySlot(ExosuitStand.SLOTS[n]), n);
            }
        }
        SuitParts.observeHelmet(e);
        if (active(e)) e.registryAccess().lookupOrThrow(PalladiumRegistryKeys.POWER)
                .get(ResourceKey.create(PalladiumRegistryKeys.POWER, POWER))
                .ifPresent(power -> c.addPower(power, 300, () -> (living, ctx) -> active(living)));
        for (Identifier model : SuitModels.MODERN_MODELS) {
            if (SuitModels.active(e, model)) {
                e.registryAccess().lookupOrThrow(PalladiumRegistryKeys.POWER)
                        .get(ResourceKey.create(PalladiumRegistryKeys.POWER, SuitModels.powerId(model)))
                        .ifPresent(power -> c.addPower(power, 300,
                                () -> (living, ctx) -> SuitModels.active(living, model)));
            }
        }
    }

    /**
     * Maps one configured "part" string to a live suit check. Names are matched as exact keys or
     * by prefix in a fixed order. Anything unmatched reaches the SuitParts.PARTS lookup at the
     * end, and an unknown name there returns false.
     */
    public record PartCondition(String part) implements Condition {
        static final MapCodec<PartCondition> CODEC =
                Codec.STRING.fieldOf("part").xmap(PartCondition::new, PartCondition::part);
        @Override public boolean test(DataContext c) {
            LivingEntity e = c.getLivingEntity();
            if (e == null) return false;
            // The suffix is looked up in PARTS. For example, heavy_assault_mark1_helmet checks
            // index indexOf("helmet") on the worn HEAVY1 model.
            if (part.startsWith("heavy_assault_mark1_")) {
                int n = SuitParts.PARTS.indexOf(part.substring("heavy_assault_mark1_".length()));
                return n >= 0 && !SuitWear.modelPart(e, n, AssemblyDefinitions.HEAVY1).isEmpty();
            }
            if (part.startsWith("grenade_")) {
                // Names ending in "left" use side 0 and everything else uses side 1, so
                // grenade_open_right gives 1. A grenade_ name with an unknown middle part returns
                // false.
                int side = part.endsWith("left") ? 0 : 1;
                return part.startsWith("grenade_installed_")
                        ? PropulsionGrenades.installed(e.getItemBySlot(EquipmentSlot.CHEST), side)
                        : part.startsWith("grenade_open_") ? PropulsionGrenades.open(e, side)
                        : part.startsWith("grenade_aiming_") && PropulsionGrenades.aiming(e, side);
            }
            if (part.equals("weapon_mode")) return SuitArmorModes.active(e);
            // laser_normal_firing_ and laser_sweep_firing_ do not start with laser_firing_, so the
            // plain firing test never shadows them. "Normal" requires a sweep value of 0 and
            // "sweep" a value above 0.
            if (part.startsWith("laser_")) {
                int side = part.endsWith("left") ? 0 : 1;
                return part.startsWith("laser_installed_")
                        ? ArmLasers.installed(e.getItemBySlot(EquipmentSlot.CHEST), side)
                        : part.startsWith("laser_open_") ? ArmLasers.open(e, side)
                        : part.startsWith("laser_firing_") ? ArmLasers.firing(e, side)
                        : part.startsWith("laser_normal_firing_") ? ArmLasers.firing(e, side) && ArmLasers.sweep(e) == 0
                        : part.startsWith("laser_sweep_firing_") ? ArmLasers.firing(e, side) && ArmLasers.sweep(e) > 0
                        : part.startsWith("laser_aiming_") && ArmLasers.aiming(e, side);
            }
            if (part.startsWith("bunker_shoulder_round_")) {
                // The round number is taken from the last character as a digit. For example,
                // bunker_shoulder_round_2 gives 2 and is true when the shoulder bunker is worn and
                // the chest holds at least two bunker missiles. A non-digit last character falls
                // outside 1 to 3 and yields false.
                int n = part.charAt(part.length() - 1) - '0';
                return ShoulderBunker.worn(e) && n >= 1 && n <= 3
                        && WristMissiles.count(e.getItemBySlot(EquipmentSlot.CHEST), true) >= n;
            }
            if (part.equals("ai_night_vision_enabled"))
                return e.getData(SuitTelemetry.NIGHT_VISION);
            if (part.equals("dressing_idle"))
                return !DressingMotion.active(e);
            if (part.equals("flare_installed")) return FlareSystems.installed(e.getItemBySlot(EquipmentSlot.LEGS));
            if (part.equals("flare_extended")) return FlareSystems.wants(e);
            if (part.equals("flare_clearance")) return FlareAbility.timer(e) > 0 && !HandRepulsors.propelling(e);
            if (part.equals("shoulder_installed"))
                return ShoulderGuns.installed(e.getItemBySlot(EquipmentSlot.CHEST));
            if (part.equals("shoulder_extended")) return ShoulderGuns.wants(e);
            if (part.startsWith("bunker_missile_")) {
                // This is the key after the 15-character prefix. An unrecognized key returns
                // nothing here and falls through to the later checks, ending at the PARTS lookup.
                String key = part.substring(15);
                if (key.equals("installed")) return WristMissiles.installed(e.getItemBySlot(EquipmentSlot.CHEST), true);
                if (key.equals("available")) return WristMissiles.available(e, true);
                if (key.equals("loaded")) return WristMissiles.chambered(e, true);
                if (key.equals("arm_hold")) return WristMissiles.armHold(e, true);
                if (key.equals("open_requested")) return WristMissiles.openRequested(e, true);
                // Ready requires a missile that is available and chambered, plus the chest power's
                // (part 1) bunker_missile_open ability being enabled with its animation timer at
                // or past openTicks. It therefore turns true only after the opening animation has
                // finished.
                if (key.equals("ready")) {
                    PowerInstance power = SuitModels.powerForPart(e, 1);
                    AbilityInstance<?> open = power == null ? null
                            : AbilityLookup.get(power, "bunker_missile_open");
                    return WristMissiles.available(e, true) && WristMissiles.chambered(e, true)
                            && open != null && open.isEnabled()
                            && open.getAnimationTimerValue() >= WristMissiles.openTicks(e, true);
                }
            }
            // Each heavy_ prefix hands the rest of the string to its own system. For example,
            // heavy_back_<key> passes just <key>.
            if (part.startsWith("heavy_livery_"))
                return HeavyLiveries.condition(e, part.substring(13));
            if (part.startsWith("heavy_thigh_"))
                return HeavyThighGrenades.condition(e, part.substring(12));
            if (part.startsWith("heavy_knee_"))
                return HeavyKneeGuns.condition(e, part.substring(11));
            if (part.startsWith("heavy_arm_"))
                return HeavyArmGuns.condition(e, part.substring(10));
            if (part.startsWith("heavy_minigun_"))
                return HeavyMinigun.condition(e, part.substring(14));
            if (part.startsWith("heavy_back_"))
                return BackThrusters.condition(e, part.substring(11));
            if (part.startsWith("heavy_shoulder_"))
                return HeavyShoulderMissiles.condition(e, part.substring(15));
            // The wrist_missile_ keys use the overloads without the bunker flag and mirror the
            // bunker_missile_ keys above.
            if (part.equals("wrist_missile_arm_hold")) return WristMissiles.armHold(e);
            if (part.equals("wrist_missile_open_requested")) return WristMissiles.openRequested(e);
            if (part.equals("wrist_missile_installed")) return WristMissiles.installed(e.getItemBySlot(EquipmentSlot.CHEST));
            if (part.equals("wrist_missile_available")) return WristMissiles.available(e);
            if (part.equals("wrist_missile_loaded")) return WristMissiles.chambered(e);
            // Same readiness rule as bunker_missile_ready, but it uses the wrist_missile_open
            // ability and openTicks with false.
            if (part.equals("wrist_missile_ready")) {
                PowerInstance power = SuitModels.powerForPart(e, 1);
                AbilityInstance<?> open = power == null ? null
                        : AbilityLookup.get(power, "wrist_missile_open");
                return WristMissiles.available(e) && WristMissiles.chambered(e) && open != null
                        && open.isEnabled()
                        && open.getAnimationTimerValue() >= WristMissiles.openTicks(e, false);
            }
            if (part.equals("hand_repulsors"))
                return HandRepulsors.tier(e.getItemBySlot(EquipmentSlot.CHEST)) > 0;
            if (part.equals("unibeam"))
                return Unibeams.tier(e.getItemBySlot(EquipmentSlot.CHEST)) > 0;
            // The loop index is the slot passed on to RepulsorAbility and SuitTelemetry.charge:
            // left is 0, right is 1 and chest is 2. For example, repulsor_charge_chest needs suit
            // power and charge(2) above 0.
            for (int n = 0; n < 3; n++) {
                String side = new String[]{"left", "right", "chest"}[n];
                if (part.equals("repulsor_aim_" + side)) return RepulsorAbility.aiming(e, n);
                if (part.equals("repulsor_beam_" + side)) return RepulsorAbility.beam(e, n);
                if (part.equals("repulsor_charge_" + side))
                    return SuitEnergy.powered(e)
                            && e.getData(SuitTelemetry.charge(n)) > 0;
            }
            if (part.equals("suit_flying")) return HandRepulsors.flying(e);
            if (part.equals("suit_propelling")) return HandRepulsors.propelling(e);
            if (part.equals("hand_flight_left")) return HandRepulsors.handEffect(e, true);
            if (part.equals("hand_flight_right")) return HandRepulsors.handEffect(e, false);
            // Requires an exact tier match, so foot_repulsors_2 is true only when the boots' tier
            // equals 2. A non-numeric suffix is caught and gives false.
            if (part.startsWith("foot_repulsors_")) {
                try {
                    return FootRepulsors.tier(e.getItemBySlot(EquipmentSlot.FEET))
                            == Integer.parseInt(part.substring(15));
                } catch (NumberFormatException ex) {
                    return false;
                }
            }
            // The six-character prefix is stripped and the model is chosen by its digit. For
            // example, mark4_boots checks index indexOf("boots") on the worn MARK4 model; mark1 is
            // handled by the heavy_assault_mark1_ branch instead.
            if (part.startsWith("mark2_") || part.startsWith("mark3_")
                    || part.startsWith("mark4_") || part.startsWith("mark5_")
                    || part.startsWith("mark6_")) {
                int n = SuitParts.PARTS.indexOf(part.substring(6));
                return n >= 0 && !SuitWear.modelPart(e, n,
                        part.startsWith("mark6_") ? AssemblyDefinitions.MARK6
                                : part.startsWith("mark5_") ? AssemblyDefinitions.MARK5
                                : part.startsWith("mark4_") ? AssemblyDefinitions.MARK4
                                : part.startsWith("mark3_") ? AssemblyDefinitions.MARK3
                                : AssemblyDefinitions.MARK2).isEmpty();
            }
            // True if any FlamethrowerAbility on the entity is enabled and has the suit flame
            // active flag set.
            if (part.equals("flamethrower_firing"))
                return AbilityLookup.anyMatch(e, FlamethrowerAbility.class,
                        a -> a.isEnabled() && a.getOrDefault(FenviliaAbilities.SUIT_FLAME_ACTIVE.get(), false));
            if (part.equals("flamethrower_empty")) return Flamethrowers.fuel(e) == 0;
            // False while a fitting preview is shown or while suit energy is disabled.
            if (part.equals("weapons_available"))
                return !SuitWear.fitting(e) && !SuitEnergy.disabled(e);
            if (part.equals("missile_empty")) return MissileSystems.count(Flamethrowers.chest(e)) == 0;
            if (part.equals("missile_launcher"))
                return MissileSystems.installed(SuitWear.part(e, 1));
            if (part.equals("missile_ready")) return MissileSystems.ready(e);
            if (part.equals("jet_boosts")) return SuitModules.jet(SuitWear.part(e, 3));
            // Requires both a PoweredFlightType as the current flight type and suit power.
            if (part.equals("propulsion"))
                return EntityFlightHandler.get(e).getFlightType() instanceof PoweredFlightType && SuitEnergy.powered(e);
            if (part.equals("flamethrower_left")) return Flamethrowers.contains(SuitWear.part(e, 1), true);
            if (part.equals("flamethrower_right")) return Flamethrowers.contains(SuitWear.part(e, 1), false);
            if (part.equals("fitting")) return SuitWear.fitting(e);
            if (part.equals("mask_open")) return SuitParts.maskOpen(e);
            // Plain part names from SuitParts.PARTS are checked through part(), so a fitting
            // preview counts as worn here.
            int n = SuitParts.PARTS.indexOf(part);
            return n >= 0 && !SuitWear.part(e, n).isEmpty();
        }

        @Override public ConditionSerializer<?> getSerializer() { return CONDITION.get(); }
    }

    /**
     * Produces an RGB int for a suit part, read from SuitParts data on the worn or previewed
     * stack.
     */
    public static final class ColorValue extends Value {
        final String part;
        final boolean light;
        final int palette;
        final Identifier model;
        /**
         * The codec limits palette to 0 to 7, defaulting to 0. model defaults to the primitive
         * suit, whose lookup includes fitting previews.
         */
        static final MapCodec<ColorValue> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.fieldOf("part").forGetter(v -> v.part),
                Codec.BOOL.optionalFieldOf("light", false).forGetter(v -> v.light),
                Codec.intRange(0, 7).optionalFieldOf("palette", 0).forGetter(v -> v.palette),
                Identifier.CODEC.optionalFieldOf("model", AssemblyDefinitions.PRIMITIVE)
                        .forGetter(v -> v.model)
        ).apply(i, ColorValue::new));
        ColorValue(String part, boolean light, int index, Identifier model) {
            this.part = part;
            this.light = light;
            palette = index;
            this.model = model;
        }
        /**
         * weapon_glow is answered by SuitArmorModes. Otherwise an unknown part name, an empty part
         * or a stack without the data component gives white (0xffffff). With light set, the
         * separate light colour is returned. Otherwise the palette index is clamped to the last
         * colour; for example, palette 5 with three colours reads index 2.
         */
        @Override public Object get(DataContext c) {
            if (part.equals("weapon_glow"))
                return SuitArmorModes.glowLight(c.getLivingEntity());
            int n = SuitParts.PARTS.indexOf(part);
            SuitParts.Data d = n < 0 ? null : SuitWear.modelPart(c.getLivingEntity(), n, model)
                    .get(SuitParts.DATA.get());
            return d == null ? 0xffffff : light ? d.light()
                    : d.colors().get(Math.min(palette, d.colors().size() - 1));
        }
        @Override public ValueSerializer<?> getSerializer() { return COLOR.get(); }
    }
}
