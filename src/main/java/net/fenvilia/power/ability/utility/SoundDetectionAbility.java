/*
 * Shows server-side sounds to players who hold an enabled instance of this ability, as text
 * display entities that exist only on that player's client. Three event sources feed the static
 * heard method: level sounds played at a position or at an entity, vanilla game events (block
 * break and place, player steps, landing, swimming), and calls to the public mining method. For
 * each sound, heard finds players in range whose ability lists the sound's category, and show adds
 * a marker for that player. Markers are stored per ability instance in a weak map: tick removes
 * expired markers and rescales the rest, and lastTick removes whatever is left. The event sources
 * only run after registerEvents has been called.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.fenvilia.power.AbilityLookup;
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

public final class SoundDetectionAbility extends Ability {
    /**
     * Decoding rejects values outside the stated ranges. Range is 1 to 256 with a default of 100,
     * lifetime is 1 to 1200 ticks with a default of 50, and max markers is 1 to 64 with a default
     * of 24. Category names are not checked here, so a name that is not a sound category never
     * matches anything.
     */
    public static final MapCodec<SoundDetectionAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.doubleRange(1.0, 256.0).optionalFieldOf("range", 100.0).forGetter(ability -> ability.range),
            Codec.intRange(1, 1200).optionalFieldOf("lifetime_ticks", 50).forGetter(ability -> ability.lifetime),
            Codec.intRange(1, 64).optionalFieldOf("max_markers", 24).forGetter(ability -> ability.maximum),
            Codec.STRING.listOf().optionalFieldOf("categories", List.of("block", "hostile", "neutral", "player", "weather")).forGetter(ability -> ability.categories),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(instance, SoundDetectionAbility::new));

    /**
     * Holds one client-only text display. data keeps the NBT the display was loaded from so resize
     * can swap in a new transformation while keeping the text and style. scale is the last scale
     * applied.
     */
    private static final class Marker {
        final Display.TextDisplay display;
        final CompoundTag data;
        final int id;
        final long expires;
        float scale;
        Marker(Display.TextDisplay display, CompoundTag data, long expires) {
            this.display = display;
            this.data = data;
            this.id = display.getId();
            this.expires = expires;
        }
        int id() { return id; }
    }

    /**
     * Per-instance marker state. Entries keep insertion order, so the first entry is always the
     * oldest and is the one evicted. budgetTick and sent together limit new markers to four per
     * game tick.
     */
    private static final class Markers {
        final LinkedHashMap<String, Marker> entries = new LinkedHashMap<>();
        long budgetTick = -1L;
        int sent;
    }

    /**
     * Keys are held weakly, so state for discarded instances can be collected. The displays are
     * never added to the level; they exist only through packets sent to one player.
     */
    private final Map<AbilityInstance<?>, Markers> markers = new WeakHashMap<>();
    private final double range;
    private final int lifetime;
    private final int maximum;
    private final List<String> categories;

    public SoundDetectionAbility(double range, int lifetime, int maximum, List<String> categories, AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energyBarUsages) {
        super(properties, stateManager, energyBarUsages);
        this.range = range;
        this.lifetime = lifetime;
        this.maximum = maximum;
        // Lowercases each name and maps the plural aliases, so "Blocks" becomes "block" and
        // "PLAYER" becomes "player". This lets them match category.getName() in heard.
        this.categories = categories.stream().map(name -> switch (name.toLowerCase(Locale.ROOT)) {
            case "blocks" -> "block";
            case "players" -> "player";
            default -> name.toLowerCase(Locale.ROOT);
        }).toList();
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.SOUND_DETECTION.get();
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Only server players have a connection to send remove packets through.
        if (!(entity instanceof ServerPlayer player)) return true;
        var state = markers.get(instance);
        if (state == null) return true;
        var iterator = state.entries.values().iterator();
        while (iterator.hasNext()) {
            var marker = iterator.next();
            // When the ability is disabled, every marker is removed in this pass. Expiry uses game
            // time: a marker created at tick 1000 with a lifetime of 50 is removed at tick 1050.
            if (!enabled || marker.expires <= player.level().getGameTime()) {
                player.connection.send(new ClientboundRemoveEntitiesPacket(marker.id));
                iterator.remove();
            } else if (player.tickCount % 5 == 0) {
                resize(player, marker, false);
            }
        }
        // Empty state is dropped, and show creates it again on the next sound.
        if (state.entries.isEmpty()) markers.remove(instance);
        return true;
    }

    /**
     * Removes the state first, then removes all of its displays with a single packet that lists
     * every id.
     */
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        var state = markers.remove(instance);
        if (state != null && entity instanceof ServerPlayer player) {
            player.connection.send(new ClientboundRemoveEntitiesPacket(state.entries.values().stream().mapToInt(Marker::id).toArray()));
        }
    }

    private void show(ServerPlayer player, AbilityInstance<?> instance, String sound, Vec3 position) {
        var now = player.level().getGameTime();
        var state = markers.computeIfAbsent(instance, ignored -> new Markers());
        // The key is the sound plus the 2-block cell it falls in. For example,
        // minecraft:block.stone.break at (5.5, 64.2, -0.5) gives cells 2, 32 and -1. A repeat of
        // that key is skipped while its marker lives, and skipped repeats do not use up the
        // budget.
        var key = sound + ':' + (int) Math.floor(position.x / 2) + ':' + (int) Math.floor(position.y / 2) + ':' + (int) Math.floor(position.z / 2);
        if (state.entries.containsKey(key)) return;
        // The count resets whenever game time moves on. Because of the post-increment, the first
        // four new sounds in a tick pass and the fifth and later ones return.
        if (state.budgetTick != now) { state.budgetTick = now; state.sent = 0; }
        if (state.sent++ >= 4) return;
        // When the map is at max_markers, the oldest entry is removed on the client and from the
        // map before the new marker is added.
        if (state.entries.size() >= maximum) {
            var iterator = state.entries.values().iterator();
            player.connection.send(new ClientboundRemoveEntitiesPacket(iterator.next().id));
            iterator.remove();
        }
        var display = new Display.TextDisplay(EntityType.TEXT_DISPLAY, player.level());
        var data = new CompoundTag();
        data.putString("billboard", "center");
        data.putBoolean("see_through", true);
        data.putBoolean("shadow", true);
        data.putInt("background", 0x99000000);
        data.putFloat("view_range", 4.0F);
        // For example, "minecraft:block.stone.break" heard 12.3 blocks from the player's feet
        // becomes "block stone break" with "12 m" on a second line.
        data.putString("text", sound.replace("minecraft:", "").replace('.', ' ').replace('_', ' ') + String.format(Locale.ROOT, "\n%.0f m", player.position().distanceTo(position)));
        display.load(TagValueInput.create(ProblemReporter.DISCARDING, player.registryAccess(), data));
        // The position is set after load. resize likewise saves the position and restores it
        // around its own load.
        display.setPos(position.add(0, 0.6, 0));
        var marker = new Marker(display, data, now + lifetime);
        // The initial resize sets the transformation without sending anything, because the
        // non-default values sent below already include it.
        resize(player, marker, true);
        player.connection.send(new ClientboundAddEntityPacket(display.getId(), display.getUUID(), display.getX(), display.getY(), display.getZ(),
                0.0F, 0.0F, EntityType.TEXT_DISPLAY, 0, Vec3.ZERO, 0.0));
        var values = display.getEntityData().getNonDefaultValues();
        if (values != null) player.connection.send(new ClientboundSetEntityDataPacket(display.getId(), values));
        // Clears the dirty flags after the full send, so a later resize sends only the values that
        // changed.
        display.getEntityData().packDirty();
        state.entries.put(key, marker);
        // The particle is looked up by id on each call and is skipped if it is not a registered
        // simple particle. It is sent only to this player.
        if (BuiltInRegistries.PARTICLE_TYPE.getValue(Identifier.parse("fenvilia:sonic_wave")) instanceof SimpleParticleType particle) {
            player.level().sendParticles(player, particle, true, false, position.x, position.y, position.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Scale grows with distance and never drops below 0.5. For example, 4 blocks gives 0.5, 16
     * gives 2.0, and 40 gives 5.0.
     */
    public static float markerScale(double distance) {
        return (float) Math.max(0.5, distance / 8.0);
    }

    private static void resize(ServerPlayer player, Marker marker, boolean initial) {
        var scale = markerScale(player.getEyePosition().distanceTo(marker.display.position()));
        // Changes smaller than 0.02 are ignored, so small movements send no packets.
        if (!initial && Math.abs(scale - marker.scale) < 0.02) return;
        marker.scale = scale;
        var transform = new CompoundTag();
        transform.put("translation", floats(0, 0, 0));
        transform.put("scale", floats(scale, scale, scale));
        transform.put("left_rotation", floats(0, 0, 0, 1));
        transform.put("right_rotation", floats(0, 0, 0, 1));
        marker.data.put("transformation", transform);
        var position = marker.display.position();
        // Reloads the full stored data. Only the transformation differs, so only those values
        // become dirty.
        marker.display.load(TagValueInput.create(ProblemReporter.DISCARDING, player.registryAccess(), marker.data));
        marker.display.setPos(position);
        if (!initial) {
            // packDirty returns null when nothing changed, and in that case no packet is sent.
            var values = marker.display.getEntityData().packDirty();
            if (values != null) player.connection.send(new ClientboundSetEntityDataPacket(marker.id, values));
        }
    }

    /**
     * Builds a float list in argument order: three values for vectors, and four for the identity
     * quaternion (0, 0, 0, 1).
     */
    private static ListTag floats(float... values) {
        var tag = new ListTag();
        for (float value : values) tag.add(FloatTag.valueOf(value));
        return tag;
    }

    private static void heard(PlayLevelSoundEvent event, Vec3 position) {
        // Skips sounds that were cancelled, are not on the server, have no sound, or had their
        // volume reduced to zero by earlier listeners.
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level) || event.getSound() == null || event.getNewVolume() <= 0) return;
        heard(level, position, event.getSound().value(), event.getSource(), null);
    }
    /**
     * actor is null for level sounds, because they do not name their cause.
     */
    private static void heard(ServerLevel level, Vec3 position, SoundEvent sound, SoundSource category, Entity actor) {
        for (var player : level.players()) {
            // The entity that caused the sound is never shown its own sound. A level sound does not
            // name its cause, and the game plays a player's own sounds at the player's position.
            if (player == actor || actor == null && player.position().equals(position)) continue;
            for (var instance : AbilityLookup.enabledInstances(player, FenviliaAbilities.SOUND_DETECTION.get())) {
                var ability = instance.getAbility();
                // Squared distances avoid a square root; a range of 100 compares against 10000.
                // The category must match one of the normalized config names.
                if (player.position().distanceToSqr(position) <= ability.range * ability.range && ability.categories.contains(category.getName())) {
                    ability.show(player, instance, sound.location().toString(), position);
                }
            }
        }
    }

    /**
     * Silent players and air are ignored. The block's hit sound is reported in the block category
     * with the miner as actor, so the miner never sees it.
     */
    public static void mining(ServerPlayer player, BlockPos pos, BlockState state) {
        if (player.isSilent() || state.isAir()) return;
        var sound = state.getSoundType(player.level(), pos, player);
        if (sound.getVolume() > 0) heard(player.level(), pos.getCenter(), sound.getHitSound(), SoundSource.BLOCKS, player);
    }

    private static void activity(VanillaGameEvent vanillaEvent) {
        if (vanillaEvent.isCanceled() || !(vanillaEvent.getLevel() instanceof ServerLevel level)) return;
        var type = vanillaEvent.getVanillaEvent().value();

        var actor = vanillaEvent.getCause();
        // A silent cause suppresses the event completely.
        if (actor != null && actor.isSilent()) return;
        var position = vanillaEvent.getEventPosition();
        var pos = BlockPos.containing(position);

        boolean breaking = type == GameEvent.BLOCK_DESTROY.value();
        boolean placing = type == GameEvent.BLOCK_PLACE.value();
        boolean movement = type == GameEvent.STEP.value() || type == GameEvent.HIT_GROUND.value();

        // Breaking and placing count for any cause, or for no cause; steps and landing count only
        // for players.
        if (breaking || placing || (movement && actor instanceof Player)) {
            // Movement takes its sound from the block under the actor. The marker is still placed
            // at the event position.
            var soundPos = movement && actor != null ? actor.getOnPos() : pos;
            var state = vanillaEvent.getContext().affectedState();
            if (state == null) {
                // When the event carries no block state, the block is read only if its chunk is
                // already loaded, so no chunk is loaded to answer a sound.
                if (!level.hasChunkAt(soundPos)) return;
                state = level.getBlockState(soundPos);
            }
            if (state.isAir()) return;
            var sound = state.getSoundType(level, soundPos, actor);
            if (sound.getVolume() <= 0) return;
            heard(level, position, breaking ? sound.getBreakSound() : placing ? sound.getPlaceSound() : sound.getStepSound(),
                    movement ? SoundSource.PLAYERS : SoundSource.BLOCKS, actor);
        } else if (type == GameEvent.SWIM.value() && actor instanceof Player) {
            heard(level, position, SoundEvents.PLAYER_SWIM, SoundSource.PLAYERS, actor);
        }
    }

    /**
     * Listeners run at the lowest priority, so cancellations and volume changes from other
     * listeners are already applied when they are checked.
     */
    public static void registerEvents() {
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, SoundDetectionAbility::activity);
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (PlayLevelSoundEvent.AtPosition event) -> heard(event, event.getPosition()));
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (PlayLevelSoundEvent.AtEntity event) -> heard(event, event.getEntity().position()));
    }

    public static final class Serializer extends FenviliaAbilitySerializer<SoundDetectionAbility> {
        public MapCodec<SoundDetectionAbility> codec() { return SoundDetectionAbility.CODEC; }
        public void addDocumentation(CodecDocumentationBuilder<Ability, SoundDetectionAbility> builder, HolderLookup.Provider provider) {
            builder.setDescription("Event-driven server sounds shown as private, see-through world text and sonic-wave particles. Text scales with observer distance for readability, updated every five ticks. No ping sounds, server entities or chunk loads. Four new markers/tick, deduplicated by sound and 2-block cell. Server-validated mining, player steps, landing, swimming, block destruction and placement feed the same detector. Existing door/container world sounds are included. No client sound reports or extra world audio.");
            builder.add("range", TYPE_DOUBLE, "Detection distance; default 100.");
            builder.add("lifetime_ticks", TYPE_INT, "Marker lifetime; default 50.");
            builder.add("max_markers", TYPE_INT, "Maximum simultaneous markers per holder; default 24.");
            builder.add("categories", SettingType.simple("list"), "Minecraft sound categories; default block, hostile, neutral, player, weather. Legacy blocks/players aliases remain accepted.");
        }
    }
}
