// Part of the stand-in host: what the integrated server sends the single-player client each tick, and the client's handling of it.
package launcher.game;

import com.mojang.datafixers.util.Pair;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEquipmentPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ChunkTrackingView;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.threetag.palladium.power.EntityPowerHandler;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.registry.PalladiumRegistryKeys;
import top.theillusivec4.curios.api.CuriosApi;

/**
 * The server's side of what the single-player client knows, sent at the end of each tick as the
 * game's chunk map and entity trackers send it: the chunks in the player's view that the server
 * has loaded, once, with their block entities' data, then the blocks the level reports changed;
 * the entities the player tracks, added to the client's level under their server id and removed
 * when it stops tracking them; and, when they change, each one's position and rotation, synced
 * data, equipment, worn curios (Curios'), synced attachments (NeoForge's) and powers (Palladium's: each ability's state
 * and data components), and the player's own inventory, effects, health and food. Each packet is
 * written with the codecs of the game's packets and of the mod's registrations, and the client
 * reads it between ticks into its own copies (the {@code read} methods here, which see only the
 * bytes and the client).
 */
final class ClientSync {
    /** The view distance, in chunks, when the player's chunk tracking view gives none (the client level's). */
    private static final int VIEW_DISTANCE = 8;
    private static final StreamCodec<net.minecraft.network.FriendlyByteBuf, MobEffectInstance> EFFECT = ByteBufCodecs.fromCodec(MobEffectInstance.CODEC);
    private static final StreamCodec<net.minecraft.network.FriendlyByteBuf, net.minecraft.world.level.block.state.BlockState> STATE = ByteBufCodecs.fromCodec(net.minecraft.world.level.block.state.BlockState.CODEC);
    /** For each entity the client knows, by the server's object: the bytes it was last sent of each part. */
    private static final Map<Entity, Map<String, byte[]>> SENT = new IdentityHashMap<>();
    /** The chunks sent, packed. */
    private static final Set<Long> CHUNKS = new HashSet<>();
    /** The parts whose sending failed, reported once each. */
    private static final Set<String> REPORTED = new HashSet<>();
    private static ServerLevel level;
    private static RegistryAccess access;

    private ClientSync() {
    }

    /** Sends the player's client what changed this tick. */
    static void tick(ServerPlayer player) {
        access = player.registryAccess();
        if (player.level() != level) {
            // A new level: the client forgets the entities and chunks of the old one.
            List<Entity> known = new ArrayList<>(SENT.keySet());
            known.removeIf(entity -> entity instanceof Player);
            if (!known.isEmpty()) removeEntities(known.stream().mapToInt(Entity::getId).toArray());
            SENT.clear();
            CHUNKS.clear();
            level = player.level();
        }
        Set<Entity> tracked = new HashSet<>(level.trackedBy(player));
        tracked.add(player);
        for (Entity gone : new ArrayList<>(SENT.keySet())) {
            if (tracked.contains(gone) && !gone.isRemoved()) continue;
            SENT.remove(gone);
            if (!(gone instanceof Player)) removeEntities(gone.getId());
        }
        for (Entity entity : tracked) if (!entity.isRemoved()) entity(player, entity);
        part(SENT.computeIfAbsent(player, key -> new HashMap<>()), "time", buffer -> {
            buffer.writeVarLong(level.getGameTime());
            buffer.writeVarLong(level.getDayTime());
        }, ClientSync::readTime);
        chunks(player);
        for (BlockPos pos : level.takeChangedBlocks()) {
            if (!CHUNKS.contains(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4))) continue;
            send("block " + pos.toShortString(), buffer -> {
                buffer.writeBlockPos(pos);
                STATE.encode(buffer, level.getBlockState(pos));
            }, ClientSync::readBlock);
            BlockEntity blockEntity = level.getBlockEntity(pos);
            ClientboundBlockEntityDataPacket update = blockEntity == null ? null : blockEntity.getUpdatePacket();
            if (update != null) send("block entity", ClientboundBlockEntityDataPacket.STREAM_CODEC, update, ClientSync::readBlockEntity);
        }
    }

    /**
     * A game packet the mod sends the player itself (entities only its client sees), carried as
     * the host's own are; the client handles those of entities, and no others.
     */
    static void carry(ServerPlayer player, Packet<?> packet) {
        access = player.registryAccess();
        switch (packet) {
            case ClientboundAddEntityPacket add -> send("add entity", ClientboundAddEntityPacket.STREAM_CODEC, add, ClientSync::readAddEntity);
            case ClientboundRemoveEntitiesPacket remove -> send("remove entities", ClientboundRemoveEntitiesPacket.STREAM_CODEC, remove, ClientSync::readRemoveEntities);
            case ClientboundSetEntityDataPacket data -> send("entity data", ClientboundSetEntityDataPacket.STREAM_CODEC, data, ClientSync::readEntityData);
            default -> {
            }
        }
    }

    /** One entity the player tracks (or the player itself): added when new, then each part that changed. */
    private static void entity(ServerPlayer player, Entity entity) {
        Map<String, byte[]> sent = SENT.get(entity);
        boolean fresh = sent == null;
        if (fresh) {
            SENT.put(entity, sent = new HashMap<>());
            if (entity != player) send("add entity", ClientboundAddEntityPacket.STREAM_CODEC,
                    (ClientboundAddEntityPacket) entity.getAddEntityPacket(null), ClientSync::readAddEntity);
        }
        int id = entity.getId();
        part(sent, "move", buffer -> {
            buffer.writeVarInt(id);
            buffer.writeDouble(entity.getX());
            buffer.writeDouble(entity.getY());
            buffer.writeDouble(entity.getZ());
            buffer.writeFloat(entity.getYRot());
            buffer.writeFloat(entity.getXRot());
            buffer.writeFloat(entity.getYHeadRot());
            buffer.writeBoolean(entity.onGround());
        }, ClientSync::readMove);
        SynchedEntityData data = entity.getEntityData();
        List<SynchedEntityData.DataValue<?>> values = fresh ? data.getNonDefaultValues() : null;
        List<SynchedEntityData.DataValue<?>> dirty = data.packDirty();
        if (!fresh) values = dirty;
        if (values != null) send("entity data", ClientboundSetEntityDataPacket.STREAM_CODEC, new ClientboundSetEntityDataPacket(id, values),
                ClientSync::readEntityData);
        if (entity == player) part(sent, "player", buffer -> writePlayer(player, buffer), ClientSync::readPlayer);
        if (entity instanceof LivingEntity living) {
            List<Pair<EquipmentSlot, ItemStack>> slots = Arrays.stream(EquipmentSlot.values()).map(slot -> Pair.of(slot, living.getItemBySlot(slot))).toList();
            part(sent, "equipment", buffer -> ClientboundSetEquipmentPacket.STREAM_CODEC.encode(buffer, new ClientboundSetEquipmentPacket(id, slots)),
                    buffer -> readEquipment(ClientboundSetEquipmentPacket.STREAM_CODEC.decode(buffer)));
            part(sent, "powers", buffer -> writePowers(living, buffer), ClientSync::readPowers);
            part(sent, "curios", buffer -> writeCurios(living, buffer), ClientSync::readCurios);
        }
        Set<String> attachments = new HashSet<>();
        for (AttachmentType<?> type : entity.attachmentTypes()) {
            Identifier typeId = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (typeId == null || !type.sendsTo(entity, player)) continue;
            attachments.add("attachment " + typeId);
            part(sent, "attachment " + typeId, buffer -> writeAttachment(entity, type, typeId, buffer), ClientSync::readAttachment);
        }
        for (String name : new ArrayList<>(sent.keySet())) {
            if (!name.startsWith("attachment ") || attachments.contains(name)) continue;
            sent.remove(name);
            Identifier typeId = Identifier.parse(name.substring("attachment ".length()));
            send(name, buffer -> {
                buffer.writeVarInt(id);
                buffer.writeIdentifier(typeId);
                buffer.writeBoolean(false);
            }, ClientSync::readAttachment);
        }
    }

    /** The chunks in the player's view that the server has loaded and the client has not been sent, each with its block entities. */
    private static void chunks(ServerPlayer player) {
        int view = player.getChunkTrackingView() instanceof ChunkTrackingView.Positioned positioned ? positioned.viewDistance() : VIEW_DISTANCE;
        int centerX = player.getBlockX() >> 4, centerZ = player.getBlockZ() >> 4;
        for (int x = centerX - view; x <= centerX + view; x++) {
            for (int z = centerZ - view; z <= centerZ + view; z++) {
                // Each chunk is sent once per level and kept after it leaves the view, unlike the
                // game's chunk map, which tells the client to forget it.
                if (!level.getChunkSource().hasChunk(x, z) || !CHUNKS.add(ChunkPos.pack(x, z))) continue;
                var chunk = level.getChunk(x, z);
                send("chunk", ClientboundLevelChunkWithLightPacket.STREAM_CODEC, new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null),
                        ClientSync::readChunk);
                for (BlockEntity blockEntity : List.copyOf(chunk.getBlockEntities().values())) {
                    send("block entity", ClientboundBlockEntityDataPacket.STREAM_CODEC, ClientboundBlockEntityDataPacket.create(blockEntity), ClientSync::readBlockEntity);
                }
            }
        }
    }

    /** The local player's own state: the selected slot, the inventory, the effects, health and food. */
    private static void writePlayer(ServerPlayer player, RegistryFriendlyByteBuf buffer) {
        Inventory inventory = player.getInventory();
        buffer.writeVarInt(inventory.getSelectedSlot());
        buffer.writeVarInt(inventory.getContainerSize());
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, inventory.getItem(slot));
        buffer.writeCollection(player.getActiveEffects(), EFFECT::encode);
        buffer.writeFloat(player.getHealth());
        buffer.writeVarInt(player.getFoodData().getFoodLevel());
        buffer.writeFloat(player.getFoodData().getSaturationLevel());
    }

    /** Palladium's power sync: each power the entity holds, and each of its abilities' state and data components. */
    private static void writePowers(LivingEntity entity, RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(entity.getId());
        List<PowerInstance> powers = List.copyOf(PowerUtil.getPowerHandler(entity).getPowers());
        buffer.writeVarInt(powers.size());
        for (PowerInstance power : powers) {
            buffer.writeIdentifier(power.getPowerId());
            buffer.writeVarInt(power.getAbilities().size());
            for (var entry : power.getAbilities().entrySet()) {
                AbilityInstance<?> ability = entry.getValue();
                buffer.writeUtf(entry.getKey());
                buffer.writeBoolean(ability.isUnlocked());
                buffer.writeBoolean(ability.isEnabled());
                buffer.writeVarInt(ability.getEnabledTicks());
                buffer.writeVarInt(ability.getAnimationTimerValue());
                List<DataComponentType<?>> types = ability.getComponentTypes().stream()
                        .filter(type -> componentId(type) != null && componentCodec(type) != null && ability.get(type) != null).toList();
                buffer.writeVarInt(types.size());
                for (DataComponentType<?> type : types) {
                    buffer.writeIdentifier(componentId(type));
                    componentCodec(type).encode(buffer, ability.get(type));
                }
            }
        }
    }

    /** Curios' sync: each slot type of the entity's curio inventory, with the stack in each of its slots. */
    private static void writeCurios(LivingEntity entity, RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(entity.getId());
        var curios = CuriosApi.getCuriosInventory(entity).orElseThrow().getCurios();
        buffer.writeVarInt(curios.size());
        curios.forEach((type, handler) -> {
            buffer.writeUtf(type);
            buffer.writeVarInt(handler.getStacks().getSlots());
            for (int slot = 0; slot < handler.getStacks().getSlots(); slot++) ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, handler.getStacks().getStackInSlot(slot));
        });
    }

    @SuppressWarnings("unchecked")
    private static <T> void writeAttachment(Entity entity, AttachmentType<T> type, Identifier typeId, RegistryFriendlyByteBuf buffer) {
        buffer.writeVarInt(entity.getId());
        buffer.writeIdentifier(typeId);
        buffer.writeBoolean(true);
        ((StreamCodec<? super RegistryFriendlyByteBuf, T>) type.syncCodec()).encode(buffer, entity.getData(type));
    }

    private static Identifier componentId(DataComponentType<?> type) {
        return Registry.forKey(Registries.DATA_COMPONENT_TYPE).getKey(type);
    }

    /** How an ability's data component travels: its network codec, else its save codec. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static StreamCodec<? super RegistryFriendlyByteBuf, Object> componentCodec(DataComponentType<?> type) {
        if (type.streamCodec() != null) return (StreamCodec) type.streamCodec();
        return type.codec() == null ? null : (StreamCodec) ByteBufCodecs.fromCodec(type.codec());
    }

    private static void removeEntities(int... ids) {
        send("remove entities", ClientboundRemoveEntitiesPacket.STREAM_CODEC, new ClientboundRemoveEntitiesPacket(ids), ClientSync::readRemoveEntities);
    }

    /** Sends the part when its bytes differ from those the client was last sent under that name. */
    private static void part(Map<String, byte[]> sent, String name, Consumer<RegistryFriendlyByteBuf> write, Consumer<RegistryFriendlyByteBuf> read) {
        byte[] bytes = bytes(name, write);
        if (bytes == null || Arrays.equals(sent.get(name), bytes)) return;
        sent.put(name, bytes);
        Payloads.toClient(name, bytes, read);
    }

    private static <T> void send(String name, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, T packet, Consumer<T> handle) {
        send(name, buffer -> codec.encode(buffer, packet), buffer -> handle.accept(codec.decode(buffer)));
    }

    private static void send(String name, Consumer<RegistryFriendlyByteBuf> write, Consumer<RegistryFriendlyByteBuf> read) {
        byte[] bytes = bytes(name, write);
        if (bytes != null) Payloads.toClient(name, bytes, read);
    }

    /** The bytes {@code write} puts in a buffer; null (reported once) when writing fails. */
    private static byte[] bytes(String name, Consumer<RegistryFriendlyByteBuf> write) {
        ByteBuf bytes = Unpooled.buffer();
        try {
            write.accept(new RegistryFriendlyByteBuf(bytes, access));
        } catch (RuntimeException e) {
            if (REPORTED.add(name + ": " + e)) {
                System.err.println("Packet " + name + " failed while writing it for the client:");
                e.printStackTrace();
            }
            return null;
        }
        return ByteBufUtil.getBytes(bytes);
    }

    // The client's part: each packet read into the client's level and its copies of the server's entities.

    private static ClientLevel clientLevel() {
        return Minecraft.getInstance().level;
    }

    /** A new entity: made from its type in the client level and placed as the packet says, under the server's id (none of a type the registry lacks). */
    private static void readAddEntity(ClientboundAddEntityPacket packet) {
        Entity entity = packet.getType() == null ? null : packet.getType().create(clientLevel(), EntitySpawnReason.LOAD);
        if (entity == null) return;
        entity.recreateFromPacket(packet);
        entity.setYHeadRot(packet.getYHeadRot());
        clientLevel().removeEntity(packet.getId(), Entity.RemovalReason.DISCARDED);
        clientLevel().addEntity(entity);
    }

    private static void readRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        for (int id : packet.getEntityIds()) clientLevel().removeEntity(id, Entity.RemovalReason.DISCARDED);
    }

    private static void readMove(RegistryFriendlyByteBuf buffer) {
        Entity entity = clientLevel().getEntity(buffer.readVarInt());
        if (entity == null) return;
        Vec3 position = new Vec3(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
        float yRot = buffer.readFloat(), xRot = buffer.readFloat(), headRot = buffer.readFloat();
        entity.setOldPosAndRot();
        entity.moveOrInterpolateTo(position, yRot, xRot);
        entity.setYHeadRot(headRot);
        entity.setOnGround(buffer.readBoolean());
    }

    /** The level's game time and time of day, as the server's time packet sets them. */
    private static void readTime(RegistryFriendlyByteBuf buffer) {
        clientLevel().setTimeFromServer(buffer.readVarLong());
        clientLevel().setDayTime(buffer.readVarLong());
    }

    private static void readEntityData(ClientboundSetEntityDataPacket packet) {
        Entity entity = clientLevel().getEntity(packet.id());
        if (entity != null) entity.getEntityData().assignValues(packet.packedItems());
    }

    private static void readEquipment(ClientboundSetEquipmentPacket packet) {
        if (!(clientLevel().getEntity(packet.getEntity()) instanceof LivingEntity entity)) return;
        for (Pair<EquipmentSlot, ItemStack> slot : packet.getSlots()) entity.setItemSlot(slot.getFirst(), slot.getSecond());
    }

    private static void readPlayer(RegistryFriendlyByteBuf buffer) {
        Player player = Minecraft.getInstance().player;
        Inventory inventory = player.getInventory();
        inventory.setSelectedSlot(buffer.readVarInt());
        int size = buffer.readVarInt();
        for (int slot = 0; slot < size; slot++) inventory.setItem(slot, ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer));
        List<MobEffectInstance> effects = buffer.readList(EFFECT::decode);
        for (MobEffectInstance effect : player.getActiveEffects()) {
            if (effects.stream().noneMatch(sent -> sent.getEffect().equals(effect.getEffect()))) player.removeEffectNoUpdate(effect.getEffect());
        }
        for (MobEffectInstance effect : effects) player.forceAddEffect(effect, null);
        player.setHealth(buffer.readFloat());
        player.getFoodData().setFoodLevel(buffer.readVarInt());
        player.getFoodData().setSaturation(buffer.readFloat());
    }

    /** The entity's powers as the server holds them: new ones are given, others taken away, and each ability takes the server's state. */
    private static void readPowers(RegistryFriendlyByteBuf buffer) {
        if (!(clientLevel().getEntity(buffer.readVarInt()) instanceof LivingEntity entity)) return;
        EntityPowerHandler handler = PowerUtil.getPowerHandler(entity);
        Set<Identifier> held = new HashSet<>();
        for (int powers = buffer.readVarInt(); powers > 0; powers--) {
            Identifier id = buffer.readIdentifier();
            held.add(id);
            PowerInstance power = handler.getPowerInstance(id);
            if (power == null) {
                var holder = Registry.forKey(PalladiumRegistryKeys.POWER).get(id).orElseThrow();
                handler.addPowerInstance(power = new PowerInstance(entity, id, holder, holder.value().getAbilities()));
            }
            for (int abilities = buffer.readVarInt(); abilities > 0; abilities--) {
                AbilityInstance<?> ability = power.getAbilities().get(buffer.readUtf());
                ability.setSyncedState(buffer.readBoolean(), buffer.readBoolean(), buffer.readVarInt(), buffer.readVarInt());
                for (int components = buffer.readVarInt(); components > 0; components--) {
                    setComponent(ability, Registry.forKey(Registries.DATA_COMPONENT_TYPE).getValue(buffer.readIdentifier()), buffer);
                }
            }
        }
        for (PowerInstance power : List.copyOf(handler.getPowers())) if (!held.contains(power.getPowerId())) handler.removePowerInstance(power.getPowerId());
    }

    @SuppressWarnings("unchecked")
    private static void setComponent(AbilityInstance<?> ability, DataComponentType<?> type, RegistryFriendlyByteBuf buffer) {
        ability.set((DataComponentType<Object>) type, componentCodec(type).decode(buffer));
    }

    /** The entity's worn curios as the server holds them, put in the client's copy's slots of the same types. */
    private static void readCurios(RegistryFriendlyByteBuf buffer) {
        Entity entity = clientLevel().getEntity(buffer.readVarInt());
        var curios = entity instanceof LivingEntity living ? CuriosApi.getCuriosInventory(living).orElseThrow() : null;
        for (int types = buffer.readVarInt(); types > 0; types--) {
            String type = buffer.readUtf();
            var handler = curios == null ? null : curios.getStacksHandler(type).orElse(null);
            int slots = buffer.readVarInt();
            for (int slot = 0; slot < slots; slot++) {
                ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
                if (handler != null && slot < handler.getStacks().getSlots()) handler.getStacks().setStackInSlot(slot, stack);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void readAttachment(RegistryFriendlyByteBuf buffer) {
        Entity entity = clientLevel().getEntity(buffer.readVarInt());
        AttachmentType<Object> type = (AttachmentType<Object>) NeoForgeRegistries.ATTACHMENT_TYPES.getValue(buffer.readIdentifier());
        if (entity == null || type == null) return;
        if (buffer.readBoolean()) entity.setData(type, type.syncCodec().decode(buffer));
        else entity.removeData(type);
    }

    /** A chunk: its blocks replace the client's, around the local player's chunk as the client's view centre. */
    private static void readChunk(ClientboundLevelChunkWithLightPacket packet) {
        Player player = Minecraft.getInstance().player;
        clientLevel().getChunkSource().updateViewCenter(player.getBlockX() >> 4, player.getBlockZ() >> 4);
        ClientboundLevelChunkPacketData data = packet.getChunkData();
        // Only the blocks are read here; the packet's light data is left unused, unlike the game's
        // client, which also applies it.
        clientLevel().getChunkSource().replaceWithPacketData(packet.getX(), packet.getZ(), data.getReadBuffer(), data.getHeightmaps(),
                data.getBlockEntitiesTagsConsumer(packet.getX(), packet.getZ()));
    }

    private static void readBlock(RegistryFriendlyByteBuf buffer) {
        clientLevel().setBlock(buffer.readBlockPos(), STATE.decode(buffer), Block.UPDATE_CLIENTS);
    }

    /** A block entity's data: made from its type where the client has none of that type, then loaded from the data. */
    private static void readBlockEntity(ClientboundBlockEntityDataPacket packet) {
        ClientLevel level = clientLevel();
        BlockEntity blockEntity = level.getBlockEntity(packet.getPos());
        if (blockEntity == null || blockEntity.getType() != packet.getType()) {
            if (packet.getType() == null || !packet.getType().isValid(level.getBlockState(packet.getPos()))) return;
            blockEntity = packet.getType().create(packet.getPos(), level.getBlockState(packet.getPos()));
            blockEntity.setLevel(level);
            level.setBlockEntity(blockEntity);
        }
        blockEntity.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), packet.getTag()));
    }
}
