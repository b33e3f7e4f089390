/*
 * Defines per-entity psychosis presentation state and the bit flags for each behaviour it can
 * show. A Visual record holds the episode id, combined flags, a target, an expiry game time and
 * rendering values, and its stream codec writes the fields in a fixed order. Two attachment types
 * are registered in the "fenvilia" namespace: VISUAL is synced only to the entity that holds it,
 * and COLLAPSED is a boolean synced to all viewers. get falls back to NONE, and has reports a flag
 * as active only before its expiry time.
 */
package net.fenvilia.cybernetics.psychosis;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Synced active-presentation flags for an entity. */
public final class PsychosisState {
    /**
     * Each flag is a distinct power of two so several can be combined in Visual.flags; for example
     * HIJACKING | BLACKOUT is 10, and has tests each with a bitwise AND.
     */
    public static final int MISIDENTIFICATION = 1;
    public static final int HIJACKING = 2;
    public static final int STASIS = 4;
    public static final int BLACKOUT = 8;
    public static final int PHANTOM = 16;
    public static final int DRIFT = 32;
    public static final int FIXATION = 64;

    /**
     * until is compared against level game time in has, so it must be an absolute game tick rather
     * than a duration.
     */
    public record Visual(String episode, int flags, int target, long until, int color, float opacity,
                         float glitch, long seed) {}

    /**
     * Default for entities without the attachment; flags 0 makes has false for every flag.
     */
    public static final Visual NONE = new Visual("", 0, -1, 0L, 0, 0.0f, 0.0f, 0L);
    /**
     * Writer and reader must list fields in the same order and types; the episode string is capped
     * at 256 characters on both sides.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Visual> CODEC = StreamCodec.of(
            (b, v) -> {
                b.writeUtf(v.episode, 256);
                b.writeVarInt(v.flags);
                b.writeVarInt(v.target);
                b.writeLong(v.until);
                b.writeInt(v.color);
                b.writeFloat(v.opacity);
                b.writeFloat(v.glitch);
                b.writeLong(v.seed);
            },
            b -> new Visual(b.readUtf(256), b.readVarInt(), b.readVarInt(), b.readLong(), b.readInt(),
                    b.readFloat(), b.readFloat(), b.readLong()));
    /**
     * Both attachment types are created only when register hands this register to the mod event
     * bus.
     */
    private static final DeferredRegister<AttachmentType<?>> DATA =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /** Synced only to the entity holding it. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Visual>> VISUAL =
            DATA.register("cyberpsychosis", () -> AttachmentType.<Visual>builder(() -> NONE)
                    .sync((holder, viewer) -> holder == viewer, CODEC).build());

    /** Synced separately from {@link #VISUAL}: collapse is replicated to every viewer of the
     *  collapsing entity. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> COLLAPSED =
            DATA.register("psychosis_collapsed",
                    () -> AttachmentType.<Boolean>builder(() -> false)
                            .sync(ByteBufCodecs.BOOL).build());

    public static void register(IEventBus bus) { DATA.register(bus); }

    public static Visual get(Entity e) {
        // Checking hasData first returns NONE without attaching a default value to entities that
        // have never had one.
        return e != null && e.hasData(VISUAL) ? e.getData(VISUAL) : NONE;
    }

    public static boolean has(Entity e, int flag) {
        // A flag counts only while until is later than the current game time; with until 1000, it
        // is active at tick 999 and inactive from tick 1000.
        return e != null && (get(e).flags & flag) != 0
                && get(e).until > e.level().getGameTime();
    }
}
