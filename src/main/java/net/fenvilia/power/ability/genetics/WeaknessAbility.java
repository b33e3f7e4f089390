/*
 * Gives an entity one weakness, chosen by its operation string. Operations tied to the environment
 * are re-checked on the server by refresh: when their condition holds, refresh applies the
 * configured HitEffects and, for some operations, damage. Operations tied to damage are driven by
 * the LivingDamageEvent.Pre listener from registerEvents, which passes each damage source to
 * damaged on every enabled weakness instance of the hit entity. The netherite case keeps
 * per-instance state in the contact map, which refresh fills and refresh or lastTick empties.
 * Damage reactions only happen once registerEvents has been called.
 */
package net.fenvilia.power.ability.genetics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.attribute.EnvironmentAttributes;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.MoonPhase;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.DamageTypeNames;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.ability.combat.HitEffect;
import net.fenvilia.weapon.ShockService;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.condition.DayCondition;
import net.threetag.palladium.logic.condition.NightCondition;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class WeaknessAbility extends Ability {
    /**
     * These tags are matched in damaged next to plain registry-path names, so either a tagged type
     * or a matching path triggers the weakness.
     */
    private static final TagKey<DamageType> FROST = damageTag("frost");
    private static final TagKey<DamageType> ENHANCED_FIRE = damageTag("fire_enhanced");
    private static final TagKey<DamageType> SONIC = damageTag("sonic");
    private static final TagKey<DamageType> WATER = damageTag("water");
    private static final TagKey<DamageType> SUN = damageTag("sun");

    private static TagKey<DamageType> damageTag(String path) {
        return TagKey.create(Registries.DAMAGE_TYPE, Identifier.fromNamespaceAndPath("fenvilia", path));
    }
    /**
     * Decoding fails with an error for any string outside these sixteen names.
     */
    private static final Codec<String> OPERATIONS = Codec.STRING.validate(value -> List.of("unsteady_resolve",
            "drowning", "thick_blood", "cursed", "sonic_waves", "anxiety", "frost", "dark_moon", "hell", "water",
            "fire", "electricity", "netherite", "aurophilia", "sunlight", "flight_penalty").contains(value)
            ? DataResult.success(value)
            : DataResult.error(() -> "Unknown weakness operation: " + value));
    /**
     * If omitted, effects defaults to an empty list and health_threshold to 12; health_threshold
     * must lie between 0 and 1,000,000.
     */
    public static final MapCodec<WeaknessAbility> CODEC = RecordCodecBuilder.mapCodec(builder -> builder.group(
            OPERATIONS.fieldOf("operation").forGetter(ability -> ability.operation),
            HitEffect.CODEC.listOf().optionalFieldOf("effects", List.of()).forGetter(ability -> ability.effects),
            Codec.floatRange(0.0F, 1_000_000.0F).optionalFieldOf("health_threshold", 12.0F)
                    .forGetter(ability -> ability.healthThreshold),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(builder, WeaknessAbility::new));
    private final String operation; private final List<HitEffect> effects; private final float healthThreshold;
    // Environment-driven operations are re-evaluated periodically; the rest only react to events.
    private final boolean environment;
    private final int depowermentAmplifier;
    // Entities currently touching netherite; losing contact poisons them.
    private final Map<LivingEntity, Boolean> contact = new WeakHashMap<>();
    public WeaknessAbility(String operation, List<HitEffect> effects, float healthThreshold,
            AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> energyBarUsages) {
        // The effects list is copied, so later changes to the caller's list do not reach this
        // ability.
        super(properties, state, energyBarUsages); this.operation = operation; this.effects = List.copyOf(effects);
        this.healthThreshold = healthThreshold;
        // Uses the first configured Genetic Destabilizer entry, turning its level into an
        // amplifier: level 3 gives 2. With no such entry it is 2, the same amplifier at which
        // sunlightDepowered treats sunlight as suppressed.
        this.depowermentAmplifier = effects.stream()
                .filter(effect -> effect.effect().is(SerumEffects.GENETIC_DESTABILIZER.getKey()))
                .mapToInt(effect -> effect.level() - 1).findFirst().orElse(2);
        // Anxiety is excluded here because firstTick handles it directly.
        this.environment = !List.of("drowning", "sonic_waves", "flight_penalty", "anxiety").contains(operation);
    }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.WEAKNESS.get(); }
    /**
     * Returns 10 if any enabled weakness instance on the entity uses flight_penalty, otherwise 0.
     * Several such instances still give 10, not a sum.
     */
    public static double flightPenalty(LivingEntity entity) { return AbilityLookup.enabledInstances(entity, FenviliaAbilities.WEAKNESS.get()).stream().anyMatch(i -> i.getAbility().operation.equals("flight_penalty")) ? 10 : 0; }
    /**
     * Runs only on the server. Anxiety empties the stamina attachment once, at the start.
     * Environment operations are checked straight away instead of waiting for the next tick that
     * is a multiple of 10.
     */
    public void firstTick(LivingEntity e, AbilityInstance<?> i) { if (!(e.level() instanceof ServerLevel)) return; if (operation.equals("anxiety")) PlayerAttachments.set(e, "fenvilia:stamina", 0); else if (environment) refresh(e); }
    /**
     * Checks every 10 ticks, twice per second at 20 ticks per second, and only while enabled.
     * Always returns true.
     */
    @Override public boolean tick(LivingEntity e, AbilityInstance<?> i, boolean enabled) { if (enabled && environment && e.level() instanceof ServerLevel && e.tickCount%10==0) refresh(e); return true; }
    /**
     * When the ability ends, an entity still marked as touching netherite is removed from the map
     * and given Poison II for 300 ticks. remove clears the entry and tests for it in one step, so
     * the poison is given at most once for each contact.
     */
    public void lastTick(LivingEntity e, AbilityInstance<?> i) { if (operation.equals("netherite") && !e.level().isClientSide() && contact.remove(e)!=null) e.addEffect(new MobEffectInstance(MobEffects.POISON,300,1,false,false)); }
    /**
     * Looks the effect up by its id; if the registry has no such effect, the result is false.
     */
    private static boolean effect(LivingEntity entity, String id) { return BuiltInRegistries.MOB_EFFECT.get(Identifier.parse(id)).map(entity::hasEffect).orElse(false); }
    /**
     * Held items are matched against the item tag, but armor only by a vanilla item path prefix.
     * For example, minecraft:netherite_helmet matches the prefix "netherite_", while armor from
     * another namespace never counts.
     */
    private static boolean equipped(LivingEntity entity, String tag, String path) { TagKey<Item> key = TagKey.create(Registries.ITEM, Identifier.parse(tag)); if (entity.getMainHandItem().is(key) || entity.getOffhandItem().is(key)) return true; for (var slot : List.of(EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) { Identifier item = BuiltInRegistries.ITEM.getKey(entity.getItemBySlot(slot).getItem()); if (item.getNamespace().equals("minecraft") && item.getPath().startsWith(path)) return true; } return false; }
    /**
     * The sunlight weakness is suppressed while Genetic Destabilizer has amplifier 2 or more,
     * which is level III and up.
     */
    private static boolean sunlightDepowered(LivingEntity entity) { MobEffectInstance effect = entity.getEffect(SerumEffects.GENETIC_DESTABILIZER); return effect != null && effect.getAmplifier() >= 2; }
    /**
     * Each check that applies re-applies every HitEffect. Thick blood deals 1 damage only when
     * tickCount is also a multiple of 20, so once per second on the 10-tick cycle. Sunlight deals
     * 2 damage on every check that applies. Netherite records contact and poisons the entity as it
     * leaves contact. Rain nausea for water is checked outside applies, so it needs no water
     * contact, only rain at the entity's block and no Genetic Destabilizer of amplifier 2 or more.
     */
    private void refresh(LivingEntity e) { boolean applies = switch(operation) { case "unsteady_resolve" -> e.getHealth()<=healthThreshold; case "cursed" -> true; case "thick_blood" -> e.hasEffect(MobEffects.POISON); case "hell" -> e.level().dimension().equals(Level.NETHER); case "water" -> e.isInWater(); case "fire" -> e.isOnFire(); case "electricity" -> e.hasEffect(ShockService.SHOCKED); case "frost" -> e.getTicksFrozen()>0 || effect(e,"fenvilia:frozen"); case "netherite" -> equipped(e,"fenvilia:netherite","netherite_"); case "aurophilia" -> !equipped(e,"fenvilia:gold","golden_"); case "dark_moon" -> NightCondition.INSTANCE.test(DataContext.forEntity(e)) && e.level().environmentAttributes().getValue(EnvironmentAttributes.MOON_PHASE,e.position())==MoonPhase.NEW_MOON; case "sunlight" -> !sunlightDepowered(e) && (effect(e,"fenvilia:sun") || (DayCondition.INSTANCE.test(DataContext.forEntity(e)) && e.level().canSeeSky(e.blockPosition()) && e.getItemBySlot(EquipmentSlot.HEAD).isEmpty())) && !e.hasEffect(MobEffects.DARKNESS) && !e.entityTags().contains("fenvilia.umbrakinesis.dark_missionary"); default -> false; }; if (applies) { effects.forEach(hit -> hit.apply(e)); if (operation.equals("thick_blood") && e.tickCount%20==0 && e.level() instanceof ServerLevel l) e.hurtServer(l,new DamageSource(l.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE,Identifier.parse("fenvilia:fenvilia")))),1.0F); if (operation.equals("sunlight") && e.level() instanceof ServerLevel l) e.hurtServer(l,new DamageSource(l.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(ResourceKey.create(Registries.DAMAGE_TYPE,Identifier.parse("fenvilia:sunlight")))),2); } if (operation.equals("netherite")) { if (applies) contact.put(e,true); else if (contact.remove(e)!=null) e.addEffect(new MobEffectInstance(MobEffects.POISON,300,1,false,false)); } var destabilizer = e.getEffect(SerumEffects.GENETIC_DESTABILIZER); if (operation.equals("water") && e.level().isRainingAt(e.blockPosition()) && (destabilizer == null || destabilizer.getAmplifier() < 2)) e.addEffect(new MobEffectInstance(MobEffects.NAUSEA,40,1,false,false)); }
    /**
     * Ignores client-side damage and hits of zero or less. Each enabled weakness instance reacts
     * on its own, so an entity with several matching weaknesses gets several responses.
     */
    public static void registerEvents() { NeoForge.EVENT_BUS.<LivingDamageEvent.Pre>addListener(e -> { if (!(e.getEntity().level() instanceof ServerLevel) || e.getInflictedDamage()<=0) return; for (var i : AbilityLookup.enabledInstances(e.getEntity(), FenviliaAbilities.WEAKNESS.get())) i.getAbility().damaged(e.getEntity(), e.getSource()); }); }
    /**
     * The path comes from the damage type's key in any namespace, and is empty when the holder has
     * no key. Arrow cases do not fall through. Fire ignores hot-floor damage. Sunlight
     * destabilizes at amplifier 0, not the configured amplifier, and does nothing while already
     * depowered. The other destabilizing cases last 60 ticks, except fire at 100.
     */
    private void damaged(LivingEntity entity, DamageSource source) { String path = source.typeHolder().unwrapKey().map(key -> key.identifier().getPath()).orElse(""); switch(operation) { case "drowning" -> { if (source.is(DamageTypeTags.IS_DROWNING) || path.equals("drown") || path.equals("drowning")) triggerHelper(entity,"drowning"); } case "sonic_waves" -> { if (source.is(SONIC) || path.equals("sound") || path.equals("sonic")) triggerHelper(entity,"sound"); } case "fire" -> { if (!source.is(DamageTypes.HOT_FLOOR) && (source.is(DamageTypeTags.IS_FIRE) || source.is(ENHANCED_FIRE) || path.equals("fire") || path.equals("fire_enhanced"))) destabilize(entity,100,depowermentAmplifier); } case "frost" -> { if (source.is(FROST) || path.equals("frost") || path.equals("ice") || path.equals("freeze")) destabilize(entity,60,depowermentAmplifier); } case "water" -> { if (source.is(WATER) || path.equals("water")) destabilize(entity,60,depowermentAmplifier); } case "electricity" -> { if (DamageTypeNames.electrical(source)) destabilize(entity,60,depowermentAmplifier); } case "sunlight" -> { if (!sunlightDepowered(entity) && (source.is(SUN) || path.equals("sun") || path.equals("solar") || path.equals("sunlight"))) destabilize(entity,60,0); } default -> {} } }
    /**
     * The effect is added with both flags false, so it is not ambient and shows no particles.
     */
    private static void destabilize(LivingEntity entity, int duration, int amplifier) { entity.addEffect(new MobEffectInstance(SerumEffects.GENETIC_DESTABILIZER,duration,amplifier,false,false)); }
    /**
     * Sets a power id built from the helper name, such as fenvilia:effect/weakness/sound for sonic
     * damage.
     */
    private static void triggerHelper(LivingEntity entity, String helper) { GeneticPowers.setPower(entity, "fenvilia:effect/weakness/" + helper, true); }
    /**
     * Decodes with CODEC and documents the three settings for the Palladium documentation builder.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<WeaknessAbility> { public MapCodec<WeaknessAbility> codec() { return CODEC; } public void addDocumentation(CodecDocumentationBuilder<Ability,WeaknessAbility> b,HolderLookup.Provider p) { b.add("operation",SettingType.simple("String"),"Operation to perform; see the ability description for supported operations."); b.addOptional("effects",SettingType.simple("List"),"Status effects applied by this component."); b.addOptional("health_threshold",SettingType.simple("Number"),"Health threshold required for this weakness."); b.setDescription("Legacy weakness environment and damage responses. Damage matches complete names across namespaces (including ice/frost/freeze and sound/sonic aliases), plus #minecraft:is_drowning, #minecraft:is_fire, #fenvilia:fire_enhanced and #fenvilia:sonic/frost/water/sun tags. Generic names stay exact; Electricity additionally matches electric/lightning registry-path fragments and bounded shock tokens, excluding physical shockwave/shock_wave, and #fenvilia:electricity / #minecraft:is_lightning. Addons can extend tags. Active-only environment checks twice per second; finite JSON effects expire after exposure ends without clearing unrelated effects. health_threshold controls Unsteady Resolve. Anxiety runs only on entering its JSON health condition. Direct item-tag melee reactions use fenvilia:melee_item_tag_effects instead."); } }
}
