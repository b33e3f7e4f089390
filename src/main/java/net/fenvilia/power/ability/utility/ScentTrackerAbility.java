/*
 * Draws a particle trail, visible only to the holding player, from that player toward the nearest
 * loaded living entity that passes the player's saved scent filters, and registers the
 * /enhancedSenses commands that edit those filters. While the ability is enabled, each tick reuses
 * or replaces the target, moves a cursor toward it and keeps the cursor on the ground before
 * sending particles. The tick code and the commands share only the three filter strings kept in
 * the player's persistent data.
 */
package net.fenvilia.power.ability.utility;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.IdentifierArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.power.EntityPowerHandler;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

/** Private particle path to the closest matching loaded living target. No marker entities/chunk loading. Filters are persisted per holder via /enhancedSenses scent type/name/tag/clear/info. */
public final class ScentTrackerAbility extends Ability {
    /**
     * Out-of-range values fail decoding rather than being clamped: range is limited to 1–512
     * blocks, speed to 0.01–8 blocks per tick, and search_interval to 1–200 ticks.
     */
    public static final MapCodec<ScentTrackerAbility> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(Codec.doubleRange(1, 512).optionalFieldOf("range", 300D).forGetter(a -> a.range), Codec.doubleRange(.01, 8).optionalFieldOf("speed", .25D).forGetter(a -> a.speed), Codec.intRange(1, 200).optionalFieldOf("search_interval", 10).forGetter(a -> a.interval), propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(i, ScentTrackerAbility::new));
    private record Track(LivingEntity target, Vec3 cursor) {}
    /**
     * The map holds one target and cursor per ability instance; weak keys let an entry disappear
     * once its instance is no longer referenced elsewhere.
     */
    private final Map<AbilityInstance<?>, Track> tracks = new WeakHashMap<>();
    private final double range, speed; private final int interval;
    public ScentTrackerAbility(double r, double s, int i, AbilityProperties p, AbilityStateManager m, List<EnergyBarUsage> u) { super(p, m, u); range = r; speed = s; interval = i; }
    @Override public AbilitySerializer<?> getSerializer() { return FenviliaAbilities.SCENT_TRACKER.get(); }
    @Override public boolean tick(LivingEntity entity, AbilityInstance<?> instance, boolean enabled) {
        // Non-players and disabled instances do nothing, but the method still returns true.
        if (!enabled || !(entity instanceof ServerPlayer player)) return true;
        Track t = tracks.get(instance);
        // A new search runs when there is no track, every interval ticks, when the target has
        // died, or when it is in another level; otherwise the cached target is reused.
        if (t == null || entity.tickCount % interval == 0 || !t.target.isAlive() || t.target.level() != entity.level()) {
            // The box inflated by range only narrows the candidates; the squared-distance test
            // then keeps a sphere. With range 300, an entity at 250 blocks passes and one at 310
            // does not. The nearest entity that passes the filters wins.
            LivingEntity best = player.level().getEntitiesOfClass(LivingEntity.class, player.getBoundingBox().inflate(range), e -> e != player && e.isAlive() && e.distanceToSqr(player) <= range * range && matches(player, e)).stream().min(Comparator.comparingDouble(player::distanceToSqr)).orElse(null);
            if (best == null) { tracks.remove(instance); return true; }
            // The cursor is kept only when the same entity wins again, so the trail continues; a
            // new target restarts the trail at the player's feet.
            t = new Track(best, t != null && t.target == best ? t.cursor : player.position().add(0, .1, 0));
        }
        Vec3 dst = t.target.position().add(0, .1, 0);
        Vec3 cursor = dst.subtract(t.cursor);
        // A step shorter than speed means the cursor has reached the target, so the trail loops
        // back to the player. With speed 0.25 and the target 10 blocks away, the cursor takes 40
        // ticks to arrive.
        cursor = cursor.lengthSqr() < speed * speed ? player.position().add(0, .1, 0) : t.cursor.add(cursor.normalize().scale(speed));
        // The track is dropped instead of loading the chunk the cursor would enter.
        if (!player.level().hasChunkAt(BlockPos.containing(cursor))) { tracks.remove(instance); return true; }
        // A ray from 0.75 above to 2 below the cursor, hitting block colliders and ignoring
        // fluids, snaps the cursor to the ground so the trail follows terrain.
        BlockHitResult hit = player.level().clip(new ClipContext(cursor.add(0, .75, 0), cursor.add(0, -2, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.MISS) cursor = hit.getLocation().add(0, .1, 0);
        tracks.put(instance, new Track(t.target, cursor));
        // Passing the player as the first argument sends the two crit particles only to that
        // player.
        player.level().sendParticles(player, ParticleTypes.CRIT, true, false, cursor.x, cursor.y, cursor.z, 2, .2, .025, .2, .01);
        return true;
    }
    private static final String PREFIX = "fenvilia.scent_tracker.";
    private static boolean matches(ServerPlayer player, LivingEntity e) {
        // An empty or missing filter matches any entity. These values are read again for every
        // candidate entity.
        CompoundTag d = player.getPersistentData(); String type = d.getStringOr(PREFIX + "type", ""), name = d.getStringOr(PREFIX + "name", ""), tag = d.getStringOr(PREFIX + "tag", "");
        // Type is compared with the full registry id, name with the exact display name, and tag
        // with the entity's tag set.
        return (type.isEmpty() || BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).toString().equals(type)) && (name.isEmpty() || e.getName().getString().equals(name)) && (tag.isEmpty() || e.entityTags().contains(tag));
    }
    /**
     * Clearing the track here means the next activation starts a fresh trail from the player.
     */
    public void lastTick(LivingEntity e, AbilityInstance<?> i) { tracks.remove(i); }
    /**
     * If the power handler, the enhanced_senses power or the named ability is missing, the skill
     * counts as unavailable.
     */
    private static boolean has(ServerPlayer p, String skill) { EntityPowerHandler h = PowerUtil.getPowerHandler(p); PowerInstance s = h == null ? null : h.getPowerInstance(Identifier.parse("fenvilia:special_power/enhanced_senses")); var a = s == null ? null : s.getAbilities().get(skill); return a != null && a.isEnabled(); }
    /**
     * A result of 0 marks the command as failed.
     */
    private static int reject(ServerPlayer p) { p.sendSystemMessage(Component.literal("The required enhanced sense is unavailable.").withColor(0xFF5555)); return 0; }
    /**
     * Only adds a listener, so it must run before the command registration event fires.
     */
    public static void registerCommands() { NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) -> {
        // xRay flips the attachment between 0 and 1; any nonzero value is turned into 0.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("enhancedSenses"); root.then(Commands.literal("xRay").executes(ctx -> { ServerPlayer p = ctx.getSource().getPlayerOrException(); if (!has(p, "x_ray_vision_dummy")) return reject(p); int v = PlayerAttachments.get(p, "fenvilia:enhanced_senses/x_ray"); PlayerAttachments.set(p, "fenvilia:enhanced_senses/x_ray", v == 0 ? 1 : 0); return 1; }));
        // The greedy value loses one pair of surrounding quotes, and the word clear removes that
        // filter. Type values must parse and exist in the registry, and they are stored in full
        // form, so "zombie" becomes "minecraft:zombie".
        var scent = Commands.literal("scent"); for (String f : List.of("type","name","tag")) scent.then(Commands.literal(f).then(Commands.argument("value", StringArgumentType.greedyString()).executes(ctx -> { ServerPlayer p = ctx.getSource().getPlayerOrException(); if (!has(p, "enhanced_smell_dummy")) return reject(p); String v = StringArgumentType.getString(ctx, "value").trim(); if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1); if (v.equals("clear")) p.getPersistentData().remove(PREFIX + f); else { if (f.equals("type")) { Identifier id = Identifier.tryParse(v); if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) { p.sendSystemMessage(Component.literal("Unknown entity type.")); return 0; } v = id.toString(); } p.getPersistentData().putString(PREFIX + f, v); } p.sendSystemMessage(Component.literal("Scent " + f + ": " + v)); return 1; })));
        // info needs no skill check and shows Any for each unset filter.
        scent.then(Commands.literal("clear").executes(ctx -> { ServerPlayer p = ctx.getSource().getPlayerOrException(); if (!has(p, "enhanced_smell_dummy")) return reject(p); for (String f : List.of("type","name","tag")) p.getPersistentData().remove(PREFIX + f); return 1; })); scent.then(Commands.literal("info").executes(ctx -> { ServerPlayer p = ctx.getSource().getPlayerOrException(); for (String f : List.of("type","name","tag")) p.sendSystemMessage(Component.literal(f + ": " + p.getPersistentData().getStringOr(PREFIX + f, "Any"))); return 1; })); root.then(scent);
        // Both smell forms only report whether something is found within a radius of 1–100 and do
        // not change any state. The player form checks only players in the same level, and the
        // type form checks living entities with exactly the given registry id.
        var smell = Commands.literal("smell"); smell.then(Commands.literal("player").then(Commands.argument("name", StringArgumentType.string()).then(Commands.argument("radius", IntegerArgumentType.integer(1,100)).executes(ctx -> { ServerPlayer p = ctx.getSource().getPlayerOrException(); if (!has(p, "enhanced_smell_dummy")) return reject(p); String n = StringArgumentType.getString(ctx,"name"); int r = IntegerArgumentType.getInteger(ctx,"radius"); boolean found = p.level().players().stream().anyMatch(o -> o != p && o.getName().getString().equals(n) && o.distanceToSqr(p) <= r * r); p.sendSystemMessage(Component.literal((found ? "Detected " : "No scent of ") + n + " within " + r + " blocks.")); return 1;}))));smell.then(Commands.argument("type", IdentifierArgument.id()).then(Commands.argument("radius", IntegerArgumentType.integer(1,100)).executes(ctx -> { ServerPlayer p = ctx.getSource().getPlayerOrException(); if (!has(p, "enhanced_smell_dummy")) return reject(p); Identifier id = IdentifierArgument.getId(ctx,"type"); int r = IntegerArgumentType.getInteger(ctx,"radius"); boolean found = p.level().getEntitiesOfClass(LivingEntity.class, p.getBoundingBox().inflate(r), o -> o != p && o.distanceToSqr(p) <= r * r && BuiltInRegistries.ENTITY_TYPE.getKey(o.getType()).equals(id)).size() > 0; p.sendSystemMessage(Component.literal((found ? "Detected " : "No scent of ") + id + " within " + r + " blocks.")); return 1; }))); root.then(smell);
        e.getDispatcher().register(root); }); }
    public static final class Serializer extends FenviliaAbilitySerializer<ScentTrackerAbility> {
        public MapCodec<ScentTrackerAbility> codec() { return CODEC; }
        /**
         * These descriptions repeat the defaults declared in CODEC, so they must be updated
         * together with it.
         */
        public void addDocumentation(CodecDocumentationBuilder<Ability, ScentTrackerAbility> b, HolderLookup.Provider p) { b.setDescription("Private particle path to the closest matching loaded living target. No marker entities/chunk loading. Filters are persisted per holder via /enhancedSenses scent type/name/tag/clear/info."); b.add("range", TYPE_DOUBLE, "Maximum target distance; default 300."); b.add("speed", TYPE_DOUBLE, "Particle cursor blocks/tick; default .25."); b.add("search_interval", TYPE_INT, "Ticks between target searches; default 10."); }
    }
}
