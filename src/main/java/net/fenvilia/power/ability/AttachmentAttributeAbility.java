/*
 * Computes a number for each active ability instance on the server from integer stat attachments
 * and float development attachments, and applies it either as a transient attribute modifier or as
 * the instance's AMOUNT component. firstTick builds a Binding that resolves the attachment types
 * and subscribes to their changes. Those subscriptions only set a dirty flag, and tick recomputes
 * when the flag is set, so the value follows attachment changes instead of being recalculated
 * every tick. lastTick closes the binding, removes the modifier and zeroes AMOUNT. Bindings live
 * in one WeakHashMap per ability object, keyed by instance.
 */
package net.fenvilia.power.ability;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.fenvilia.power.AttachmentChanges;
import net.fenvilia.power.AttributeFormula;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class AttachmentAttributeAbility extends Ability {
    /**
     * Rejects NaN, infinities, zero and negatives when decoding, so refresh never receives such a
     * divisor; for example 0 or -2 fails with this error, while 0.5 is accepted.
     */
    private static final Codec<Double> DIVISION = Codec.DOUBLE.validate(value -> Double.isFinite(value) && value > 0 ? DataResult.success(value) : DataResult.error(() -> "division must be finite and positive"));
    /**
     * The optional fields fall back to ADD_VALUE, no extra sources, no limiter and a maximum of
     * 100, and a max_source_value outside 1 to 1,000,000 fails decoding.
     */
    public static final MapCodec<AttachmentAttributeAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Identifier.CODEC.fieldOf("attachment").forGetter(ability -> ability.attachment),
            Identifier.CODEC.fieldOf("development").forGetter(ability -> ability.development),
            DIVISION.fieldOf("division").forGetter(ability -> ability.division),
            Attribute.CODEC.optionalFieldOf("attribute").forGetter(ability -> ability.attribute),
            AttributeModifier.Operation.CODEC.optionalFieldOf("operation", AttributeModifier.Operation.ADD_VALUE).forGetter(ability -> ability.operation),
            Source.CODEC.listOf().optionalFieldOf("additional_sources", List.of()).forGetter(ability -> ability.additionalSources),
            Identifier.CODEC.optionalFieldOf("limiter").forGetter(ability -> ability.limiter),
            Codec.intRange(1, 1_000_000).optionalFieldOf("max_source_value", 100).forGetter(ability -> ability.maximum),
            propertiesCodec(),
            stateCodec(),
            energyBarUsagesCodec()).apply(instance, AttachmentAttributeAbility::new));
    private final Identifier attachment;
    private final Identifier development;
    private final double division;
    private final Optional<Holder<Attribute>> attribute;
    private final AttributeModifier.Operation operation;
    /**
     * Copied with List.copyOf in the constructor; each entry adds one more value/development pair
     * after the primary one.
     */
    private final List<Source> additionalSources;
    /**
     * When present, the integer attachment it names is subtracted from every source value before
     * the formula runs.
     */
    private final Optional<Identifier> limiter;
    private final int maximum;
    /**
     * Pairs an integer stat attachment with the float development attachment that goes with it;
     * both ids must name registered attachment types, or Binding construction throws.
     */
    public record Source(Identifier attachment, Identifier development) {
        public static final Codec<Source> CODEC = RecordCodecBuilder.create(instance -> instance.group(Identifier.CODEC.fieldOf("attachment").forGetter(Source::attachment), Identifier.CODEC.fieldOf("development").forGetter(Source::development)).apply(instance, Source::new));
    }

    /**
     * Weak keys let an entry disappear once its instance is otherwise unreachable; Binding refers
     * to its instance only through a WeakReference, so the value does not itself keep the key
     * reachable.
     */
    private final Map<AbilityInstance<?>, Binding> bindings = new WeakHashMap<>();

    /**
     * Keeps the shorter argument list usable by supplying the same default maximum of 100 as the
     * codec.
     */
    public AttachmentAttributeAbility(Identifier attachment, Identifier development, double division, Optional<Holder<Attribute>> attribute,
                                      AttributeModifier.Operation operation, List<Source> additionalSources, Optional<Identifier> limiter,
                                      AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> energy) {
        this(attachment, development, division, attribute, operation, additionalSources, limiter,
                100, properties, state, energy);
    }

    public AttachmentAttributeAbility(Identifier attachment, Identifier development, double division, Optional<Holder<Attribute>> attribute,
                                      AttributeModifier.Operation operation, List<Source> additionalSources, Optional<Identifier> limiter, int maximum,
                                      AbilityProperties properties, AbilityStateManager state, List<EnergyBarUsage> energy) {
        super(properties, state, energy);
        this.attachment = attachment; this.development = development; this.division = division; this.attribute = attribute;
        this.operation = operation; this.additionalSources = List.copyOf(additionalSources); this.limiter = limiter;
        this.maximum = maximum;
    }

    /**
     * Seeds AMOUNT with 0, so the no-attribute branch of refresh and lastTick start from zero.
     */
    @Override public void registerDataComponents(DataComponentMap.Builder components) {
        super.registerDataComponents(components);
        components.set(FenviliaAbilities.AMOUNT.get(), 0D);
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.ATTACHMENT_ATTRIBUTE.get(); }

    /**
     * Server only. A binding left from an earlier activation of the same instance is closed first,
     * so its listeners are removed and changes are not reported twice; the new binding starts
     * dirty and is refreshed at once, so the value is correct before the first tick.
     */
    @Override public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide()) return;
        var previous = this.bindings.remove(instance);
        if (previous != null) previous.close();
        var binding = new Binding(entity, instance);
        this.bindings.put(instance, binding);
        binding.refresh();
    }

    /**
     * Recomputes only when a subscribed attachment changed since the last refresh; while the
     * ability is disabled, the dirty flag stays set until it is enabled again.
     */
    @Override public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        if (enabled && !entity.level().isClientSide()) {
            var binding = bindings.get(instance);
            if (binding != null && binding.dirty) binding.refresh();
        }
        return super.tick(entity, instance, enabled);
    }

    /**
     * Undoes both possible outputs whichever one refresh used: the subscriptions, the modifier
     * under this instance's id, and a nonzero AMOUNT, which is written back to 0 only when it is
     * not already 0.
     */
    @Override public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        if (entity.level().isClientSide()) return;
        var binding = this.bindings.remove(instance);
        if (binding != null) binding.close();
        this.attribute.ifPresent(holder -> {
            var live = entity.getAttribute(holder);
            if (live != null) live.removeModifier(modifierId(instance));
        });
        if (instance.getOrDefault(FenviliaAbilities.AMOUNT.get(), 0D) != 0) instance.set(FenviliaAbilities.AMOUNT.get(), 0D);
    }

    /**
     * Gives each power and ability key its own modifier id, so several abilities on one attribute
     * do not replace each other; for power example:power and key boost the id is
     * example:power/boost.
     */
    private static Identifier modifierId(AbilityInstance<?> instance) {
        var ref = instance.getReference();
        return Identifier.fromNamespaceAndPath(ref.powerId().getNamespace(), ref.powerId().getPath() + "/" + ref.abilityKey());
    }

    /**
     * Throws IllegalStateException for an unregistered id, which aborts Binding construction; the
     * requested type parameter is not checked against the registry entry.
     */
    @SuppressWarnings("unchecked")
    private static <T> AttachmentType<T> resolve(Identifier id) {
        var type = NeoForgeRegistries.ATTACHMENT_TYPES.getValue(id);
        if (type == null) throw new IllegalStateException("Missing attachment " + id);
        return (AttachmentType<T>) type;
    }

    /**
     * Per-instance state: the resolved attachment types, the dirty flag and the unsubscribe
     * handles returned by AttachmentChanges. valueTypes and developmentTypes are parallel lists
     * with the primary source at index 0.
     */
    private final class Binding {
        private final WeakReference<LivingEntity> entity;
        private final WeakReference<AbilityInstance<?>> instance;
        private final List<AttachmentType<Integer>> valueTypes = new ArrayList<>();
        private final List<AttachmentType<Float>> developmentTypes = new ArrayList<>();
        private AttachmentType<Integer> limiterType;
        private boolean dirty = true;
        /**
         * One listener is shared by every subscription, including the limiter's, so any watched
         * change just marks the binding for the next enabled tick.
         */
        private final Runnable listener = () -> this.dirty = true;
        private final List<Runnable> unsubscribe = new ArrayList<>();

        private Binding(LivingEntity entity, AbilityInstance<?> instance) {
            this.entity = new WeakReference<>(entity); this.instance = new WeakReference<>(instance);
            limiter.ifPresent(id -> {
                limiterType = resolve(id);
                unsubscribe.add(AttachmentChanges.subscribe(entity, limiterType, listener));
            });
            // The primary pair goes first; order does not change the result, because refresh takes
            // the maximum.
            var sources = new ArrayList<>(additionalSources);
            sources.addFirst(new Source(attachment, development));
            for (var source : sources) {
                AttachmentType<Integer> value = resolve(source.attachment());
                AttachmentType<Float> progress = resolve(source.development());
                valueTypes.add(value); developmentTypes.add(progress);
                unsubscribe.add(AttachmentChanges.subscribe(entity, value, listener));
                unsubscribe.add(AttachmentChanges.subscribe(entity, progress, listener));
            }
        }

        private void refresh() {
            // Cleared before reading, so a notification arriving after this point is kept for the
            // next tick.
            this.dirty = false;
            var user = this.entity.get();
            var ability = this.instance.get();
            // If the entity or the instance has been collected, the binding unsubscribes and does
            // nothing more.
            if (user == null || ability == null) { this.close(); return; }

            // Starting at zero floors negative formula results to 0. Example with limiter 15: raw
            // stats 40 and 10 become 25 and max(0, -5) = 0 before the formula, and if the two
            // sources then give 3.0 and 5.5, the result is 5.5.
            double value = 0;
            // A missing limiter subtracts nothing, and a negative limiter value counts as 0
            // instead of raising the stats.
            int limiterValue = limiterType == null ? 0 : Math.max(0, user.getData(limiterType));
            for (int i = 0; i < valueTypes.size(); i++) {
                // Use the strongest source rather than summing donor sources.
                value = Math.max(value, AttributeFormula.calculate(Math.max(0, user.getData(valueTypes.get(i)) - limiterValue),
                        user.getData(developmentTypes.get(i)), division, maximum));
            }
            if (attribute.isPresent()) {
                var attributeInstance = user.getAttribute(attribute.get());
                if (attributeInstance != null) {
                    var id = modifierId(ability);
                    var existing = attributeInstance.getModifier(id);
                    // An existing modifier is kept only if its amount and operation match exactly;
                    // otherwise it is removed and rebuilt below.
                    if (existing != null && (existing.amount() != value || existing.operation() != operation)) {
                        attributeInstance.removeModifier(id); existing = null;
                    }
                    // A zero result leaves no modifier at all. Transient modifiers are not saved
                    // with the entity, so the next firstTick adds it again.
                    if (existing == null && value != 0) attributeInstance.addTransientModifier(new AttributeModifier(id, value, operation));
                }
            } else if (ability.getOrDefault(FenviliaAbilities.AMOUNT.get(), 0D) != value) {
                // Without an attribute the value is only stored in AMOUNT, and it is written only
                // when it changed.
                ability.set(FenviliaAbilities.AMOUNT.get(), value);
            }
        }

        /**
         * Runs every unsubscribe handle gathered in the constructor.
         */
        private void close() { unsubscribe.forEach(Runnable::run); }
    }

    /**
     * Exposes CODEC and the field documentation for this ability type.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<AttachmentAttributeAbility> {
        @Override public MapCodec<AttachmentAttributeAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, AttachmentAttributeAbility> builder, HolderLookup.Provider provider) {
            builder.add("attachment", SettingType.simple("String"), "Data attachment read or modified by this component.");
            builder.add("development", SettingType.simple("Identifier"), "Development attachment used to scale the result.");
            builder.add("division", SettingType.simple("Number"), "Divisor applied to the calculated amount.");
            builder.addOptional("attribute", SettingType.simple("Identifier"), "Attribute modified by this ability.");
            builder.addOptional("operation", SettingType.simple("String"), "Operation to perform; see the ability description for supported operations.");
            builder.addOptional("additional_sources", SettingType.simple("List"), "Additional attachment and development inputs included in the modifier.");
            builder.setDescription("Applies (attachment / division) * development. Optional additional_sources use the strongest developed value, not a sum. Without attribute, caches a synchronized flight value.");
            builder.addOptional("limiter", TYPE_IDENTIFIER, "Optional integer attachment subtracted from the raw stat, clamped at zero. Updates only when attachments change.", "none");
            builder.addOptional("max_source_value", TYPE_INT, "Accepted source range; default 100 for genes, 1000 for adaptation counters.", 100);
        }
    }
}
