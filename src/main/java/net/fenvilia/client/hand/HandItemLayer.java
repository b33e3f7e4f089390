/*
 * A Palladium pack render layer, read from JSON, that draws a body layer and then the items held
 * by the ordinary and extra hands at configurable bones of a separately baked model. On each frame
 * State.extractRenderState resolves each hand's item inside that hand's view, along with the extra
 * hands' angles and use blend. submit copies the humanoid body and arm poses into the baked model
 * and draws third-person items at each grip. firstPerson pulls the states from the player's
 * Palladium layers, and drawFirst draws the extra-hand meshes and their items in camera space.
 * Grip index 0 is right, index 1 is left, and the extra hands follow in slot order.
 */
package net.fenvilia.client.hand;

import com.google.common.reflect.TypeToken;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.renderstate.RegisterRenderStateModifiersEvent;
import net.fenvilia.power.hand.ExtraHands;
import net.fenvilia.power.hand.HandContext;
import net.fenvilia.power.hand.HandPose;
import net.fenvilia.power.hand.HandUseSystem;
import net.fenvilia.weapon.WeaponService;
import net.threetag.palladium.client.ClientEntityDataTypes;
import net.threetag.palladium.client.event.RegisterRenderLayerTypesEvent;
import net.threetag.palladium.client.renderer.entity.layer.pack.ClientEntityRenderLayers;
import net.threetag.palladium.client.renderer.entity.layer.pack.DefaultPackRenderLayer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerProperties;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerSerializer;
import net.threetag.palladium.client.util.PerspectiveAwareConditions;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.entity.data.PalladiumEntityData;
import net.threetag.palladium.logic.context.DataContext;

/** Native layer with body and extra hands as independent, remappable bones. */
public final class HandItemLayer extends PackRenderLayer<HandItemLayer.State> {
    /**
     * modifiers sets this on every entity render state: true only for players with at least one
     * extra hand.
     */
    public static final ContextKey<Boolean> OWNS_ITEMS =
            new ContextKey<>(Identifier.parse("fenvilia:hand_items"));
    /**
     * parent names a child of the baked root and bone a child of that parent; x/y/z are in pixels
     * and are divided by 16 in item().
     */
    public record Grip(String parent, String bone, float x, float y, float z) {
        static final Codec<Grip> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.optionalFieldOf("parent", "body").forGetter(Grip::parent),
                Codec.STRING.fieldOf("bone").forGetter(Grip::bone),
                Codec.FLOAT.fieldOf("x").forGetter(Grip::x), Codec.FLOAT.fieldOf("y").forGetter(Grip::y),
                Codec.FLOAT.fieldOf("z").forGetter(Grip::z)).apply(i, Grip::new));
    }

    /**
     * Camera-space offset and scale for drawFirst; restPitch is in degrees and fades out as the
     * hand's use blend rises.
     */
    public record FirstPerson(float x, float y, float z, float scale, float restPitch) {
        /**
         * Matches the codec's per-field defaults, so a missing object and an empty object decode
         * the same way.
         */
        static final FirstPerson DEFAULT = new FirstPerson(0, -0.3f, -0.75f, 0.85f, -35);
        static final Codec<FirstPerson> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.FLOAT.optionalFieldOf("x", 0f).forGetter(FirstPerson::x),
                Codec.FLOAT.optionalFieldOf("y", -0.3f).forGetter(FirstPerson::y),
                Codec.FLOAT.optionalFieldOf("z", -0.75f).forGetter(FirstPerson::z),
                Codec.floatRange(0.1f, 4f).optionalFieldOf("scale", 0.85f).forGetter(FirstPerson::scale),
                Codec.FLOAT.optionalFieldOf("rest_pitch", -35f).forGetter(FirstPerson::restPitch)).apply(i, FirstPerson::new));
    }

    /**
     * body and grips are required; first_person falls back to DEFAULT.
     */
    private static final MapCodec<HandItemLayer> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            DefaultPackRenderLayer.CODEC.codec().fieldOf("body").forGetter(l -> l.body),
            Grip.CODEC.listOf().fieldOf("grips").forGetter(l -> l.grips),
            FirstPerson.CODEC.optionalFieldOf("first_person", FirstPerson.DEFAULT).forGetter(l -> l.firstPerson),
            propertiesCodec()).apply(i, HandItemLayer::new));
    /**
     * Assigned by register; getSerializer returns it, so it stays null until register has run.
     */
    private static PackRenderLayerSerializer<HandItemLayer> serializer;
    private final DefaultPackRenderLayer body; private final List<Grip> grips; private final FirstPerson firstPerson;
    /**
     * Each baked model is cached per model layer location, and every state of this layer instance
     * shares the cache.
     */
    private final Map<ModelLayerLocation, ModelPart> models = new HashMap<>();

    private HandItemLayer(DefaultPackRenderLayer body, List<Grip> grips, FirstPerson first, PackRenderLayerProperties p) {
        // List.copyOf stores an unmodifiable copy and throws on null elements.
        super(p); this.body = body; this.grips = List.copyOf(grips); this.firstPerson = first;
    }

    public static void register(RegisterRenderLayerTypesEvent event) {
        serializer = event.register(Identifier.parse("fenvilia:hand_items"), new Serializer());
    }

    /**
     * Runs for every entity renderer and sets OWNS_ITEMS on each render state it builds.
     */
    public static void modifiers(RegisterRenderStateModifiersEvent event) {
        event.registerEntityModifier(new TypeToken<EntityRenderer<Entity, EntityRenderState>>() {},
                (entity, state) -> state.setRenderData(OWNS_ITEMS,
                        entity instanceof Player p && ExtraHands.count(p) > 0));
    }

    /**
     * Per-entity render data. Indices 0–3 of the four-slot arrays are the right hand, the left
     * hand, and then extra slots 0 and 1.
     */
    public final class State extends PackRenderLayer.State {
        public final DefaultPackRenderLayer.LayerState bodyState;
        private final ItemStackRenderState[] third = new ItemStackRenderState[4];
        private final ItemStackRenderState[] first = new ItemStackRenderState[4];
        /**
         * Hand views are cached and rebuilt only when the stored player differs: viewsNormal is
         * indexed by source - 2, views by extra slot.
         */
        private final HandContext[] viewsNormal = new HandContext[2];
        private final HandContext[] views = new HandContext[2];
        private final float[][] angles = new float[4][3]; private final boolean[] left = new boolean[4];
        /**
         * useBlend runs from 0 to 1 for each extra slot and fades out the rest pitch in drawFirst.
         */
        private int count; private final float[] useBlend = new float[2];
        private HumanoidArm main = HumanoidArm.RIGHT;

        State(DataContext context) {
            super(HandItemLayer.this, context); this.bodyState = body.createState(context);
            for (int i = 0; i < third.length; i++) { third[i] = new ItemStackRenderState(); first[i] = new ItemStackRenderState(); }
        }

        /**
         * All three overrides forward to bodyState after the superclass, so the wrapped body layer
         * follows the same lifecycle.
         */
        @Override public void tick(LivingEntity entity) { super.tick(entity); bodyState.tick(entity); }
        @Override public void updateContext(DataContext context) { super.updateContext(context); bodyState.updateContext(context); }
        @Override public void markForRemoval() { super.markForRemoval(); bodyState.markForRemoval(); }

        @Override
        public void extractRenderState(PackRenderLayer<?> layer, DataContext context) {
            super.extractRenderState(layer, context);
            bodyState.extractRenderState(HandItemLayer.this.body, context);
            // count is cleared first so that every early return leaves nothing to draw.
            count = 0;
            if (!(context.getEntity() instanceof Player p)) return;
            var definition = ExtraHands.visualDefinition(p);
            if (definition == null) return;
            // Capped by the configured grips: with 5 grips and 2 extra hands count is 4; with 3
            // grips the second extra hand is not drawn.
            count = Math.min(grips.size(), definition.hands.size() + 2);
            main = p.getMainArm(); var inv = ExtraHands.state(p); var resolver = Minecraft.getInstance().getItemModelResolver();
            // Every item is resolved inside its own hand view.
            for (int i = 0; i < count; i++) {
                if (i < 2) {
                    left[i] = i == 1;
                    // Parsed as (main == LEFT) == left[i]; for a right-handed player index 0
                    // (right) is primary, so it gets source 2 and the main-hand item.
                    boolean primary = main == HumanoidArm.LEFT == left[i];
                    int source = primary ? 2 : 3;
                    // A hand reserved by HandUseSystem renders empty.
                    ItemStack used = HandUseSystem.reserved(p, source)
                            ? ItemStack.EMPTY : (primary ? p.getMainHandItem() : p.getOffhandItem());
                    if (viewsNormal[source - 2] == null || viewsNormal[source - 2].player != p)
                        viewsNormal[source - 2] = HandContext.renderView(p, source);
                    // try-with-resources exits the view even if resolving throws.
                    try (var ignored = viewsNormal[source - 2].enter()) {
                        resolver.updateForLiving(third[i], used, left[i] ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                                : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, p);
                    }
                    // Ordinary hands get no first-person item, angles or blend.
                    continue;
                }
                int slot = i - 2;
                left[i] = definition.hands.get(slot).left();
                if (views[slot] == null || views[slot].player != p)
                    views[slot] = HandContext.renderView(p, slot);
                try (var ignored = views[slot].enter()) {
                    // The held item is read inside the view, like the resolution that follows.
                    ItemStack held = HandUseSystem.reserved(p, slot)
                            ? ItemStack.EMPTY : inv.getItem(slot);
                    resolver.updateForLiving(third[i], held, left[i] ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                            : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, p);
                    // In first person, two-handed items and weapons keep the third-person
                    // transform; everything else uses the first-person one.
                    if (p == Minecraft.getInstance().player) {
                        // first[] is only filled for the local player's own state.
                        boolean two = HandUseSystem.twoHanded(held)
                                || WeaponService.weapon(held).isPresent();
                        resolver.updateForLiving(first[i], held, two ? (left[i] ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND
                                : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND) : (left[i]
                                ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND), p);
                    }
                }
                // The partial tick interpolates the angles and the use blend between game ticks.
                float pt = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
                angles[i][0] = HandPose.angle(p, slot, 'x', pt);
                angles[i][1] = HandPose.angle(p, slot, 'y', pt);
                angles[i][2] = HandPose.angle(p, slot, 'z', pt);
                // Ramps over 5 ticks: started at 100, now 102, pt 0.5 gives 2.5/5 = 0.5. After a
                // stop at 100, at now 101 and pt 0 it gives 1 - 0.2 = 0.8. With no current or
                // previous action it is 0.
                useBlend[slot] = inv.action[slot] != 0 ? Math.clamp(((p.level().getGameTime() - inv.started[slot]) + pt) / 5f, 0, 1)
                        : inv.previousAction[slot] != 0 ? 1 - Math.clamp(((p.level().getGameTime() - inv.stopped[slot]) + pt) / 5f, 0, 1) : 0;
            }
        }
    }

    @Override public State createState(DataContext context) { return new State(context); }

    /**
     * Returns null when the body has no model layer, and each caller then skips drawing.
     */
    private ModelPart root(State state) {
        if (state.bodyState.modelLayer == null) return null;
        return models.computeIfAbsent(state.bodyState.modelLayer,
                l -> Minecraft.getInstance().getEntityModels().bakeLayer(l));
    }

    /**
     * Copies position, rotation and scale, so the baked parts take on the animated humanoid pose.
     */
    private static void copy(ModelPart target, ModelPart source) {
        target.x = source.x; target.y = source.y; target.z = source.z;
        target.xRot = source.xRot; target.yRot = source.yRot; target.zRot = source.zRot;
        target.xScale = source.xScale; target.yScale = source.yScale; target.zScale = source.zScale;
    }

    /**
     * resetPose comes first so angles do not accumulate across frames; they are in degrees, so 90
     * becomes π/2 radians added to the rest pose.
     */
    private ModelPart bone(ModelPart root, int index, State state) {
        var part = root.getChild(grips.get(index).parent()).getChild(grips.get(index).bone());
        part.resetPose();
        part.xRot += (float) Math.toRadians(state.angles[index][0]);
        part.yRot += (float) Math.toRadians(state.angles[index][1]);
        part.zRot += (float) Math.toRadians(state.angles[index][2]);
        return part;
    }

    private void item(PoseStack pose, SubmitNodeCollector collector, ModelPart arm, State state, int index, int light, boolean firstPerson) {
        // Returns before pushPose when the item is empty, so the pose stack stays balanced.
        var item = firstPerson ? state.first[index] : state.third[index]; if (item.isEmpty()) return;
        pose.pushPose(); arm.translateAndRotate(pose);
        // Same orientation as the vanilla held-item layer.
        pose.mulPose(Axis.XP.rotationDegrees(-90)); pose.mulPose(Axis.YP.rotationDegrees(180));
        // Grip offsets are in pixels: x = 4 moves 0.25 block along the rotated axis.
        var grip = grips.get(index); pose.translate(grip.x() / 16f, grip.y() / 16f, grip.z() / 16f);
        item.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, 0); pose.popPose();
    }

    @Override
    public void submit(PoseStack pose, SubmitNodeCollector collector, EntityModel<LivingEntityRenderState> model,
                       LivingEntityRenderState renderState, State state, int light, float partial, float bodyYaw, float scale) {
        // Skips only when neither the model nor the render state is humanoid.
        if (!(model instanceof HumanoidModel<?>) && !(renderState instanceof HumanoidRenderState)) return;
        // The body is drawn before the root check, so it shows even without a baked model.
        body.submit(pose, collector, model, renderState, state.bodyState, light, partial, bodyYaw, scale);
        var root = root(state); if (root == null) return;
        // Poses are copied only from a humanoid model; otherwise the baked rest pose stays.
        if (model instanceof HumanoidModel<?> humanoid) {
            copy(root.getChild("body"), humanoid.body);
            copy(root.getChild("right_arm"), humanoid.rightArm);
            copy(root.getChild("left_arm"), humanoid.leftArm);
        }
        for (int i = 0; i < state.count; i++) {
            // The parent transform goes on the stack; bone() then poses the grip bone, and item()
            // applies its own transform inside it.
            pose.pushPose(); root.getChild(grips.get(i).parent()).translateAndRotate(pose);
            item(pose, collector, bone(root, i, state), state, i, light, false); pose.popPose();
        }
    }

    // Nothing is drawn in the arm pass; first-person hands go through firstPerson().
    @Override public void submitArm(PoseStack pose, SubmitNodeCollector collector, HumanoidArm arm, ModelPart part, AvatarRenderer<?> renderer, State state, int light) {}

    /** Draws the extra hands of the local player in first person. */
    public static void firstPerson(PoseStack pose, SubmitNodeCollector collector, Player player, int light) {
        // Draws when extension is nonzero even with zero hands, so hands that are still extending
        // or retracting stay visible.
        if (Minecraft.getInstance().options.getCameraType().isFirstPerson()
                && (ExtraHands.count(player) != 0
                || ExtraHands.extension(player, 1.0f) != 0f)
                && !player.isInvisible())
            firstPersonFromBody(pose, collector, player, light);
    }

    private static void firstPersonFromBody(PoseStack pose, SubmitNodeCollector collector, Player player, int light) {
        // Only Palladium's client layer container exposes the layer states iterated here.
        var layers = PalladiumEntityData.get(player, ClientEntityDataTypes.RENDER_LAYERS);
        if (layers instanceof ClientEntityRenderLayers clientLayers) {
            clientLayers.getLayerStates().forEach((layer, state) -> {
                // Each matching live state is extracted again from its own context, so its arrays
                // are filled before drawing.
                if (layer instanceof HandItemLayer l && state instanceof State s && !state.isMarkedForRemoval()) {
                    state.extractRenderState(layer, state.getContext());
                    if (layer.shouldRender(state,
                            PerspectiveAwareConditions.Perspective.FIRST_PERSON))
                        l.drawFirst(pose, collector, s, light);
                }
            });
        }
    }

    private void drawFirst(PoseStack pose, SubmitNodeCollector collector, State state, int light) {
        // No texture means no render type for the arm mesh, so nothing is drawn.
        var root = root(state); if (root == null || state.bodyState.texture == null) return;
        pose.pushPose();
        pose.translate(firstPerson.x(), firstPerson.y(), firstPerson.z());
        // y is negated to flip model space into camera space.
        pose.scale(firstPerson.scale(), -firstPerson.scale(), firstPerson.scale());
        // Starts at index 2 because only the extra hands are drawn in first person.
        for (int i = 2; i < state.count; i++) {
            pose.pushPose();
            var parent = root.getChild(grips.get(i).parent());
            // The parent is reset so that pose values set by earlier bone() calls do not carry
            // into camera space.
            parent.resetPose();
            parent.translateAndRotate(pose);
            var arm = bone(root, i, state);
            // Extension is always read from the local player, whichever player's state is being
            // drawn.
            float extension = ExtraHands.extension(
                    Minecraft.getInstance().player, Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
            // At extension 0 the arm swings 150° and yScale is 0.001, which collapses it; at
            // extension 1 neither change applies.
            arm.xRot += (float) Math.toRadians(150f * (1f - extension));
            // The floor of 0.001 keeps the scale above zero.
            arm.yScale = Math.max(0.001f, extension);
            // With restPitch -35 the arm tilts -35° at blend 0 and does not tilt at blend 1.
            arm.xRot += (float) Math.toRadians(firstPerson.restPitch() * (1 - state.useBlend[i - 2]));
            collector.submitModelPart(arm, pose, RenderTypes.entityTranslucent(state.bodyState.texture),
                    light, OverlayTexture.NO_OVERLAY, null);
            // The item is placed relative to the posed extra arm, using its first-person state.
            item(pose, collector, arm, state, i, light, true);
            pose.popPose();
        }
        pose.popPose();
    }

    @Override public PackRenderLayerSerializer<?> getSerializer() { return serializer; }

    /**
     * Supplies the layer codec and the documentation text for the layer type registered as
     * fenvilia:hand_items.
     */
    private static final class Serializer extends PackRenderLayerSerializer<HandItemLayer> {
        @Override public MapCodec<HandItemLayer> codec() { return HandItemLayer.CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<PackRenderLayer<?>, HandItemLayer> b, HolderLookup.Provider p) {
            b.setDescription("Native Palladium body plus native item rendering at independent JSON hand bones. Uses synchronized stacks and captured render states.");
            b.add("body", TYPE_ANY, "Native body layer with independent hand bones parented to body.");
            b.add("grips", TYPE_ANY, "Ordinary right/left followed by extra hand grips: parent, bone, x/y/z pixels.");
            b.addOptional("first_person", TYPE_ANY, "Camera-space x/y/z, scale and rest_pitch; uses the same native hand meshes.", FirstPerson.DEFAULT);
        }
    }
}
