/*
 * Declares two float entity attachments, a camera factor and a fuse rate, each defaulting to 1.
 * Their getters report 1 for entities without the data, and their setters write only when the
 * value changes.
 */
package net.fenvilia.power;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/// Perception attachments.  The camera factor is synced only to its owning
/// player; the fuse rate is synced to every tracking client.
public final class PerceptionState {
    /**
     * DATA must be hooked to the mod bus through register before the two holders can resolve.
     */
    private static final DeferredRegister<AttachmentType<?>> DATA =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Float>> CAMERA_FACTOR =
            DATA.register("perception_camera_factor", () -> AttachmentType.builder(() -> 1f)
                    .sync((entity, player) -> entity == player, ByteBufCodecs.FLOAT).build());
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Float>> FUSE_RATE =
            DATA.register("perception_fuse_rate", () -> AttachmentType.builder(() -> 1f)
                    .sync(ByteBufCodecs.FLOAT).build());

    /**
     * hasData is checked first, because getData would otherwise attach the default to an entity
     * that never had the data.
     */
    public static float fuseRate(Entity entity) {
        return entity.hasData(FUSE_RATE) ? entity.getData(FUSE_RATE) : 1f;
    }

    public static void updateFuseRate(Entity entity, double rate) {
        // The value is compared after narrowing to float and equal values are skipped, which
        // avoids a write and the sync it would trigger.
        if (fuseRate(entity) != (float) rate) entity.setData(FUSE_RATE, (float) rate);
    }

    private PerceptionState() {}

    public static void register(IEventBus bus) {
        DATA.register(bus);
    }

    public static float cameraFactor(LivingEntity entity) {
        return entity.hasData(CAMERA_FACTOR) ? entity.getData(CAMERA_FACTOR) : 1f;
    }

    /**
     * Works like updateFuseRate, but for the camera factor, which syncs only to the owning player.
     */
    public static void update(LivingEntity entity, double factor) {
        float value = (float) factor;
        if (cameraFactor(entity) != value) entity.setData(CAMERA_FACTOR, value);
    }
}
