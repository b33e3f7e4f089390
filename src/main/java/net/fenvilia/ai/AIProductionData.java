/*
 * Defines the saved state of production jobs: three attachment types, plus the codecs that write a
 * job, its recipe steps, the item slots it has reserved and the messages left for requesters. A
 * block entity's STAMP is a random UUID made on first read. A Ref pairs that stamp with a
 * position, so a reference stops matching once a different block entity stands there. JOBS and
 * NOTICES default to immutable empty lists, so a change must set a new list rather than add to the
 * current one.
 */
package net.fenvilia.ai;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.transfer.item.ItemResource;

/** Persistent attachments and codecs for production jobs. */
public final class AIProductionData {
    /**
     * Attachment types are registered under the fenvilia namespace, and the holders below resolve
     * only after register has handed this to the event bus.
     */
    private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(
            NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");

    /** Stable world stamp for addressable item handlers. */
    public static final DeferredHolder<AttachmentType<?>, AttachmentType<UUID>> STAMP = TYPES.register(
            "ai/machine_stamp", () -> AttachmentType.builder(UUID::randomUUID)
                    .serialize(UUIDUtil.CODEC.fieldOf("id"))
                    .build());

    /**
     * Grid and remainders use the optional item codec so empty stacks keep their places in the
     * list, while result uses the plain codec, which rejects an empty stack.
     */
    public static final Codec<AIRecipes.Step> STEP = RecordCodecBuilder.create(i -> i.group(
            Recipe.KEY_CODEC.fieldOf("recipe").forGetter(AIRecipes.Step::recipe),
            Codec.INT.fieldOf("width").forGetter(AIRecipes.Step::width),
            Codec.INT.fieldOf("height").forGetter(AIRecipes.Step::height),
            ItemStack.OPTIONAL_CODEC.listOf().fieldOf("grid").forGetter(AIRecipes.Step::grid),
            ItemStack.CODEC.fieldOf("result").forGetter(AIRecipes.Step::result),
            ItemStack.OPTIONAL_CODEC.listOf().fieldOf("remainders").forGetter(AIRecipes.Step::remainders),
            Codec.STRING.fieldOf("machine").forGetter(AIRecipes.Step::machine),
            Codec.STRING.fieldOf("serum").forGetter(AIRecipes.Step::serum),
            Codec.INT.fieldOf("ticks").forGetter(AIRecipes.Step::ticks)
    ).apply(i, AIRecipes.Step::new));

    /**
     * Points at one item store; AIProductionStores builds kinds "block", "handler" and "player",
     * and a block or handler Ref resolves only while stamp still equals the block entity's STAMP.
     */
    public record Ref(Identifier dimension, BlockPos pos, UUID stamp, UUID player, String kind) {
        /**
         * Put in the player field of the block and handler Refs built by AIProductionStores.of,
         * where no player applies.
         */
        public static final UUID BLOCK = new UUID(0L, 0L);
        public static final Codec<Ref> CODEC = RecordCodecBuilder.create(i -> i.group(
                Identifier.CODEC.fieldOf("dimension").forGetter(Ref::dimension),
                BlockPos.CODEC.fieldOf("pos").forGetter(Ref::pos),
                UUIDUtil.CODEC.fieldOf("stamp").forGetter(Ref::stamp),
                UUIDUtil.CODEC.fieldOf("player").forGetter(Ref::player),
                Codec.STRING.fieldOf("kind").forGetter(Ref::kind)
        ).apply(i, Ref::new));
    }

    /**
     * Reserves amount of item in one slot of source; AIProductionStores counts it against what
     * other jobs may use, and take lowers it as items are extracted.
     */
    public record Claim(Ref source, int slot, ItemResource item, int amount) {
        public static final Codec<Claim> CODEC = RecordCodecBuilder.create(i -> i.group(
                Ref.CODEC.fieldOf("source").forGetter(Claim::source),
                Codec.INT.fieldOf("slot").forGetter(Claim::slot),
                ItemResource.CODEC.fieldOf("item").forGetter(Claim::item),
                Codec.INT.fieldOf("amount").forGetter(Claim::amount)
        ).apply(i, Claim::new));
    }

    public record Flight(int step, Ref machine) {
        public static final Codec<Flight> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("step").forGetter(Flight::step),
                Ref.CODEC.fieldOf("machine").forGetter(Flight::machine)
        ).apply(i, Flight::new));
    }

    /**
     * Compared by identity: AIProductionStores keys its per-job maps with IdentityHashMap, so the
     * same Job instance must be passed back to it, not an equal or reloaded copy.
     */
    public static final class Job {
        public final UUID id;
        public final UUID terminal;
        public final UUID requester;
        public final UUID owner;
        public final UUID identity;
        public final long order;
        public final List<AIRecipes.Step> steps;
        public final ItemStack target;
        public final int produced;
        public final boolean aptitude;
        /**
         * Fields from cursor on may be reassigned after construction; claims is replaced whole by
         * AIProductionStores.take, since the stored list is unmodifiable.
         */
        public int cursor;
        public List<Claim> claims;
        public List<Flight> flights;
        public List<ItemStack> fuels;
        /**
         * Not part of CODEC, so it is empty again after the job is loaded.
         */
        public String reason = "";

        public Job(UUID id, UUID terminal, UUID requester, UUID owner, UUID identity, long order,
                   List<AIRecipes.Step> steps, ItemStack target, int produced, boolean aptitude, int cursor,
                   List<Claim> claims, List<Flight> flights, List<ItemStack> fuels) {
            this.id = id;
            this.terminal = terminal;
            this.requester = requester;
            this.owner = owner;
            this.identity = identity;
            this.order = order;
            // List.copyOf gives an unmodifiable list and throws if any element is null.
            this.steps = List.copyOf(steps);
            this.target = target.copy();
            this.produced = produced;
            this.aptitude = aptitude;
            this.cursor = cursor;
            this.claims = List.copyOf(claims);
            this.flights = List.copyOf(flights);
            // Each fuel stack is copied so later changes to the caller's stacks do not reach the
            // job.
            this.fuels = fuels.stream().map(ItemStack::copy).toList();
        }

        /**
         * Group order must match the constructor's parameters because apply passes them by
         * position; target and fuels use the plain item codec, which rejects empty stacks.
         */
        public static final Codec<Job> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(j -> j.id),
                UUIDUtil.CODEC.fieldOf("terminal").forGetter(j -> j.terminal),
                UUIDUtil.CODEC.fieldOf("requester").forGetter(j -> j.requester),
                UUIDUtil.CODEC.fieldOf("owner").forGetter(j -> j.owner),
                UUIDUtil.CODEC.fieldOf("identity").forGetter(j -> j.identity),
                Codec.LONG.fieldOf("order").forGetter(j -> j.order),
                STEP.listOf().fieldOf("steps").forGetter(j -> j.steps),
                ItemStack.CODEC.fieldOf("target").forGetter(j -> j.target),
                Codec.INT.fieldOf("produced").forGetter(j -> j.produced),
                Codec.BOOL.fieldOf("aptitude").forGetter(j -> j.aptitude),
                Codec.INT.fieldOf("cursor").forGetter(j -> j.cursor),
                Claim.CODEC.listOf().fieldOf("claims").forGetter(j -> j.claims),
                Flight.CODEC.listOf().fieldOf("flights").forGetter(j -> j.flights),
                ItemStack.CODEC.listOf().fieldOf("fuels").forGetter(j -> j.fuels)
        ).apply(i, Job::new));
    }

    public record Notice(UUID requester, UUID terminal, String text) {
        public static final Codec<Notice> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("requester").forGetter(Notice::requester),
                UUIDUtil.CODEC.fieldOf("terminal").forGetter(Notice::terminal),
                Codec.STRING.fieldOf("text").forGetter(Notice::text)
        ).apply(i, Notice::new));
    }

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<List<Job>>> JOBS = TYPES.register(
            "ai/jobs", () -> AttachmentType.builder(() -> List.<Job>of())
                    .serialize(Job.CODEC.listOf().fieldOf("jobs"))
                    .build());

    public static final DeferredHolder<AttachmentType<?>, AttachmentType<List<Notice>>> NOTICES = TYPES.register(
            "ai/job_notices", () -> AttachmentType.builder(() -> List.<Notice>of())
                    .serialize(Notice.CODEC.listOf().fieldOf("notices"))
                    .build());

    /**
     * Must be called with the mod event bus during setup, or none of the attachment types get
     * registered.
     */
    public static void register(IEventBus bus) {
        TYPES.register(bus);
    }

    private AIProductionData() {
    }
}
