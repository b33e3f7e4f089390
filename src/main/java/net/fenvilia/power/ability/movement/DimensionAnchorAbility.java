/*
 * Saves and recalls named position bookmarks held in a persistent per-entity attachment, and
 * teleports the caster, plus any nearby living entities, to a recalled bookmark. The save flag
 * decides whether an ability writes its channel's anchor or reads it, and all the work happens in
 * firstTick on the server. The attachment type must be registered through register before entities
 * can hold anchors. A recall runs departure actions, teleports the caster, moves carried entities,
 * then runs arrival actions, and it stops early when a step has nothing valid to act on.
 */
package net.fenvilia.power.ability.movement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.IEventBus;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/**
 * Stores persistent named anchors on an entity. With save enabled, activating stores the current
 * dimension, position, and view direction; otherwise activating recalls that anchor, optionally
 * carrying nearby living entities along.
 */
public final class DimensionAnchorAbility extends Ability {
    /**
     * One bookmark: the dimension key, the exact position, and the yaw and pitch to face on
     * arrival. All four fields are required when decoding.
     */
    public record Anchor(net.minecraft.resources.ResourceKey<Level> dimension, net.minecraft.world.phys.Vec3 position, float yaw, float pitch) {
        static final Codec<Anchor> CODEC = RecordCodecBuilder.create(i -> i.group(
                Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Anchor::dimension),
                net.minecraft.world.phys.Vec3.CODEC.fieldOf("position").forGetter(Anchor::position),
                Codec.FLOAT.fieldOf("yaw").forGetter(Anchor::yaw),
                Codec.FLOAT.fieldOf("pitch").forGetter(Anchor::pitch)
        ).apply(i, Anchor::new));
    }
    /**
     * Deferred register for the attachment type under the fenvilia namespace. Its entry exists
     * only after register hooks it to the mod event bus.
     */
    private static final net.neoforged.neoforge.registries.DeferredRegister<net.neoforged.neoforge.attachment.AttachmentType<?>> TYPES =
            net.neoforged.neoforge.registries.DeferredRegister.create(net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * Anchors are keyed by channel name and start as an empty immutable map. They are saved with
     * the entity under an anchors field and copied to the new entity on death.
     */
    private static final net.neoforged.neoforge.registries.DeferredHolder<net.neoforged.neoforge.attachment.AttachmentType<?>, net.neoforged.neoforge.attachment.AttachmentType<Map<String, Anchor>>> ANCHORS =
            TYPES.register("dimension_anchors", () -> net.neoforged.neoforge.attachment.AttachmentType.builder(java.util.Map::<String, Anchor>of).serialize(Codec.unboundedMap(Codec.STRING, Anchor.CODEC).fieldOf("anchors")).copyOnDeath().build());

    /**
     * Must be called with the mod event bus during mod setup, before any ability reads or writes
     * ANCHORS.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    /**
     * channel defaults to default and save to false. carry_radius is 0..16 blocks, and 0 means
     * nobody is carried. Both action lists default to empty.
     */
    public static final MapCodec<DimensionAnchorAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("channel", "default").forGetter(a -> a.channel),
            Codec.BOOL.optionalFieldOf("save", false).forGetter(a -> a.save),
            Codec.doubleRange(0, 16).optionalFieldOf("carry_radius", 0.0).forGetter(a -> a.radius),
            Action.LIST_CODEC.optionalFieldOf("departure_actions", List.of()).forGetter(a -> a.departure),
            Action.LIST_CODEC.optionalFieldOf("arrival_actions", List.of()).forGetter(a -> a.arrival),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(i, DimensionAnchorAbility::new));
    private final String channel;
    private final boolean save;
    private final double radius;
    private final List<Action> departure, arrival;

    public DimensionAnchorAbility(String channel, boolean save, double radius, List<Action> departure,
                                   List<Action> arrival, AbilityProperties properties,
                                   AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.channel = channel;
        this.save = save;
        this.radius = radius;
        // Immutable copies of the action lists; List.copyOf also rejects null elements.
        this.departure = List.copyOf(departure);
        this.arrival = List.copyOf(arrival);
    }

    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.DIMENSION_ANCHOR.get(); }

    @Override public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // Bookmarks are only read and written on the server; a call on the client does nothing.
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (save) {
            // The stored map is immutable, so it is copied, changed and stored again as a new
            // immutable map. Saving to a channel that already exists replaces its anchor.
            var anchors = new HashMap<>(entity.getData(ANCHORS));
            anchors.put(channel, new Anchor(level.dimension(), entity.position(), entity.getYRot(), entity.getXRot()));
            entity.setData(ANCHORS, Map.copyOf(anchors));
            // Only players receive the confirmation message.
            if (entity instanceof Player player) player.sendSystemMessage(Component.literal("Dimension Rift set!"));
            return;
        }
        // An entity that has never stored anchors returns here, before the attachment is read.
        if (!entity.hasData(ANCHORS)) return;
        Anchor anchor = entity.getData(ANCHORS).get(channel);
        if (anchor == null) return;
        // The recall stops without any message if the saved dimension is not loaded on this server
        // or the position lies outside that level's world border.
        ServerLevel target = level.getServer().getLevel(anchor.dimension());
        if (target == null || !target.getWorldBorder().isWithinBounds(net.minecraft.core.BlockPos.containing(anchor.position())))
            return;

        // Passengers are collected before anything moves. The box inflated by radius is narrowed
        // to a true sphere, leaving out the caster and dead entities. With radius 3, an entity 2.5
        // blocks away is kept (6.25 <= 9) and one 3.5 blocks away is dropped.
        List<LivingEntity> carried = radius == 0 ? List.of() : level.getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(radius), other -> other != entity && other.isAlive()
                        && other.distanceToSqr(entity) <= radius * radius);
        // Departure actions run while the caster is still at the origin, and they run even if the
        // teleport below then fails.
        Action.runList(departure, net.threetag.palladium.logic.context.DataContext.forAbility(entity, instance));
        // If the caster's teleport fails, nobody is carried and the arrival actions are skipped.
        if (!entity.teleportTo(target, anchor.position().x, anchor.position().y, anchor.position().z,
                Set.of(), anchor.yaw(), anchor.pitch(), true)) return;
        // Carried entities land on the same point but keep their own rotation, and their teleport
        // results are not checked.
        for (LivingEntity other : carried) other.teleportTo(target, anchor.position().x,
                anchor.position().y, anchor.position().z, Set.of(), other.getYRot(), other.getXRot(), true);
        // Arrival actions run after the caster is already in the target level.
        Action.runList(arrival, net.threetag.palladium.logic.context.DataContext.forAbility(entity, instance));
    }

    /**
     * Links CODEC to the registered serializer and writes the field documentation.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<DimensionAnchorAbility> {
        @Override public MapCodec<DimensionAnchorAbility> codec() { return CODEC; }

        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, DimensionAnchorAbility> d, HolderLookup.Provider p) {
            d.setDescription("Save or recall a named dimension/position/rotation bookmark in a persistent entity attachment. Optional nearby living-entity transport. No work while disabled.");
            d.add("channel", TYPE_STRING, "Bookmark name; defaults to default."); d.add("save", TYPE_BOOLEAN, "Save the current position instead of recalling it. Defaults to false."); d.add("carry_radius", SettingType.doubleRange(0,16), "Transport nearby living entities too; zero disables this."); d.add("departure_actions", TYPE_ACTION_LIST, "Actions at the original position before a valid recall."); d.add("arrival_actions", TYPE_ACTION_LIST, "Actions at the destination after successful recall.");
        }
    }
}
