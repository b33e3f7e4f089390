/*
 * Stores the Octant's five optional colour channels as a Colors record, where -1 marks a channel
 * left at its default. The record is kept on the item as a persistent, client-synced data
 * component. It is also mirrored onto the wearing entity as a synced attachment holding a copy of
 * the installed spine item's finish. sync copies the component into that attachment and clear
 * resets it, while the listeners added by register rebuild it on the server when a player starts
 * tracking an entity or changes dimension.
 */
package net.fenvilia.cybernetics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Octant's optional, independent colour channels. Absence deliberately means default. */
public final class OctantFinish {
    /**
     * Parts that dyes can colour; the recipe picks one from a dye's position relative to the
     * Octant.
     */
    public enum Channel { PLATES, JOINTS, CLAW, SPINE, MOUNT }

    /**
     * Components follow Channel order, and each holds -1 or a value from 0 to 0xFFFFFF.
     */
    public record Colors(int plates, int joints, int claw, int spine, int mount) {
        public static final Colors DEFAULT = new Colors(-1, -1, -1, -1, -1);
        /** -1 means unset; anything else is a 24-bit RGB value. */
        private static final Codec<Integer> COLOR = Codec.intRange(-1, 0xFFFFFF);
        /**
         * Missing fields decode as -1, so a stored finish only needs the channels that were set,
         * and out-of-range numbers fail decoding through COLOR.
         */
        public static final Codec<Colors> CODEC = RecordCodecBuilder.create(i -> i.group(
                COLOR.optionalFieldOf("plates", -1).forGetter(Colors::plates),
                COLOR.optionalFieldOf("joints", -1).forGetter(Colors::joints),
                COLOR.optionalFieldOf("claw", -1).forGetter(Colors::claw),
                COLOR.optionalFieldOf("spine", -1).forGetter(Colors::spine),
                COLOR.optionalFieldOf("mount", -1).forGetter(Colors::mount)).apply(i, Colors::new));
        /**
         * The same range is enforced on construction, so with and direct callers can't build a
         * record the codec would refuse; for example 0x1000000 or -2 throws.
         */
        public Colors {
            for (int color : new int[] { plates, joints, claw, spine, mount }) {
                if (color < -1 || color > 0xFFFFFF) {
                    throw new IllegalArgumentException("Expected -1 or RGB color");
                }
            }
        }
        public int get(Channel channel) {
            return switch (channel) {
                case PLATES -> plates;
                case JOINTS -> joints;
                case CLAW -> claw;
                case SPINE -> spine;
                case MOUNT -> mount;
            };
        }
        /**
         * Returns a new record with only the given channel replaced, leaving this one unchanged.
         */
        public Colors with(Channel channel, int rgb) {
            return new Colors(channel == Channel.PLATES ? rgb : plates,
                    channel == Channel.JOINTS ? rgb : joints,
                    channel == Channel.CLAW ? rgb : claw,
                    channel == Channel.SPINE ? rgb : spine,
                    channel == Channel.MOUNT ? rgb : mount);
        }
    }

    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "fenvilia");
    /**
     * persistent saves the finish with the item stack and networkSynchronized sends it to clients,
     * both through the record codec.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Colors>>
            COMPONENT = COMPONENTS.registerComponentType("octant_finish",
            b -> b.persistent(Colors.CODEC).networkSynchronized(ByteBufCodecs.fromCodec(Colors.CODEC)));

    /** Synced copy of the finish on the entity's installed spine item. */
    private static final DeferredRegister<AttachmentType<?>> DATA =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");
    /**
     * Entities that never received a view read DEFAULT, and changes made on the server are sent to
     * clients through the record codec.
     */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<Colors>> VIEW =
            DATA.register("octant/finish", () -> AttachmentType.<Colors>builder(() -> Colors.DEFAULT)
                    .sync(ByteBufCodecs.fromCodec(Colors.CODEC)).build());

    private OctantFinish() { }

    public static void register(IEventBus bus) {
        COMPONENTS.register(bus);
        DATA.register(bus);
        // A player who starts tracking an entity needs that entity's view rebuilt from its
        // installed spine item, and its own too (the view is not saved, so a player who logs in
        // or respawns has none); so does a player who changes dimension.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.StartTracking event) -> {
            restore(event.getEntity());
            // The tracked entity is rebuilt only when it is living, since restore reads a
            // LivingEntity's installed items.
            if (event.getTarget() instanceof LivingEntity living) {
                restore(living);
            }
        });
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerChangedDimensionEvent event) -> restore(event.getEntity()));
    }

    private static void restore(LivingEntity entity) {
        // Only the server rebuilds the view, from the item stored under "spine"; clients receive
        // it through the attachment sync.
        if (!entity.level().isClientSide()) {
            sync(entity, CyberneticItems.stored(entity, "spine"));
        }
    }

    public static Colors read(ItemStack stack) {
        // A stack without the component, including an empty one, reads as all channels unset.
        return stack.getOrDefault(COMPONENT, Colors.DEFAULT);
    }

    public static void sync(LivingEntity entity, ItemStack installed) {
        // Installing an item without a finish therefore resets the view to DEFAULT.
        entity.setData(VIEW, read(installed));
    }

    public static void clear(LivingEntity entity) {
        entity.setData(VIEW, Colors.DEFAULT);
    }
}
