/*
 * Declares the item data components and entity attributes used by guns, and registers them with
 * the game through deferred registers under the "fenvilia" namespace. Magazine and Reload are
 * records whose codecs check value ranges. The shot clock and reload progress are sent to clients
 * but not saved with the stack, while magazine, bullet and weapon ids are both saved and synced.
 * The holders only resolve after register has attached both registers to the bus.
 */
package net.fenvilia.weapon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Durable and transient state attached to weapon stacks, plus the weapon attributes. */
public final class WeaponComponents {
    /** One magazine: bullet id, loaded rounds and firing flags. */
    public record Magazine(String bullet, int rounds, boolean burst, boolean needsBolt) {
        /**
         * Holds zero rounds with both flags off, so it can stand in for an unloaded gun.
         */
        public static final Magazine EMPTY = new Magazine("fenvilia:bullet", 0, false, false);
        /**
         * Decoding rejects rounds outside 0 to 256. Absent burst or needs_bolt keys decode as
         * false.
         */
        public static final Codec<Magazine> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("bullet").forGetter(Magazine::bullet),
                Codec.intRange(0, 256).fieldOf("rounds").forGetter(Magazine::rounds),
                Codec.BOOL.optionalFieldOf("burst", false).forGetter(Magazine::burst),
                Codec.BOOL.optionalFieldOf("needs_bolt", false).forGetter(Magazine::needsBolt)
        ).apply(i, Magazine::new));
    }

    /** Temporary reloading state: start tick and captured duration. */
    public record Reload(long started, int duration) {
        /**
         * Duration must lie in 1 to 12000 ticks, so zero-length or negative reloads fail to encode
         * or decode.
         */
        public static final Codec<Reload> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("started").forGetter(Reload::started),
                Codec.intRange(1, 12_000).fieldOf("duration").forGetter(Reload::duration)
        ).apply(i, Reload::new));

        /**
         * Gives the last tick of the reload, counted inclusively. A start of 100 with a duration
         * of 20 gives 119, not 120.
         */
        public long finish() {
            return started + duration - 1L;
        }
    }

    private static final DeferredRegister.DataComponents COMPONENTS = DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenvilia");
    /**
     * Has no persistent codec, so the game-tick stamp of the last shot reaches clients but is
     * dropped when the stack is saved.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> SHOT_CLOCK = COMPONENTS.registerComponentType("shot_clock", builder -> builder.networkSynchronized(ByteBufCodecs.VAR_LONG));
    /**
     * Also not persistent. A half-finished reload is lost on save, and the network form reuses the
     * range-checked Reload codec.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Reload>> RELOAD = COMPONENTS.registerComponentType("reload_progress", builder -> builder.networkSynchronized(ByteBufCodecs.fromCodec(Reload.CODEC)));
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Magazine>> MAGAZINE = COMPONENTS.registerComponentType("magazine", builder -> builder.persistent(Magazine.CODEC).networkSynchronized(ByteBufCodecs.fromCodec(Magazine.CODEC)));
    /** Ammunition selected for this weapon. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Identifier>> BULLET = COMPONENTS.registerComponentType("bullet", builder -> builder.persistent(Identifier.CODEC).networkSynchronized(Identifier.STREAM_CODEC));
    /** Weapon definition this stack uses. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Identifier>> WEAPON = COMPONENTS.registerComponentType("weapon", builder -> builder.persistent(Identifier.CODEC).networkSynchronized(Identifier.STREAM_CODEC));

    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, "fenvilia");
    /**
     * Every attribute here defaults to 1.0 and is clamped to its range. Syncable means clients
     * receive their values.
     */
    public static final DeferredHolder<Attribute, Attribute> PROJECTILE_DAMAGE = ATTRIBUTES.register("projectile_damage", () -> new RangedAttribute("attribute.fenvilia.projectile_damage", 1.0D, 0.0D, 1024.0D).setSyncable(true));
    public static final DeferredHolder<Attribute, Attribute> RECOIL = ATTRIBUTES.register("recoil_multiplier", () -> new RangedAttribute("attribute.fenvilia.recoil_multiplier", 1.0D, 0.0D, 1024.0D).setSyncable(true));
    public static final DeferredHolder<Attribute, Attribute> DRAW_TIME = ATTRIBUTES.register("draw_speed", () -> new RangedAttribute("attribute.fenvilia.draw_speed", 1.0D, 0.1D, 10.0D).setSyncable(true));
    public static final DeferredHolder<Attribute, Attribute> ARROW_POWER = ATTRIBUTES.register("arrow_power", () -> new RangedAttribute("attribute.fenvilia.arrow_power", 1.0D, 0.1D, 10.0D).setSyncable(true));
    /**
     * The upper bound equals the default, so this multiplier can only lower inaccuracy, never
     * raise it.
     */
    public static final DeferredHolder<Attribute, Attribute> ARROW_INACCURACY = ATTRIBUTES.register("arrow_inaccuracy", () -> new RangedAttribute("attribute.fenvilia.arrow_inaccuracy", 1.0D, 0.0D, 1.0D).setSyncable(true));

    private WeaponComponents() {
    }

    /**
     * Attaches both registers and a listener for EntityAttributeModificationEvent. Pass the mod
     * event bus, which fires that event.
     */
    public static void register(IEventBus bus) {
        COMPONENTS.register(bus);
        ATTRIBUTES.register(bus);
        bus.addListener((EntityAttributeModificationEvent event) -> {
            // Each entity type the event lists gains all five weapon attributes.
            for (EntityType<? extends LivingEntity> type : event.getTypes()) {
                for (var attribute : List.of(PROJECTILE_DAMAGE, RECOIL, DRAW_TIME, ARROW_POWER, ARROW_INACCURACY)) {
                    // The has check keeps any entry a type already defines instead of adding it a
                    // second time.
                    if (!event.has(type, attribute)) event.add(type, attribute);
                }
            }
        });
    }
}
