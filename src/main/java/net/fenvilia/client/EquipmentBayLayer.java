/*
 * Draws the item stored in one side's equipment bay on a player, attached to a socket chain in an
 * animated body model. The codec builds a layer from a "body" default layer and a "side" string.
 * Each per-entity State wraps the body's own state. On every extraction it records the bay
 * progress, the player animation manager, the aim flag and the head angles, and it resolves the
 * item model. Both `submit` (world view) and `submitArm` (arm view) go through `item`, which poses
 * the baked body to the vanilla arm, walks down to the item mount and draws the item there.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.zigythebird.playeranim.accessors.IAnimatedAvatar;
import com.zigythebird.playeranim.animation.AvatarAnimManager;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.fenvilia.cybernetics.EquipmentBay;
import net.threetag.palladium.client.event.RegisterRenderLayerTypesEvent;
import net.threetag.palladium.client.renderer.entity.layer.pack.DefaultPackRenderLayer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayer;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerProperties;
import net.threetag.palladium.client.renderer.entity.layer.pack.PackRenderLayerSerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;

public final class EquipmentBayLayer extends PackRenderLayer<EquipmentBayLayer.State> {
    /**
     * Reads "body" as a full default pack layer, "side" as a free string, plus the shared layer
     * properties. Code compares side only against "left", so any other value behaves as right.
     */
    private static final MapCodec<EquipmentBayLayer> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            DefaultPackRenderLayer.CODEC.codec().fieldOf("body").forGetter(layer -> layer.body),
            Codec.STRING.fieldOf("side").forGetter(layer -> layer.side),
            propertiesCodec()
    ).apply(instance, EquipmentBayLayer::new));

    /**
     * Set by `register`; until that runs, `getSerializer` returns null.
     */
    private static PackRenderLayerSerializer<EquipmentBayLayer> serializer;
    private final DefaultPackRenderLayer body;
    private final String side;
    /**
     * Baked model roots cached per layer location and shared by every State of this layer. `item`
     * re-poses the same parts on each draw.
     */
    private final Map<ModelLayerLocation, ModelPart> anchors = new HashMap<>();

    public EquipmentBayLayer(DefaultPackRenderLayer body, String side, PackRenderLayerProperties properties) {
        super(properties);
        this.body = body;
        this.side = side;
    }

    public static void register(RegisterRenderLayerTypesEvent event) {
        serializer = event.register(
                Identifier.parse("fenvilia:equipment_bay_items"),
                new Serializer()
        );
    }

    /**
     * Not static, so each State reads body and side from the layer that created it.
     */
    public final class State extends PackRenderLayer.State {
        public final DefaultPackRenderLayer.LayerState model;
        public final ItemStackRenderState item = new ItemStackRenderState();
        /**
         * Bay progress at the current partial tick; `item` draws nothing at or below 0.001.
         */
        public float progress;
        /**
         * True only when `prepareItem` had to fall back to the NONE display context for a weapon,
         * which selects the aimed orientation path in `item`.
         */
        public boolean nativeWeapon;
        public boolean aiming;
        /**
         * Pitch and yaw are in radians. Yaw is head yaw relative to body yaw, wrapped to the
         * -180..180 degree range before conversion.
         */
        public float pitch;
        public float yaw;
        /**
         * Stays null for non-player entities, which makes `item` skip drawing.
         */
        private AvatarAnimManager animation;

        public State(DataContext context) {
            super(EquipmentBayLayer.this, context);
            this.model = EquipmentBayLayer.this.body.createState(context);
        }

        @Override
        public void tick(LivingEntity entity) {
            super.tick(entity);
            this.model.tick(entity);
        }

        @Override
        public void updateContext(DataContext context) {
            super.updateContext(context);

            // `model` is assigned only after the super constructor returns, so this guard lets the
            // method run while it is still null.
            if (this.model != null) {
                this.model.updateContext(context);
            }
        }

        @Override
        public void markForRemoval() {
            super.markForRemoval();
            this.model.markForRemoval();
        }

        @Override
        public void extractRenderState(PackRenderLayer<?> layer, DataContext context) {
            super.extractRenderState(layer, context);
            this.model.extractRenderState(EquipmentBayLayer.this.body, context);
            // Cleared on every extraction, so a non-player entity or an empty bay leaves nothing
            // stale to draw.
            this.item.clear();
            this.animation = null;
            this.nativeWeapon = false;

            if (context.getLivingEntity() instanceof Player player) {
                this.progress = EquipmentBay.progress(
                        player,
                        EquipmentBayLayer.this.side,
                        Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false)
                );
                this.animation = ((IAnimatedAvatar) player).playerAnimLib$getAnimManager();
                // Index 2 when the main hand maps to this layer's side, otherwise 3. The same
                // index picks the `gunAiming` flag and the hand render view below.
                int source = EquipmentBay.side(player, InteractionHand.MAIN_HAND).equals(EquipmentBayLayer.this.side) ? 2 : 3;
                this.aiming = net.fenvilia.power.hand.ExtraHands.state(player).gunAiming[source];
                this.pitch = (float) Math.toRadians(player.getXRot());
                this.yaw = (float) Math.toRadians(net.minecraft.util.Mth.wrapDegrees(player.getYHeadRot() - player.yBodyRot));

                // The hand view stays entered only while the item model is resolved, and
                // try-with-resources closes it even if resolution throws.
                try (var view = net.fenvilia.power.hand.HandContext.renderView(player, source).enter()) {
                    this.nativeWeapon = EquipmentBayLayer.prepareItem(
                            this.item,
                            EquipmentBay.item(player, EquipmentBayLayer.this.side),
                            player,
                            EquipmentBayLayer.this.side
                    );
                }
            }
        }
    }

    /**
     * A half turn about the normalized (1,0,1) diagonal: x maps to z, z maps to x, and y flips
     * sign.
     */
    private static final org.joml.Quaternionf NATIVE_BASIS = new org.joml.Quaternionf().rotationAxis(
            (float) Math.PI,
            new org.joml.Vector3f(1F, 0F, 1F).normalize()
    );

    /**
     * A non-weapon resolves in the third-person hand context for its side and returns false. A
     * weapon is first resolved as right hand. If that gives no model, it retries with NONE and
     * returns true when that succeeds. Otherwise, on the left side it is resolved again as left
     * hand. For example, a left weapon whose right-hand model exists ends resolved as left hand
     * and returns false.
     */
    public static boolean prepareItem(ItemStackRenderState item, ItemStack stack, Player player, String side) {
        ItemModelResolver resolver = Minecraft.getInstance().getItemModelResolver();
        boolean gun = net.fenvilia.weapon.WeaponService.weapon(stack).isPresent();
        resolver.updateForLiving(
                item,
                stack,
                !gun && side.equals("left") ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                player
        );

        if (gun && item.isEmpty()) {
            resolver.updateForLiving(item, stack, ItemDisplayContext.NONE, player);
            return !item.isEmpty();
        }

        if (gun && side.equals("left")) {
            resolver.updateForLiving(item, stack, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, player);
        }

        return false;
    }

    @Override
    public State createState(DataContext context) {
        return new State(context);
    }

    private void item(PoseStack pose, SubmitNodeCollector collector, ModelPart vanillaArm, State s, int light) {
        var item = s.item;
        // Nothing is drawn when the bay is closed, no item model was resolved, the entity was not
        // a player, or the body layer has no model layer.
        if (s.progress <= 0.001F || item.isEmpty() || s.animation == null || s.model.modelLayer == null) {
            return;
        }

        // Baking happens once per layer location; later draws reuse the cached root.
        ModelPart root = this.anchors.computeIfAbsent(
                s.model.modelLayer,
                key -> Minecraft.getInstance().getEntityModels().bakeLayer(key)
        );
        // Copies the vanilla arm's pose and the player animation onto the baked root before its
        // children are read.
        AnimatedModelLayer.applyArmPose(
                root,
                vanillaArm,
                this.side.equals("left") ? HumanoidArm.LEFT : HumanoidArm.RIGHT,
                s.animation
        );
        // Part names come from the side, e.g. "left" gives left_arm, bay_left_elbow,
        // bay_left_carrier and bay_left_item_mount. They are applied parent first to match their
        // nesting.
        ModelPart arm = root.getChild(this.side + "_arm");
        ModelPart elbow = arm.getChild("bay_" + this.side + "_elbow");
        ModelPart carrier = elbow.getChild("bay_" + this.side + "_carrier");
        ModelPart mount = carrier.getChild("bay_" + this.side + "_item_mount");
        pose.pushPose();
        arm.translateAndRotate(pose);
        elbow.translateAndRotate(pose);
        carrier.translateAndRotate(pose);
        mount.translateAndRotate(pose);

        if (s.nativeWeapon) {
            // Undo the socket chain's rotation, then point the weapon along the view while aiming or along the arm otherwise.
            var rendered = new org.joml.Quaternionf()
                    .rotateZYX(arm.zRot, arm.yRot, arm.xRot)
                    .rotateZYX(elbow.zRot, elbow.yRot, elbow.xRot)
                    .rotateZYX(carrier.zRot, carrier.yRot, carrier.xRot)
                    .rotateZYX(mount.zRot, mount.yRot, mount.xRot)
                    .conjugate();
            // While aiming, the weapon takes head yaw and pitch with no roll. Otherwise it follows
            // the arm's own rotation plus a quarter turn about X.
            var desired = s.aiming
                    ? new org.joml.Quaternionf().rotationZYX(0F, s.yaw, s.pitch)
                    : new org.joml.Quaternionf().rotationZYX(arm.zRot, arm.yRot, arm.xRot).rotateX((float) Math.PI / 2F);
            // `rendered` is the inverse of the chain rotation, so the net orientation becomes
            // `desired` at the mount's position. The offset and basis change are then applied in
            // that frame.
            pose.mulPose(rendered.mul(desired));
            pose.translate(5F / 16F, -0.75F, 0F);
            pose.mulPose(NATIVE_BASIS);
        } else {
            // Items resolved in a hand context get a half turn about Y instead.
            pose.mulPose(Axis.YP.rotationDegrees(180F));
        }

        item.submit(pose, collector, light, OverlayTexture.NO_OVERLAY, 0);
        // Balances the `pushPose` above so the caller's pose stack is unchanged.
        pose.popPose();
    }

    @Override
    public void submit(
            PoseStack pose,
            SubmitNodeCollector collector,
            EntityModel<LivingEntityRenderState> model,
            LivingEntityRenderState entity,
            State s,
            int light,
            float partial,
            float yaw,
            float pitch
    ) {
        // Only humanoid models expose leftArm and rightArm; other models get no item.
        if (!(model instanceof HumanoidModel<?> human)) {
            return;
        }

        this.item(pose, collector, this.side.equals("left") ? human.leftArm : human.rightArm, s, light);
    }

    @Override
    public void submitArm(
            PoseStack pose,
            SubmitNodeCollector collector,
            HumanoidArm arm,
            ModelPart part,
            AvatarRenderer<?> renderer,
            State s,
            int light
    ) {
        // The left arm matches side "left", and the right arm matches every other side value.
        if ((arm == HumanoidArm.LEFT) == this.side.equals("left")) {
            this.item(pose, collector, part, s, light);
        }
    }

    @Override
    public PackRenderLayerSerializer<?> getSerializer() {
        return serializer;
    }

    private static final class Serializer extends PackRenderLayerSerializer<EquipmentBayLayer> {
        @Override
        public MapCodec<EquipmentBayLayer> codec() {
            return EquipmentBayLayer.CODEC;
        }

        @Override
        public void addDocumentation(
                CodecDocumentationBuilder<PackRenderLayer<?>, EquipmentBayLayer> builder,
                HolderLookup.Provider provider
        ) {
            builder.setDescription("Ordinary native item state following the animated elbow, carrier and palm socket in both perspectives.");
            builder.add("body", TYPE_ANY, "Native socket skeleton; geometry is rendered by the existing animated model layers.");
            builder.add("side", TYPE_STRING, "left or right");
        }
    }
}
