/*
 * Moves the first-person weapon model so that its rear and front sight points line up with the
 * camera's view axis as aiming progresses, and hides the player model's own parts during that
 * pass. A client tick listener records the local player, the held weapon id and the weapon's
 * aiming ability, and progress() reads these to give a 0..1 aim amount. During the first-person
 * pass, skin() hides the model parts and saves the arm transforms. apply() then pushes a blend
 * transform onto the pose stack and keeps a copy for particlePoint. restoreSkin() puts the saved
 * state back, and clear() also drops the baked model cache.
 */
package net.fenvilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.zigythebird.playeranim.accessors.IAnimatedAvatar;
import com.zigythebird.playeranim.accessors.IAvatarAnimationState;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.fenvilia.registry.RegistryEntries;
import net.fenvilia.weapon.GlockPose;
import net.fenvilia.weapon.WeaponService;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityReference;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** First-person gun placement derived from the geometry and aiming timer. */
public final class GunAimView {
    /**
     * rear and front are sight points in model pixel units, scaled by geometryScale/16 in point();
     * distance is how far ahead of the camera, along the view direction, the rear sight sits at
     * full aim.
     */
    private record Sight(String prefix, float geometryScale, Vector3f rear, Vector3f front,
                         float distance) {}

    /**
     * Takes doubles so the table entries can be written as plain literals, then narrows each one
     * to float.
     */
    private static Sight sight(String prefix, double scale, double rx, double ry, double rz,
                               double fx, double fy, double fz, double distance) {
        return new Sight(prefix, (float) scale, new Vector3f((float) rx, (float) ry, (float) rz),
                new Vector3f((float) fx, (float) fy, (float) fz), (float) distance);
    }

    /**
     * Keys are weapon ids with the "fenvilia:" namespace stripped, and prefix names the bone chain
     * inside that weapon's baked layer.
     */
    private static final Map<String, Sight> SIGHTS = Map.of(
            "glock_18", sight("glock", 0.65, 0, 6.43, 6.3, 0, 6.495, -7.5, 0.43),
            "tec_9", sight("tec9", 0.5, 0, 7.95, 11.8, 0, 7.975, -11.7, 0.46),
            "fn_f2000", sight("f2000", 0.72, 0, 6.2, 2.5, 0, 6.51, -9.6, 0.48),
            "m26_mass", sight("m26", 0.72, 0, 5.28, 1.58, 0, 5.57, -7.34, 0.46),
            "milkor_mgl", sight("mgl", 0.6, 0, 5.6, 6.7, 0, 5.6, -6, 0.55),
            "m4_carbine", sight("m4", 0.53, 0, 19.314, 0.28, 0, 19.88237, -23.02421, 0.46),
            "ssg_08", sight("ssg", 0.6, 0, 12.25, 4.276, 0, 12.25, -4.276, 0.5));

    private GunAimView() {}

    /**
     * player, aim and selected are rewritten on every client tick and only read by the render-side
     * methods.
     */
    private static LocalPlayer player;
    private static AbilityInstance<?> aim;
    private static String selected = "";
    /**
     * Baked weapon roots keyed by stripped weapon id; the whole cache is dropped when the entity
     * model set object changes identity.
     */
    private static final Map<String, ModelPart> MODELS = new HashMap<>();
    private static Object modelSet;
    /**
     * Last aim transform, in the same camera-relative space as camera below; it is only valid
     * while transformed is true.
     */
    private static Matrix4f particles = new Matrix4f();
    private static Vec3 camera = Vec3.ZERO;
    private static boolean transformed;
    /**
     * Sine of the angle still left between the transformed sight line and the view direction: 0
     * when fully aligned.
     */
    public static float alignmentError;

    public static void clear() {
        MODELS.clear();
        transformed = false;
        restoreSkin();
    }

    public static void register() {
        // tick runs once after each client tick, so the cached weapon lags a hand swap by at most
        // one tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post event) -> tick());
    }

    private static void tick() {
        Minecraft mc = Minecraft.getInstance();
        player = mc.player;
        // Clearing selected and aim first means any early return below leaves progress() at 0.
        selected = "";
        aim = null;
        if (player == null) {
            MODELS.clear();
            transformed = false;
            return;
        }
        RegistryEntries.Weapon weapon = WeaponService.weapon(player.getMainHandItem()).orElse(null);
        if (weapon == null) {
            return;
        }
        // For example "fenvilia:glock_18" becomes "glock_18", the key used by SIGHTS and by the
        // model layer path.
        selected = weapon.id().replace("fenvilia:", "");
        // Weapons without a sight entry leave aim null, so they never get the aim transform.
        if (!SIGHTS.containsKey(selected)) {
            return;
        }
        aim = AbilityReference.parse(weapon.aimingAbility()).getInstance(player);
    }

    /**
     * Returns 0 unless the cached player is still the current player and camera entity in
     * first-person view with an aim ability. The Glock takes its value from GlockPose, and every
     * other weapon uses the ability's eased animation timer at the current partial tick.
     */
    public static float progress() {
        Minecraft mc = Minecraft.getInstance();
        return player != null && mc.player == player && mc.getCameraEntity() == player
                && mc.options.getCameraType().isFirstPerson() && aim != null
                ? selected.equals("glock_18")
                ? GlockPose.aimProgress(player, Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false))
                : aim.getAnimationTimerProgressEased(mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)) : 0;
    }

    public static boolean scope() {
        return selected.equals("ssg_08") && progress() > .7F;
    }

    public static float scopeOpacity() {
        // Opacity ramps from 0 at progress 0.7 to 1 at 0.95; for example, progress 0.8 gives
        // (0.1)/0.25 = 0.4.
        return selected.equals("ssg_08")
                ? Math.clamp((progress() - .7F) / .25F, 0F, 1F) : 0F;
    }

    /** Hide the ordinary crosshair once aiming is underway. */
    public static boolean hidesCrosshair() {
        return progress() > .15F;
    }

    /**
     * Walks the same bone chain the weapon renders through, starting from outer's current pose:
     * right_arm, then the prefixed counter_x, counter_z, yaw, pitch and weapon bones. Each bone
     * must exist in the baked layer. The sight point is scaled from pixels, so the Glock rear (0,
     * 6.43, 6.3) × 0.65/16 becomes about (0, 0.261, 0.256) before the x and y flip and the
     * transform.
     */
    private static Vector3f point(ModelPart root, Sight s, PoseStack outer, boolean front) {
        PoseStack path = new PoseStack();
        path.mulPose(outer.last().pose());
        ModelPart part = root.getChild("right_arm");
        part.translateAndRotate(path);
        for (String name : new String[]{"counter_x", "counter_z", "yaw", "pitch", "weapon"}) {
            part = part.getChild(s.prefix() + "_" + name);
            part.translateAndRotate(path);
        }
        Vector3f p = new Vector3f(front ? s.front() : s.rear());
        p.mul(s.geometryScale() / 16F);
        p.x = -p.x;
        p.y = -p.y;
        return p.mulPosition(path.last().pose());
    }

    public static void apply(Object renderer, LivingEntityRenderState state, PoseStack pose) {
        // Reset before any early return so particlePoint falls back to untouched world points on
        // frames where no transform was applied.
        transformed = false;
        if (!(state instanceof IAvatarAnimationState a)) {
            return;
        }
        if (!a.playerAnimLib$isFirstPersonPass()) {
            return;
        }
        if (!(renderer instanceof AvatarRenderer<?> avatar)) {
            return;
        }
        float t = progress();
        Sight s = SIGHTS.get(selected);
        if (t <= 0 || s == null) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        // Compared by identity, so a new model set (for example after a resource reload) forces
        // every weapon layer to be baked again.
        if (mc.getEntityModels() != modelSet) {
            modelSet = mc.getEntityModels();
            MODELS.clear();
        }
        ModelPart root = MODELS.computeIfAbsent(selected, id -> mc.getEntityModels()
                .bakeLayer(new ModelLayerLocation(
                        Identifier.parse("fenvilia:weapons/" + id), "main")));
        PlayerModel model = avatar.getModel();
        // The player model is set up first, so the arm pose copied onto the weapon root reflects
        // this frame's animation.
        model.setupAnim((AvatarRenderState) state);
        AnimatedModelLayer.applyArmPose(root, model.rightArm, HumanoidArm.RIGHT,
                ((IAnimatedAvatar) player).playerAnimLib$getAnimManager());
        Vector3f rear = point(root, s, pose, false);
        Vector3f front = point(root, s, pose, true);
        // Unit direction of the weapon's sight line in the pose space that outer maps into.
        Vector3f forward = new Vector3f(front).sub(rear).normalize();
        Camera view = mc.gameRenderer.getMainCamera();
        // Camera forward: -Z rotated by the camera orientation.
        Vector3f direction = new Vector3f(0, 0, -1).rotate(view.rotation());
        Quaternionf rotate = new Quaternionf().rotationTo(forward, direction);
        // Slerp from identity by t scales the correction: at t=0.5 the sight line turns half of
        // the angle to the view axis.
        rotate = new Quaternionf().slerp(rotate, t);
        Vector3f target = new Vector3f(0, 0, -s.distance()).rotate(view.rotation());
        // At t=1 the rear sight sits exactly distance ahead of the camera, for example 0.43 for
        // the Glock; smaller t leaves it between its natural spot and there.
        Vector3f at = new Vector3f(rear).lerp(target, t);
        // Read right to left, this moves the rear sight to the origin, rotates about it, then
        // places it at 'at', so the rear sight maps exactly to 'at'.
        Matrix4f delta = new Matrix4f().translate(at).rotate(rotate)
                .translate(-rear.x, -rear.y, -rear.z);
        // With pose matrix P, P⁻¹·delta·P multiplied onto P gives delta·P, so delta acts in the
        // outer space after all existing pose transforms, as the sight points were measured there.
        Matrix4f local = new Matrix4f(pose.last().pose()).invert()
                .mul(delta).mul(pose.last().pose());
        pose.mulPose(local);
        particles.set(delta);
        camera = view.position();
        transformed = true;
        alignmentError = new Vector3f(front).mulPosition(delta)
                .sub(new Vector3f(rear).mulPosition(delta)).normalize()
                .cross(direction).length();
    }

    /**
     * Snapshot of a part's position, rotation and scale; apply writes all nine values back but
     * leaves visibility alone.
     */
    private record Arm(float x, float y, float z, float rx, float ry, float rz,
                       float sx, float sy, float sz) {
        Arm(ModelPart p) {
            this(p.x, p.y, p.z, p.xRot, p.yRot, p.zRot, p.xScale, p.yScale, p.zScale);
        }

        void apply(ModelPart p) {
            p.x = x;
            p.y = y;
            p.z = z;
            p.xRot = rx;
            p.yRot = ry;
            p.zRot = rz;
            p.xScale = sx;
            p.yScale = sy;
            p.zScale = sz;
        }
    }

    /**
     * Identity maps, so parts are matched by object and not by equals.
     */
    private static final Map<ModelPart, Arm> SKIN = new IdentityHashMap<>();
    private static final Map<ModelPart, Boolean> HIDDEN = new IdentityHashMap<>();

    /** Restore the player model after the first-person weapon pass. */
    public static void restoreSkin() {
        SKIN.forEach((part, arm) -> arm.apply(part));
        SKIN.clear();
        HIDDEN.forEach((part, visible) -> part.visible = visible);
        HIDDEN.clear();
    }

    /** Copy the arm transform saved for source onto target. */
    public static void nativeArm(ModelPart source, ModelPart target) {
        // Does nothing when skin() saved no transform for source in this pass.
        Arm full = SKIN.get(source);
        if (full != null) {
            full.apply(target);
        }
    }

    /** Whether the part was visible before it was hidden for this pass. */
    public static boolean handVisible(ModelPart part) {
        return HIDDEN.getOrDefault(part, false);
    }

    /** Hide the player model parts while aiming and save the arm transforms. */
    public static void skin(PlayerModel model) {
        // Nothing is hidden or saved when not aiming, which leaves restoreSkin with nothing to
        // undo.
        float t = progress();
        if (t <= 0) {
            return;
        }
        for (ModelPart part : new ModelPart[]{model.head, model.body, model.rightLeg,
                model.leftLeg, model.rightArm, model.leftArm}) {
            HIDDEN.put(part, part.visible);
            part.visible = false;
        }
        // The arms are saved after being hidden; this is harmless because Arm keeps no visibility.
        for (ModelPart part : new ModelPart[]{model.rightArm, model.leftArm}) {
            SKIN.put(part, new Arm(part));
        }
    }

    /** Move a world point by the current aim transform, relative to the camera. */
    public static Vec3 particlePoint(Vec3 world) {
        // Falls back to the untouched world point unless apply() transformed this frame and aiming
        // is still active.
        if (!transformed || progress() <= 0) {
            return world;
        }
        // Subtracting the camera first puts the point in the same camera-relative space delta was
        // built in, and keeps the float values small.
        Vector3f p = new Vector3f((float) (world.x - camera.x),
                (float) (world.y - camera.y), (float) (world.z - camera.z))
                .mulPosition(particles);
        return camera.add(p.x, p.y, p.z);
    }
}
