/*
 * Tracks how an entity adapts to repeated exposure and to damage, storing per-key progress on a
 * scale that tops out at 1000 in the AdaptationData.STATE attachment. For players, tick samples
 * each configured trait's trigger once per second, while listeners added in registerEvents feed
 * one-off actions (jump, fall, mining, melee) through action. Both paths pass gains to
 * AdaptationState.expose and then mirror the values into integer player attachments through
 * publish. The damage listener cuts incoming damage by learned resistance and learns from each
 * hit, for players and mobs alike. Every static path first finds the active instance through
 * tracker, and firstTick seeds the position map that tick uses to detect movement.
 */
package net.fenvilia.power.adaptation;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.StatAwardEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SerumEffects;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.condition.Condition;
import net.threetag.palladium.logic.condition.DayCondition;
import net.threetag.palladium.logic.condition.FlyingCondition;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.logic.value.holder.FloatValueHolder;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class AdaptationAbility extends Ability {

    /**
     * One configured trait. The exposure switch reads trigger each second, while action matches it
     * by exact string. units is how much trigger exposure it takes to add 1000 points, and
     * condition, when present, must also pass before the trait learns.
     */
    public record Trait(String id, String trigger, double units, Optional<Condition> condition, String description,
                        Optional<Holder<MobEffect>> immunityEffect, boolean immuneAtUnlock) {
        /**
         * units_to_max has a floor of 0.001, so the divisions by units elsewhere never divide by
         * zero.
         */
        public static final Codec<Trait> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("id").forGetter(Trait::id),
                Codec.STRING.fieldOf("trigger").forGetter(Trait::trigger),
                Codec.doubleRange(0.001D, 1_000_000_000.0D).fieldOf("units_to_max").forGetter(Trait::units),
                Condition.CODEC.optionalFieldOf("condition").forGetter(Trait::condition),
                Codec.STRING.optionalFieldOf("description", "").forGetter(Trait::description),
                MobEffect.CODEC.optionalFieldOf("immunity_effect").forGetter(Trait::immunityEffect),
                Codec.BOOL.optionalFieldOf("immune_at_unlock", false).forGetter(Trait::immuneAtUnlock)
        ).apply(i, Trait::new));
    }

    /**
     * With the defaults, grace_ticks 1200 is one minute online without exposure before decay
     * starts, and decay_ticks 576000 is the time to lose a full 1000 points after that.
     */
    public static final MapCodec<AdaptationAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Identifier.CODEC.fieldOf("prefix").forGetter(a -> a.prefix),
            Trait.CODEC.listOf().fieldOf("traits").forGetter(a -> a.traits),
            Codec.intRange(0, 1_000_000).optionalFieldOf("grace_ticks", 1200).forGetter(a -> a.grace),
            Codec.intRange(1, 10_000_000).optionalFieldOf("decay_ticks", 576_000).forGetter(a -> a.decay),
            Codec.doubleRange(0.001D, 1_000.0D).optionalFieldOf("damage_gain_cap", 15.0D).forGetter(a -> a.damageCap),
            FloatValueHolder.CODEC.optionalFieldOf("damage_gain_multiplier", new FloatValueHolder(1.0F)).forGetter(a -> a.damageMultiplier),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, AdaptationAbility::new));

    /**
     * Identifier prefix that is joined to trait ids to build attachment names, for example prefix
     * + "swim" and prefix + "swim_unlocked".
     */
    private final Identifier prefix;
    private final List<Trait> traits;
    private final int grace;
    private final int decay;
    private final double damageCap;
    private final FloatValueHolder damageMultiplier;
    /**
     * Last sampled position per ability instance, used to decide whether the player moved between
     * one-second samples. The weak keys let entries for discarded instances drop without an
     * explicit lastTick.
     */
    private final Map<AbilityInstance<?>, Vec3> positions = new WeakHashMap<>();

    public AdaptationAbility(Identifier prefix, List<Trait> traits, int grace, int decay, double damageCap,
            FloatValueHolder damageMultiplier, AbilityProperties properties, AbilityStateManager stateManager,
            List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.prefix = prefix;
        this.traits = List.copyOf(traits);
        this.grace = grace;
        this.decay = decay;
        this.damageCap = damageCap;
        this.damageMultiplier = damageMultiplier;

        // Ids must be unique because each becomes both a state key and several attachment names.
        // For example, two traits named "fire" would throw here when the codec decodes them.
        if (traits.stream().map(Trait::id).distinct().count() != traits.size()) {
            throw new IllegalArgumentException("Duplicate adaptation trait");
        }
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.ADAPTATION.get();
    }

    private String attachment(String suffix) {
        return this.prefix + suffix;
    }

    /**
     * Copies each trait's value and unlocked flag into the player's integer attachments. It writes
     * only when the stored integer differs, so unchanged values cause no attachment update.
     */
    private void publish(ServerPlayer player, AdaptationState state) {
        for (Trait trait : this.traits) {
            String key = "trait/" + trait.id();
            // Rounding to six decimals before the int cast keeps float drift from showing one
            // point low. For example, 999.9999996 rounds to 1000.0 and displays as 1000, where a
            // plain truncation would give 999. Values above 1000 are capped.
            int displayed = (int) Math.min(1000.0D, Math.round(state.value(key) * 1_000_000.0D) / 1_000_000.0D);
            if ((int) PlayerAttachments.get(player, this.attachment(trait.id())) != displayed) {
                PlayerAttachments.set(player, this.attachment(trait.id()), displayed);
            }
            int unlocked = state.unlocked(key) ? 1 : 0;
            if ((int) PlayerAttachments.get(player, this.attachment(trait.id() + "_unlocked")) != unlocked) {
                PlayerAttachments.set(player, this.attachment(trait.id() + "_unlocked"), unlocked);
            }
        }
    }

    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity instanceof ServerPlayer player) {
            // Seeds the position so the first periodic tick has a previous point. Without it, tick
            // would see null and treat the player as not moving.
            this.positions.put(instance, player.position());
            // Initial exposure flags use the raw trigger only; conditions are applied on the periodic tick.
            for (Trait trait : this.traits) {
                // Moving is passed as false here, so swimming and sprinting always start unexposed
                // until the first periodic tick.
                PlayerAttachments.set(player, this.attachment(trait.id() + "_exposed"),
                        exposure(player, trait.trigger(), false) > 0.0D ? 1 : 0);
            }
            this.publish(player, player.getData(AdaptationData.STATE));
        }
    }

    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        this.positions.remove(instance);
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Mobs return before any trait logic, so they only decay damage entries. The damage
        // listener is their only source of gain.
        if (entity instanceof Mob) {
            // Mobs use only a private damage-resistance tracker. Traits have no mob export.
            if (enabled && !entity.level().isClientSide() && entity.isAlive() && entity.tickCount % 20 == 0
                    && entity.hasData(AdaptationData.STATE)) {
                AdaptationState state = entity.getData(AdaptationData.STATE);
                if (!state.entries().isEmpty()) {
                    // Advancing is skipped for an empty state, which avoids writing the attachment
                    // for mobs that have never been hurt.
                    entity.setData(AdaptationData.STATE, state.advance(20, this.grace, this.decay));
                }
            }
            return true;
        }

        // Players are processed once every 20 ticks, which is why advance receives 20 and each
        // trigger's exposure counts as one second.
        if (!enabled || !(entity instanceof ServerPlayer player) || !player.isAlive() || player.tickCount % 20 != 0) {
            return true;
        }
        // Grace and decay are applied before this second's exposure is added, so a trait exposed
        // now still gains its full amount.
        AdaptationState state = player.getData(AdaptationData.STATE).advance(20, this.grace, this.decay);
        Vec3 previous = this.positions.put(instance, player.position());
        // A squared distance of 1.0E-4 means about 0.01 blocks of travel over the last second,
        // which filters out standing still or tiny jitter.
        boolean moving = previous != null && previous.distanceToSqr(player.position()) > 1.0E-4D;
        DataContext context = DataContext.forAbility(player, instance);
        for (Trait trait : this.traits) {
            double exposure = exposure(player, trait.trigger(), moving);
            boolean eligible = exposure > 0.0D && trait.condition().map(c -> c.test(context)).orElse(true);
            int exposed = eligible ? 1 : 0;
            if ((int) PlayerAttachments.get(player, this.attachment(trait.id() + "_exposed")) != exposed) {
                PlayerAttachments.set(player, this.attachment(trait.id() + "_exposed"), exposed);
            }
            if (eligible) {
                // The gain is scaled so units seconds of full exposure add 1000 points. For
                // example, with units_to_max 600 and exposure 1.0, each second passes about 1.667.
                // The health trigger at half health (exposure 0.5) passes half that.
                state = state.expose("trait/" + trait.id(), exposure * 1000.0D / trait.units());
            }
        }

        // Immunity cleanup is skipped while the destabilizer is active.
        if (!player.hasEffect(SerumEffects.GENETIC_DESTABILIZER)) {
            for (Trait trait : this.traits) {
                // The effect is removed every second while the trait stays protected, which also
                // clears effects that were applied before protection was reached.
                if (trait.immunityEffect().isPresent() && protectedTrait(state, trait)) {
                    player.removeEffect(trait.immunityEffect().get());
                }
            }
        }
        this.publish(player, state);
        // The attachment is written only when the advanced state differs from the stored one, so
        // idle players with nothing to decay cause no write.
        if (!state.equals(player.getData(AdaptationData.STATE))) {
            player.setData(AdaptationData.STATE, state);
        }
        return true;
    }

    /**
     * Maps a trigger name to an exposure between 0 and 1 for this second. Unknown names, including
     * the action-only triggers such as "jump" or "fall", return 0, so those triggers never gain
     * from the periodic tick.
     */
    private static double exposure(ServerPlayer player, String trigger, boolean moving) {
        boolean ordinary = !player.getAbilities().flying && !player.isSpectator();
        return switch (trigger) {
            // Always exposed, so a trait with this trigger learns whenever its own condition
            // passes.
            case "condition" -> 1.0D;
            case "fire" -> player.isOnFire() || player.isInLava() || player.getInBlockState().is(BlockTags.FIRE) ? 1.0D : 0.0D;
            case "swimming" -> player.isInWater() && moving ? 1.0D : 0.0D;
            case "underwater" -> player.isUnderWater() ? 1.0D : 0.0D;
            case "sprinting" -> player.isSprinting() && moving ? 1.0D : 0.0D;
            case "crouching" -> player.isCrouching() ? 1.0D : 0.0D;
            case "poison" -> player.hasEffect(MobEffects.POISON) ? 1.0D : 0.0D;
            // Any food level under 19 counts, for example 18 of 20.
            case "starvation" -> player.getFoodData().getFoodLevel() < 19 ? 1.0D : 0.0D;
            case "freezing" -> player.getTicksFrozen() > 0 || player.hasEffect(SerumEffects.FROZEN)
                    || player.getInBlockState().is(Blocks.POWDER_SNOW) ? 1.0D : 0.0D;
            // Light level 7 or lower at the player's block counts as darkness.
            case "darkness" -> player.level().getMaxLocalRawBrightness(player.blockPosition()) <= 7 ? 1.0D : 0.0D;
            case "sunlight" -> DayCondition.INSTANCE.test(DataContext.forEntity(player)) && !player.level().isRaining()
                    && !player.level().isThundering() && player.level().canSeeSky(player.blockPosition())
                    && player.level().getBrightness(LightLayer.SKY, player.blockPosition()) == 15 ? 1.0D : 0.0D;
            // Scales with missing health. For example, 5 of 20 health gives 0.75, and full health
            // gives 0.
            case "health" -> Math.clamp(1.0F - player.getHealth() / player.getMaxHealth(), 0.0F, 1.0F);
            case "stamina" -> {
                int max = (int) PlayerAttachments.get(player, "fenvilia:stamina/max");
                int current = (int) PlayerAttachments.get(player, "fenvilia:stamina");
                // Counts only below 95% of max. For example, max 100 and current 90 gives 0.1,
                // while current 96 gives 0. A max of 0 or less gives no exposure, which avoids
                // dividing by zero.
                yield max > 0 && current < max * 0.95D ? Math.clamp(1.0D - (double) current / max, 0.0D, 1.0D) : 0.0D;
            }
            // Creative or spectator flight is excluded through ordinary, so only elytra gliding or
            // the flying condition counts.
            case "gliding" -> ordinary && (player.isFallFlying() || FlyingCondition.INSTANCE.test(DataContext.forEntity(player))) ? 1.0D : 0.0D;
            default -> 0.0D;
        };
    }

    /**
     * Returns the first enabled instance of this ability, or null on the client and for entities
     * that are neither server players nor mobs. All event paths stop when it returns null.
     */
    public static AbilityInstance<AdaptationAbility> tracker(LivingEntity entity) {
        if (entity.level().isClientSide() || !(entity instanceof ServerPlayer) && !(entity instanceof Mob)) {
            return null;
        }
        for (var instance : AbilityLookup.instances(entity, AdaptationAbility.class)) {
            if (instance.isEnabled()) {
                return instance;
            }
        }
        return null;
    }

    /**
     * Adds event-driven exposure for every trait whose trigger matches exactly and whose condition
     * passes. Non-players and amounts of zero or less are ignored.
     */
    public static void action(LivingEntity entity, String trigger, double units) {
        if (!(entity instanceof ServerPlayer)) {
            return;
        }
        var instance = tracker(entity);
        if (instance == null || units <= 0.0D) {
            return;
        }
        AdaptationAbility ability = instance.getAbility();
        AdaptationState state = entity.getData(AdaptationData.STATE);
        for (Trait trait : ability.traits) {
            if (trait.trigger().equals(trigger) && trait.condition()
                    .map(c -> c.test(DataContext.forAbility(entity, instance))).orElse(true)) {
                // Same scaling as the periodic tick. For example, a "jump" trait with units_to_max
                // 500 passes 2 per jump, so it reaches 1000 after 500 jumps.
                state = state.expose("trait/" + trait.id(), units * 1000.0D / trait.units());
            }
        }
        entity.setData(AdaptationData.STATE, state);
        ability.publish((ServerPlayer) entity, state);
    }

    /**
     * Registered at LOWEST priority, so it sees the damage after other listeners have changed it.
     * The same tracker lets mobs learn here.
     */
    public static void damage(LivingDamageEvent.Pre event) {
        var instance = tracker(event.getEntity());
        if (instance == null || event.getNewDamage() <= 0.0F) {
            return;
        }
        LivingEntity entity = event.getEntity();
        AdaptationState state = entity.getData(AdaptationData.STATE);
        var key = event.getSource().typeHolder().unwrapKey();
        // Damage types without a registry key are neither learned nor reduced.
        if (key.isEmpty()) {
            return;
        }
        String id = AdaptationState.damageKey(key.get().identifier().toString());
        // Resistance is read before this hit is learned, so a hit never reduces itself. For
        // example, a value of 250 gives 0.25, which turns 8 damage into 6.
        double resistance = state.value(id) / 1000.0D;
        double multiplier = instance.getAbility().damageMultiplier.get(DataContext.forAbility(entity, instance));
        if (!Double.isFinite(multiplier)) {
            multiplier = 1.0D;
        }
        // The gain is the damage capped at damageCap, then scaled by the clamped multiplier. For
        // example, 20 damage with cap 15 and multiplier 2 passes 30 to expose. A non-finite
        // multiplier was reset to 1 above.
        state = state.expose(id, Math.min(instance.getAbility().damageCap, event.getNewDamage()) * Math.clamp(multiplier, 0.0D, 1000.0D));
        entity.setData(AdaptationData.STATE, state);
        // The multiplier affects learning only, never existing resistance or the maximum value.
        if (!entity.hasEffect(SerumEffects.GENETIC_DESTABILIZER)) {
            // Learning still happens during the destabilizer effect, but damage is not reduced. A
            // resistance of 1.0 or more cancels the damage outright.
            event.setNewDamage(resistance >= 1.0D ? 0.0F : (float) (event.getNewDamage() * (1.0D - resistance)));
        }
    }

    /**
     * A trait is protected either once it is unlocked, when immuneAtUnlock is set, or once its
     * value reaches 1000 otherwise.
     */
    private static boolean protectedTrait(AdaptationState state, Trait trait) {
        return trait.immuneAtUnlock() ? state.unlocked("trait/" + trait.id())
                : state.value("trait/" + trait.id()) >= 1000.0D;
    }

    /**
     * Adds the game-event listeners that drive action, damage, effect blocking and the command.
     * AdaptationData.register calls it once.
     */
    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, AdaptationAbility::damage);
        NeoForge.EVENT_BUS.addListener((LivingEvent.LivingJumpEvent event) -> action(event.getEntity(), "jump", 1.0D));
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingFallEvent event) -> {
            if (!event.isCanceled() && event.getDistance() > 3.0D) {
                // Only the distance beyond 3 blocks counts. For example, a 7-block fall passes 4
                // units, and falls of 3 or less pass nothing.
                action(event.getEntity(), "fall", event.getDistance() - 3.0D);
            }
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (StatAwardEvent event) -> {
            if (!event.isCanceled() && event.getStat().getType() == Stats.BLOCK_MINED) {
                action(event.getEntity(), "mining", event.getValue());
            }
        });
        NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Post event) -> {
            DamageSource source = event.getSource();
            // Counts only hits where the player is both the cause and the direct entity, which
            // excludes projectiles and other indirect damage, and only when health was actually
            // lost.
            if (event.getHealthDamage() > 0.0F && source.getEntity() instanceof ServerPlayer player
                    && source.getDirectEntity() == player) {
                action(player, "melee", 1.0D);
            }
        });

        // Blocks immunity effects of protected traits as they are applied.
        NeoForge.EVENT_BUS.addListener((MobEffectEvent.Applicable event) -> {
            LivingEntity entity = event.getEntity();
            if (!(entity instanceof ServerPlayer)) {
                return;
            }
            var instance = tracker(entity);
            if (instance == null) {
                return;
            }
            AdaptationState state = entity.getData(AdaptationData.STATE);
            for (Trait trait : instance.getAbility().traits) {
                if (trait.immunityEffect().isPresent() && event.getEffectInstance().is(trait.immunityEffect().get())
                        && protectedTrait(state, trait)) {
                    // Each blocked attempt still adds one unit's worth of learning (1000 / units)
                    // and stores it right away, even when the destabilizer lets the effect
                    // through.
                    state = state.expose("trait/" + trait.id(), 1000.0D / trait.units());
                    entity.setData(AdaptationData.STATE, state);
                    if (!entity.hasEffect(SerumEffects.GENETIC_DESTABILIZER)) {
                        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
                    }
                }
            }
        });

        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) ->
                event.getDispatcher().register(Commands.literal("adaptation")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .executes(c -> {
                            ServerPlayer player = c.getSource().getPlayerOrException();
                            AdaptationState state = player.getData(AdaptationData.STATE);
                            c.getSource().sendSuccess(() -> Component.literal("Adaptation"
                                    + (player.hasEffect(SerumEffects.GENETIC_DESTABILIZER) ? " (suppressed)" : "")), false);
                            if (state.entries().isEmpty()) {
                                c.getSource().sendSuccess(() -> Component.literal("No adaptations yet."), false);
                            }
                            // Lists every stored key in sorted order. Damage keys also show their
                            // reduction, for example a value of 250 prints as 25.000% resistance.
                            state.entries().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry ->
                                    c.getSource().sendSuccess(() -> Component.literal(String.format(Locale.ROOT, "%s: %.2f / 1000%s",
                                            entry.getKey(), entry.getValue().value(),
                                            entry.getKey().startsWith("damage/") ? String.format(Locale.ROOT, " (%.3f%% resistance)", entry.getValue().value() / 10.0D) : "")), false));
                            AbilityInstance<AdaptationAbility> tracker = tracker(player);
                            if (tracker != null) {
                                for (Trait trait : tracker.getAbility().traits) {
                                    // Descriptions are shown only for traits the player has
                                    // started to learn, and only if the text is not blank.
                                    if (state.value("trait/" + trait.id()) > 0.0D && !trait.description().isBlank()) {
                                        c.getSource().sendSuccess(() -> Component.literal(trait.id() + " at 1000: "
                                                + trait.description()), false);
                                    }
                                }
                            }
                            return 1;
                        })));
    }

    public static final class Serializer extends FenviliaAbilitySerializer<AdaptationAbility> {

        public MapCodec<AdaptationAbility> codec() {
            return AdaptationAbility.CODEC;
        }

        public void addDocumentation(CodecDocumentationBuilder<Ability, AdaptationAbility> builder, HolderLookup.Provider registries) {
            builder.setDescription("Persistent adaptation. Players learn JSON traits; mobs only learn damage resistance and decay existing values while loaded, without publishing trait attachments. Use an empty traits list for a damage-only mob tracker. Damage matches exact registry paths across namespaces; 1000 is immunity. Keep tracker enabled during suppression and gate its separate effects.");
            builder.add("prefix", TYPE_IDENTIFIER, "Prefix for integer trait, trait_unlocked and trait_exposed attachments. Each must exist.");
            builder.add("traits", SettingType.simple("List of traits"), "Each trait defines id, trigger, units_to_max and optional condition/description. immunity_effect optionally blocks/removes a status at 1000, or the 500/400 threshold with immune_at_unlock. The condition trigger supports arbitrary native conditions; continuous triggers measure seconds, action triggers count events.");
            builder.addOptional("grace_ticks", TYPE_INT, "Online ticks without exposure before decay.", 1200);
            builder.addOptional("decay_ticks", TYPE_INT, "Online ticks to lose 1000 points after grace.", 576000);
            builder.addOptional("damage_gain_cap", TYPE_DOUBLE, "Maximum gain from one damage event.", 15);
            builder.addOptional("damage_gain_multiplier", TYPE_FLOAT_VALUE, "Constant or dynamic damage-learning multiplier, applied after damage_gain_cap. Does not affect trait learning, decay or the 1000-point resistance limit.", 1.0F);
        }
    }
}
