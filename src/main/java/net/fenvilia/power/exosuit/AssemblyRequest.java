/*
 * Defines the network payloads for an assembly menu: client-to-server requests that carry a menu
 * id, a revision and one chosen value, plus one server-to-client feedback message. Each payload
 * pairs a Type id with a StreamCodec whose write order must match its read order. A static handle
 * method checks that the player's open container is an AssemblyMenu whose containerId equals the
 * payload's menu, and only then forwards the values to the matching menu method; otherwise the
 * packet is ignored without any reply. The register method binds every payload to its codec and
 * handler under protocol version "1", with Feedback as the only client-bound payload.
 */
package net.fenvilia.power.exosuit;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Carries the assemble request: menu is compared against the open container's id, revision is
 * passed through untouched to AssemblyMenu.start, and name is capped at 32 characters by the
 * codec.
 */
public record AssemblyRequest(int menu, int revision, String name) implements CustomPacketPayload {
    /**
     * The id string is what the channel matches on, so client and server must register the same
     * value for this payload to be recognised.
     */
    public static final Type<AssemblyRequest> TYPE = new Type<>(Identifier.parse("fenvilia:exosuit_assemble"));
    /**
     * Fields are written as menu varint, revision varint, then name; the reader lambda below
     * consumes them in that same order, so reordering one side alone would corrupt every decoded
     * field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AssemblyRequest> CODEC = StreamCodec.of((b, v) -> {
        b.writeVarInt(v.menu);
        b.writeVarInt(v.revision);
        // The limit of 32 is used on both encode and decode; writeUtf refuses a longer string when
        // sending, and readUtf rejects a longer one when receiving, so a 33-character name never
        // reaches handle.
        b.writeUtf(v.name, 32);
    }, b -> new AssemblyRequest(b.readVarInt(), b.readVarInt(), b.readUtf(32)));

    @Override
    public Type<AssemblyRequest> type() {
        return TYPE;
    }

    /**
     * The pattern match both checks the type and binds m. If the player has since closed the menu
     * or opened another, containerId no longer equals v.menu and the request is dropped.
     */
    public static void handle(ServerPlayer p, AssemblyRequest v) {
        if (p.containerMenu instanceof AssemblyMenu m && m.containerId == v.menu) m.start(p, v.revision, v.name);
    }

    /**
     * Same menu and revision header as the other selections, but the chosen value is a namespaced
     * Identifier instead of an int tier.
     */
    public record ModelSelection(int menu, int revision, Identifier model) implements CustomPacketPayload {
        public static final Type<ModelSelection> TYPE =
                new Type<>(Identifier.parse("fenvilia:exosuit_model_select"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ModelSelection> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.menu);
            b.writeVarInt(v.revision);
            // The identifier is sent in its string form and read back with readIdentifier, which
            // fails decoding if the text is not a valid identifier.
            b.writeIdentifier(v.model);
        }, b -> new ModelSelection(b.readVarInt(), b.readVarInt(), b.readIdentifier()));

        @Override
        public Type<ModelSelection> type() {
            return TYPE;
        }

        public static void handle(ServerPlayer p, ModelSelection v) {
            // No check is made on the model here; whatever identifier arrives is handed to
            // selectModel along with the revision.
            if (p.containerMenu instanceof AssemblyMenu m && m.containerId == v.menu) {
                m.selectModel(p, v.revision, v.model);
            }
        }
    }

    /**
     * The tier is an int taken from the wire as is; this record applies no range check before
     * passing it on.
     */
    public record DresserSelection(int menu, int revision, int tier) implements CustomPacketPayload {
        public static final Type<DresserSelection> TYPE =
                new Type<>(Identifier.parse("fenvilia:exosuit_dresser_select"));
        public static final StreamCodec<RegistryFriendlyByteBuf, DresserSelection> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.menu);
            b.writeVarInt(v.revision);
            b.writeVarInt(v.tier);
        }, b -> new DresserSelection(b.readVarInt(), b.readVarInt(), b.readVarInt()));

        @Override
        public Type<DresserSelection> type() {
            return TYPE;
        }

        public static void handle(ServerPlayer p, DresserSelection v) {
            // The forwarding pattern is identical to the other selection records; only the target
            // method on AssemblyMenu differs.
            if (p.containerMenu instanceof AssemblyMenu m && m.containerId == v.menu) {
                m.selectDresser(p, v.revision, v.tier);
            }
        }
    }

    /**
     * Energy selection, with the same three-varint layout as the dresser selection: menu,
     * revision, tier.
     */
    public record EnergySelection(int menu, int revision, int tier) implements CustomPacketPayload {
        public static final Type<EnergySelection> TYPE =
                new Type<>(Identifier.parse("fenvilia:exosuit_energy_select"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EnergySelection> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.menu);
            b.writeVarInt(v.revision);
            b.writeVarInt(v.tier);
        }, b -> new EnergySelection(b.readVarInt(), b.readVarInt(), b.readVarInt()));

        @Override
        public Type<EnergySelection> type() {
            return TYPE;
        }

        /**
         * Any tier value, including negatives, passes through to selectEnergy once the menu id
         * matches.
         */
        public static void handle(ServerPlayer p, EnergySelection v) {
            if (p.containerMenu instanceof AssemblyMenu m && m.containerId == v.menu) {
                m.selectEnergy(p, v.revision, v.tier);
            }
        }
    }

    /**
     * Capacity selection; the wire layout and guard match the other tier selections exactly.
     */
    public record CapacitySelection(int menu, int revision, int tier) implements CustomPacketPayload {
        public static final Type<CapacitySelection> TYPE =
                new Type<>(Identifier.parse("fenvilia:exosuit_capacity_select"));
        public static final StreamCodec<RegistryFriendlyByteBuf, CapacitySelection> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.menu);
            b.writeVarInt(v.revision);
            b.writeVarInt(v.tier);
        }, b -> new CapacitySelection(b.readVarInt(), b.readVarInt(), b.readVarInt()));

        @Override
        public Type<CapacitySelection> type() {
            return TYPE;
        }

        public static void handle(ServerPlayer p, CapacitySelection v) {
            if (p.containerMenu instanceof AssemblyMenu m && m.containerId == v.menu) {
                m.selectCapacity(p, v.revision, v.tier);
            }
        }
    }

    /**
     * Foot selection; encoded as three varints in menu, revision, tier order.
     */
    public record FootSelection(int menu, int revision, int tier) implements CustomPacketPayload {
        public static final Type<FootSelection> TYPE =
                new Type<>(Identifier.parse("fenvilia:exosuit_foot_select"));
        public static final StreamCodec<RegistryFriendlyByteBuf, FootSelection> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.menu);
            b.writeVarInt(v.revision);
            b.writeVarInt(v.tier);
        }, b -> new FootSelection(b.readVarInt(), b.readVarInt(), b.readVarInt()));

        @Override
        public Type<FootSelection> type() {
            return TYPE;
        }

        /**
         * Dropped silently when the open container is not this AssemblyMenu.
         */
        public static void handle(ServerPlayer p, FootSelection v) {
            if (p.containerMenu instanceof AssemblyMenu m && m.containerId == v.menu) {
                m.selectFoot(p, v.revision, v.tier);
            }
        }
    }

    /**
     * Hand selection; same layout as the other tier payloads.
     */
    public record HandSelection(int menu, int revision, int tier) implements CustomPacketPayload {
        public static final Type<HandSelection> TYPE =
                new Type<>(Identifier.parse("fenvilia:exosuit_hand_select"));
        public static final StreamCodec<RegistryFriendlyByteBuf, HandSelection> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.menu);
            b.writeVarInt(v.revision);
            b.writeVarInt(v.tier);
        }, b -> new HandSelection(b.readVarInt(), b.readVarInt(), b.readVarInt()));

        @Override
        public Type<HandSelection> type() {
            return TYPE;
        }

        public static void handle(ServerPlayer p, HandSelection v) {
            if (p.containerMenu instanceof AssemblyMenu m && m.containerId == v.menu) {
                m.selectHand(p, v.revision, v.tier);
            }
        }
    }

    /**
     * Unibeam selection; same three-varint layout and container guard.
     */
    public record UnibeamSelection(int menu, int revision, int tier) implements CustomPacketPayload {
        public static final Type<UnibeamSelection> TYPE =
                new Type<>(Identifier.parse("fenvilia:exosuit_unibeam_select"));
        public static final StreamCodec<RegistryFriendlyByteBuf, UnibeamSelection> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.menu);
            b.writeVarInt(v.revision);
            b.writeVarInt(v.tier);
        }, b -> new UnibeamSelection(b.readVarInt(), b.readVarInt(), b.readVarInt()));

        @Override
        public Type<UnibeamSelection> type() {
            return TYPE;
        }

        public static void handle(ServerPlayer p, UnibeamSelection v) {
            if (p.containerMenu instanceof AssemblyMenu m && m.containerId == v.menu) {
                m.selectUnibeam(p, v.revision, v.tier);
            }
        }
    }

    /**
     * Emp selection; the tier value is forwarded to selectEmp unchecked.
     */
    public record EmpSelection(int menu, int revision, int tier) implements CustomPacketPayload {
        public static final Type<EmpSelection> TYPE =
                new Type<>(Identifier.parse("fenvilia:exosuit_emp_select"));
        public static final StreamCodec<RegistryFriendlyByteBuf, EmpSelection> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.menu);
            b.writeVarInt(v.revision);
            b.writeVarInt(v.tier);
        }, b -> new EmpSelection(b.readVarInt(), b.readVarInt(), b.readVarInt()));

        @Override
        public Type<EmpSelection> type() {
            return TYPE;
        }

        public static void handle(ServerPlayer p, EmpSelection v) {
            if (p.containerMenu instanceof AssemblyMenu m && m.containerId == v.menu) {
                m.selectEmp(p, v.revision, v.tier);
            }
        }
    }

    /**
     * Wrist selection; same layout and guard as the other tier payloads.
     */
    public record WristSelection(int menu, int revision, int tier) implements CustomPacketPayload {
        public static final Type<WristSelection> TYPE =
                new Type<>(Identifier.parse("fenvilia:exosuit_wrist_select"));
        public static final StreamCodec<RegistryFriendlyByteBuf, WristSelection> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.menu);
            b.writeVarInt(v.revision);
            b.writeVarInt(v.tier);
        }, b -> new WristSelection(b.readVarInt(), b.readVarInt(), b.readVarInt()));

        @Override
        public Type<WristSelection> type() {
            return TYPE;
        }

        public static void handle(ServerPlayer p, WristSelection v) {
            if (p.containerMenu instanceof AssemblyMenu m && m.containerId == v.menu) {
                m.selectWrist(p, v.revision, v.tier);
            }
        }
    }

    /**
     * The third field is an action code rather than a tier; this record forwards it to
     * weaponRequest without interpreting it.
     */
    public record WeaponRequest(int menu, int revision, int action) implements CustomPacketPayload {
        public static final Type<WeaponRequest> TYPE =
                new Type<>(Identifier.parse("fenvilia:exosuit_weapon_service"));
        public static final StreamCodec<RegistryFriendlyByteBuf, WeaponRequest> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.menu);
            b.writeVarInt(v.revision);
            b.writeVarInt(v.action);
        }, b -> new WeaponRequest(b.readVarInt(), b.readVarInt(), b.readVarInt()));

        @Override
        public Type<WeaponRequest> type() {
            return TYPE;
        }

        public static void handle(ServerPlayer p, WeaponRequest v) {
            if (p.containerMenu instanceof AssemblyMenu m && m.containerId == v.menu) {
                m.weaponRequest(p, v.revision, v.action);
            }
        }
    }

    /**
     * Server-to-client message with no revision field and no handle method; its client handler is
     * written inline in register. The message is capped at 256 characters on both encode and
     * decode.
     */
    public record Feedback(int menu, String message) implements CustomPacketPayload {
        public static final Type<Feedback> TYPE = new Type<>(Identifier.parse("fenvilia:exosuit_feedback"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Feedback> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.menu);
            b.writeUtf(v.message, 256);
        }, b -> new Feedback(b.readVarInt(), b.readUtf(256)));

        @Override
        public Type<Feedback> type() {
            return TYPE;
        }
    }

    /**
     * Bundles a full service request. extraPlates holds at most seven palette entries and livery
     * is capped at 16 characters; the shorter constructors below fill in an empty list and an
     * empty livery.
     */
    public record ServiceRequest(int menu, int revision, boolean open, String name, int plates, int light,
                                 boolean repair, List<Integer> extraPlates, String livery)
            implements CustomPacketPayload {
        public static final Type<ServiceRequest> TYPE = new Type<>(Identifier.parse("fenvilia:exosuit_service"));
        /**
         * The layout is menu, revision, open, name, plates, light, repair, then a varint count
         * followed by that many fixed four-byte ints, then livery. readColors must sit in the
         * reader at the same position as the count on the writer side.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ServiceRequest> CODEC = StreamCodec.of((b, v) -> {
            b.writeVarInt(v.menu);
            b.writeVarInt(v.revision);
            b.writeBoolean(v.open);
            b.writeUtf(v.name, 32);
            // plates and light use fixed four-byte writeInt instead of varints, and the reader
            // mirrors this with readInt.
            b.writeInt(v.plates);
            b.writeInt(v.light);
            b.writeBoolean(v.repair);
            b.writeVarInt(v.extraPlates.size());
            // Unboxes each entry, so a null element would fail here; the compact constructor
            // already rejects nulls through List.copyOf.
            for (int c : v.extraPlates) b.writeInt(c);
            b.writeUtf(v.livery, 16);
        }, b -> new ServiceRequest(b.readVarInt(), b.readVarInt(), b.readBoolean(), b.readUtf(32), b.readInt(),
                b.readInt(), b.readBoolean(), readColors(b), b.readUtf(16)));

        /**
         * Seven-argument form: it delegates to the eight-argument constructor with an empty list,
         * which then supplies an empty livery.
         */
        public ServiceRequest(int menu, int revision, boolean open, String name, int plates, int light,
                              boolean repair) {
            this(menu, revision, open, name, plates, light, repair, List.of());
        }

        /**
         * Compact canonical constructor, run by every construction path, including decoding.
         * List.copyOf makes an unmodifiable copy and throws on null elements, and the size check
         * runs on that copy. For example, eight entries throw IllegalArgumentException even when
         * built locally before sending.
         */
        public ServiceRequest {
            extraPlates = List.copyOf(extraPlates);
            if (extraPlates.size() > 7) throw new IllegalArgumentException("Too many palette entries");
        }

        /**
         * Eight-argument form: it fills livery with an empty string so that callers without a
         * livery still satisfy the record.
         */
        public ServiceRequest(int menu, int revision, boolean open, String name, int plates, int light,
                              boolean repair, List<Integer> extraPlates) {
            this(menu, revision, open, name, plates, light, repair, extraPlates, "");
        }

        /**
         * Reads the count first and bounds it before allocating or reading anything. A count of 8
         * or a negative count throws DecoderException, which fails the whole packet rather than
         * truncating the list. The returned ArrayList is later copied to an unmodifiable list by
         * the compact constructor.
         */
        private static List<Integer> readColors(RegistryFriendlyByteBuf b) {
            int n = b.readVarInt();
            if (n < 0 || n > 7) throw new DecoderException("Too many palette entries");
            var result = new ArrayList<Integer>();
            for (int k = 0; k < n; k++) result.add(b.readInt());
            return result;
        }

        @Override
        public Type<ServiceRequest> type() {
            return TYPE;
        }

        /**
         * The colour check runs before the menu check and rejects the whole request if any entry
         * is out of range. For example, 0x1000000 (16777216) or -2 causes a silent return, while
         * -1, 0 and 0xFFFFFF pass. plates and light are not range-checked here.
         */
        public static void handle(ServerPlayer p, ServiceRequest v) {
            // Only -1 or 24-bit RGB values are accepted as palette entries
            if (v.extraPlates.stream().anyMatch(c -> c < -1 || c > 0xFFFFFF)) return;
            // On a match, the text and colour fields are packed into an AssemblyBench.Service and
            // passed with revision and open to service.
            if (p.containerMenu instanceof AssemblyMenu m && m.containerId == v.menu)
                m.service(p, v.revision, v.open,
                        new AssemblyBench.Service(v.name, v.plates, v.light, v.repair, v.extraPlates, v.livery));
        }
    }

    /**
     * Adds a listener for RegisterPayloadHandlersEvent that registers all payloads under version
     * "1". Every server-bound handler first checks that the context player is a ServerPlayer
     * before calling the record's handle, so a context without a server player does nothing.
     */
    public static void register(IEventBus bus) {
        bus.addListener(RegisterPayloadHandlersEvent.class, e -> e.registrar("1")
                .playToServer(TYPE, CODEC, (v, c) -> {
                    // The root request's handler calls the outer class's handle, whereas each
                    // nested payload uses its own record's static handle.
                    if (c.player() instanceof ServerPlayer p) handle(p, v);
                }).playToServer(ModelSelection.TYPE, ModelSelection.CODEC, (v, c) -> {
                    if (c.player() instanceof ServerPlayer p) ModelSelection.handle(p, v);
                }).playToServer(CapacitySelection.TYPE, CapacitySelection.CODEC, (v, c) -> {
                    if (c.player() instanceof ServerPlayer p) CapacitySelection.handle(p, v);
                }).playToServer(DresserSelection.TYPE, DresserSelection.CODEC, (v, c) -> {
                    if (c.player() instanceof ServerPlayer p) DresserSelection.handle(p, v);
                }).playToServer(EnergySelection.TYPE, EnergySelection.CODEC, (v, c) -> {
                    if (c.player() instanceof ServerPlayer p) EnergySelection.handle(p, v);
                }).playToServer(ServiceRequest.TYPE, ServiceRequest.CODEC, (v, c) -> {
                    if (c.player() instanceof ServerPlayer p) ServiceRequest.handle(p, v);
                }).playToServer(FootSelection.TYPE, FootSelection.CODEC, (v, c) -> {
                    if (c.player() instanceof ServerPlayer p) FootSelection.handle(p, v);
                })
                .playToServer(HandSelection.TYPE, HandSelection.CODEC, (v, c) -> {
                    if (c.player() instanceof ServerPlayer p) HandSelection.handle(p, v);
                }).playToServer(WeaponRequest.TYPE, WeaponRequest.CODEC, (v, c) -> {
                    if (c.player() instanceof ServerPlayer p) WeaponRequest.handle(p, v);
                })
                .playToServer(WristSelection.TYPE, WristSelection.CODEC, (v, c) -> {
                    if (c.player() instanceof ServerPlayer p) WristSelection.handle(p, v);
                }).playToServer(EmpSelection.TYPE, EmpSelection.CODEC, (v, c) -> {
                    if (c.player() instanceof ServerPlayer p) EmpSelection.handle(p, v);
                })
                .playToServer(UnibeamSelection.TYPE, UnibeamSelection.CODEC, (v, c) -> {
                    if (c.player() instanceof ServerPlayer p) UnibeamSelection.handle(p, v);
                }).playToClient(Feedback.TYPE, Feedback.CODEC, (v, c) -> c.enqueueWork(() -> {
                    if (c.player().containerMenu instanceof AssemblyMenu m && m.containerId == v.menu) m.feedback(v.message);
                })));
    }
}
