/*
 * Runs a set of mechanical arms as a Palladium ability, with one held mode control per arm chain
 * plus a final general control. On the server, `focus` and `input` record which controls are held,
 * the latest enabled one is published as an integer focus attachment, and mouse actions are routed
 * through that control's active mode. Each enabled server tick clears input while blocked,
 * republishes focus, then runs actions, locomotion, contacts, spin and technique damage in that
 * order; client ticks only run locomotion and audio. Per-instance `Runtime` state, created by
 * `createState`, backs all of this, and `lastTick` resets it whenever the ability is disabled.
 */
package net.fenvilia.power.appendage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.AbilityLookup;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.fenvilia.power.SerumEffects;
import net.fenvilia.power.StasisControl;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilityReference;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.ability.ModeSwitchAbility;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class MechanicalArmsAbility extends Ability {
    private final List<AbilityReference> controls;
    private final Identifier deployed, focus;
    /**
     * The codec allows 2 to 8 controls and rejects out-of-range numbers; omitted optional fields
     * take the defaults shown here, and the constructor then checks that the control count matches
     * the rig.
     */
    public static final MapCodec<MechanicalArmsAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            AbilityReference.CODEC.listOf(2, 8).fieldOf("controls").forGetter(a -> a.controls),
            Identifier.CODEC.fieldOf("deployed_attachment").forGetter(a -> a.deployed),
            Identifier.CODEC.fieldOf("focus_attachment").forGetter(a -> a.focus),
            AbilityReference.CODEC.fieldOf("deployment").forGetter(a -> a.deployment),
            AppendageRig.CODEC.fieldOf("rig").forGetter(a -> a.rig),
            Codec.doubleRange(0.1, 16).optionalFieldOf("support_range", 4.0).forGetter(a -> a.supportRange),
            Codec.doubleRange(0.01, 2).optionalFieldOf("speed", 0.8).forGetter(a -> a.speed),
            Codec.doubleRange(1, 8).optionalFieldOf("max_extension", 4.5).forGetter(a -> a.maxExtension),
            Codec.doubleRange(1, 5).optionalFieldOf("sprint_multiplier", 2.5).forGetter(a -> a.sprintMultiplier),
            Codec.unboundedMap(Codec.STRING, MechanicalArmAudio.Cue.CODEC).optionalFieldOf("sounds", Map.of()).forGetter(a -> a.sounds),
            MechanicalArmSpin.Settings.CODEC.optionalFieldOf("spin", MechanicalArmSpin.Settings.DEFAULT).forGetter(a -> a.spin),
            MechanicalArmActions.Settings.CODEC.optionalFieldOf("actions", MechanicalArmActions.Settings.DEFAULT).forGetter(a -> a.actions),
            MechanicalArmTechniques.Settings.CODEC.optionalFieldOf("techniques", MechanicalArmTechniques.Settings.DEFAULT).forGetter(a -> a.techniques),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()
    ).apply(instance, MechanicalArmsAbility::new));

    public final MechanicalArmTechniques.Settings techniques;
    public final MechanicalArmActions.Settings actions;
    public final MechanicalArmSpin.Settings spin;
    public final Map<String, MechanicalArmAudio.Cue> sounds;
    public final AbilityReference deployment;
    public final AppendageRig rig;
    public final double supportRange, speed, maxExtension, sprintMultiplier;

    public MechanicalArmsAbility(List<AbilityReference> controls, Identifier deployed, Identifier focus, AbilityReference deployment,
                                 AppendageRig rig, double supportRange, double speed, double maxExtension, double sprintMultiplier,
                                 Map<String, MechanicalArmAudio.Cue> sounds, MechanicalArmSpin.Settings spin,
                                 MechanicalArmActions.Settings actions, MechanicalArmTechniques.Settings techniques,
                                 AbilityProperties properties, AbilityStateManager stateManager, List<EnergyBarUsage> energy) {
        super(properties, stateManager, energy);
        // List.copyOf stores an unmodifiable copy and throws on null entries.
        this.controls = List.copyOf(controls);
        this.deployed = deployed;
        this.focus = focus;
        this.deployment = deployment;
        this.rig = rig;
        this.supportRange = supportRange;
        this.speed = speed;
        this.maxExtension = maxExtension;
        this.sprintMultiplier = sprintMultiplier;
        this.sounds = Map.copyOf(sounds);
        this.actions = actions;
        this.spin = spin;
        this.techniques = techniques;
        // The last control is the general one and has no chain: a rig with 3 chains needs exactly
        // 4 controls, so the codec's 2 to 8 controls allow 1 to 7 chains.
        if (rig.chains().size() != controls.size() - 1) throw new IllegalArgumentException("One control per chain plus general control required");
    }

    public Object createState() {
        // Action state is sized by chain count, so each arm gets its own slot.
        return new Runtime(rig.chains().size());
    }

    @Override
    public void registerDataComponents(DataComponentMap.Builder builder) {
        super.registerDataComponents(builder);
        // Each mechanical frame component gets its empty value as the ability's default.
        builder.set(FenviliaAbilities.MECHANICAL_ACTION_FRAME.get(), MechanicalArmActions.Frame.EMPTY);
        builder.set(FenviliaAbilities.APPENDAGE_FRAME.get(), SurfaceClimbAbility.Frame.EMPTY);
        builder.set(FenviliaAbilities.MECHANICAL_GAIT.get(), MechanicalArmLocomotion.Gait.EMPTY);
    }

    public boolean deployed(LivingEntity entity) {
        // The deployed attachment is read as an Integer, and any nonzero value counts as deployed.
        return (Integer) PlayerAttachments.get(entity, deployed.toString()) != 0;
    }

    public static boolean blocked(LivingEntity entity) {
        // Input is blocked for dead entities, under EMP or frozen effects, at any stasis level of
        // 0 or more, while stasis blocks input, or while the cybernetics toggle attachment is
        // nonzero.
        return !entity.isAlive() || entity.hasEffect(SerumEffects.ELECTROMAGNETIC_PULSE) || entity.hasEffect(SerumEffects.FROZEN)
                || StasisControl.level(entity) >= 0 || StasisControl.abilityInputBlocked(entity)
                || (Integer) PlayerAttachments.get(entity, "fenvilia:cybernetics/toggle") != 0;
    }

    private AbilityInstance<?> control(LivingEntity entity, AbilityInstance<?> own, int index) {
        // Returns null for an index outside the controls list; otherwise the reference is resolved
        // in the context of this entity and this ability instance.
        return index < 0 || index >= controls.size() ? null : AbilityLookup.resolve(controls.get(index), DataContext.forAbility(entity, own));
    }

    public void focus(LivingEntity entity, AbilityInstance<?> own, int index, boolean pressed) {
        if (entity.level().isClientSide() || index < 0 || index >= controls.size()) return;
        Runtime r = (Runtime) own.getState();
        // The old focus is kept so a change can be detected after republishing.
        int previous = (Integer) PlayerAttachments.get(entity, focus.toString());
        // Releasing a control cancels whatever action it was driving.
        if (!pressed) MechanicalArmActions.cancel(entity, own, index);
        // Integer.valueOf makes this remove by value rather than by position, and removing before
        // re-adding moves a re-pressed index to the end, where it becomes the focus; a press while
        // blocked only removes it.
        r.held.remove(Integer.valueOf(index));
        if (pressed && !blocked(entity)) r.held.add(index);
        publishFocus(entity, own, r);
        // Clears the mouse flags whenever focus changes, so a button held under the old control is
        // not carried over to the new one.
        if (previous != (Integer) PlayerAttachments.get(entity, focus.toString())) r.right = r.left = false;
    }

    String mode(LivingEntity entity, AbilityInstance<?> own, int c) {
        AbilityInstance<?> control = control(entity, own, c);
        // An unresolved control reports the empty mode key.
        return control == null ? "" : ModeSwitchAbility.getActiveKey(control);
    }

    private int focused(LivingEntity entity, AbilityInstance<?> own, Runtime r) {
        // Prunes indices whose control no longer resolves or is disabled. Example: held [0, 2]
        // with control 2 disabled becomes [0], so the focus is 0; an empty list yields -1.
        r.held.removeIf(index -> {
            AbilityInstance<?> control = control(entity, own, index);
            return control == null || !control.isEnabled();
        });
        return r.held.isEmpty() ? -1 : r.held.getLast();
    }

    private void publishFocus(LivingEntity entity, AbilityInstance<?> own, Runtime r) {
        int selected = focused(entity, own, r);
        // The attachment is written only when the value differs.
        if ((Integer) PlayerAttachments.get(entity, focus.toString()) != selected)
            PlayerAttachments.set(entity, focus.toString(), selected);
    }

    public void input(LivingEntity entity, AbilityInstance<?> own, String action, boolean pressed) {
        // Input counts only on the server, while the ability is enabled and not blocked.
        if (entity.level().isClientSide() || !own.isEnabled() || blocked(entity)) return;
        Runtime r = (Runtime) own.getState();
        int index = focused(entity, own, r);
        if (index < 0) return;
        AbilityInstance<?> selected = control(entity, own, index);
        // Input is dropped unless the focused control is a MechanicalArmControlAbility.
        if (!(selected.getAbility() instanceof MechanicalArmControlAbility selector)) return;
        // The selection is ensured before the active key is read below.
        selector.ensureSelection(selected);
        if (action.equals("scroll")) {
            // Scrolling acts only on press and never while a mouse button is held.
            if (!pressed || r.left || r.right) return;
            List<String> keys = selector.getAvailableKeys(DataContext.forAbility(entity, selected));
            if (keys.isEmpty()) return;
            // Cycles to the next key. Example: keys [a, b, c] with c active gives (2 + 1) % 3 = 0,
            // so a; an active key missing from the list gives indexOf -1, so the first key.
            String next = keys.get((keys.indexOf(ModeSwitchAbility.getActiveKey(selected)) + 1) % keys.size());
            if (ModeSwitchAbility.setMode(entity, selected, next)) {
                // Only chain controls have an arm to release; the general control's index equals
                // the chain count.
                if (index < rig.chains().size()) MechanicalArmActions.releaseArm(entity, own, index);
                message(entity, selector.getMode(next).title().get(DataContext.forAbility(entity, selected)));
            }
            return;
        }
        // All other actions go to MechanicalArmActions with the focused index and its current
        // mode, and the flags are updated only afterwards.
        MechanicalArmActions.input(entity, own, this, index, ModeSwitchAbility.getActiveKey(selected), action, pressed);
        if (action.equals("left")) r.left = pressed;
        else if (action.equals("right")) {
            boolean was = r.right;
            r.right = pressed;
            // Toggling happens only on the rising edge of right, on the general control, in its
            // "toggle" mode; it flips the deployed attachment between 1 and 0.
            if (pressed && !was && index == controls.size() - 1 && ModeSwitchAbility.getActiveKey(selected).equals("toggle")) {
                boolean on = !deployed(entity);
                PlayerAttachments.set(entity, deployed.toString(), on ? 1 : 0);
                message(entity, Component.translatable(on ? "message.fenvilia.octant.deployed" : "message.fenvilia.octant.retracted"));
            }
        }
    }

    private static void message(LivingEntity entity, Component text) {
        // Only server players receive the gray overlay text; other entities get nothing.
        if (entity instanceof ServerPlayer player) player.sendOverlayMessage(text.copy().withStyle(ChatFormatting.GRAY));
    }

    @Override
    public boolean tick(LivingEntity entity, AbilityInstance<?> own, boolean enabled) {
        // While disabled, teardown runs on every tick.
        if (!enabled) {
            lastTick(entity, own);
            return true;
        }
        Runtime r = (Runtime) own.getState();
        // The client only animates locomotion and plays audio; all state changes stay on the
        // server.
        if (entity.level().isClientSide()) {
            MechanicalArmLocomotion.tick(entity, own, this, r.locomotion);
            MechanicalArmAudio.client(entity, own, this);
            return true;
        }
        MobEffectInstance emp = entity.getEffect(SerumEffects.ELECTROMAGNETIC_PULSE);
        // An EMP of amplifier 2 or more forces retraction, while any EMP still blocks input
        // through blocked().
        if (emp != null && emp.getAmplifier() >= 2 && deployed(entity))
            PlayerAttachments.set(entity, deployed.toString(), 0);
        // Clearing held controls while blocked makes the focus publish as -1 just below.
        if (blocked(entity)) {
            r.held.clear();
            r.right = r.left = false;
        }
        publishFocus(entity, own, r);
        MechanicalArmAudio.deployment(entity, own, this);
        // The focus is recomputed after publishing so actions see the same index that was just
        // stored.
        MechanicalArmActions.tick(entity, own, this, focused(entity, own, r));
        MechanicalArmLocomotion.tick(entity, own, this, r.locomotion);
        MechanicalArmContacts.update(entity, own, this);
        MechanicalArmSpin.damage(entity, own, this);
        MechanicalArmTechniques.damage(entity, own, this);
        return true;
    }

    public void lastTick(LivingEntity entity, AbilityInstance<?> own) {
        // Sound flags, tokens, contacts, spin hit timing, actions and locomotion are reset on both
        // sides.
        Runtime state = (Runtime) own.getState();
        state.movementSound = false;
        state.spinToken = state.soundToken = null;
        state.spinSound = false;
        MechanicalArmContacts.clear(entity);
        state.spin.nextHit.clear();
        MechanicalArmActions.clear(entity, own);
        MechanicalArmLocomotion.clear(entity, own);
        // Only the server resets held input and writes focus -1 and deployed 0 to the attachments.
        if (!entity.level().isClientSide()) {
            Runtime r = (Runtime) own.getState();
            r.held.clear();
            r.right = r.left = false;
            PlayerAttachments.set(entity, focus.toString(), -1);
            PlayerAttachments.set(entity, deployed.toString(), 0);
        }
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.MECHANICAL_ARMS.get();
    }

    public static final class Serializer extends FenviliaAbilitySerializer<MechanicalArmsAbility> {
        public MapCodec<MechanicalArmsAbility> codec() {
            return CODEC;
        }

        public void addDocumentation(CodecDocumentationBuilder<Ability, MechanicalArmsAbility> builder, HolderLookup.Provider provider) {
            // Documentation text only; it does not affect decoding.
            builder.setDescription("Configured mechanical-arm deployment and authoritative input focus. Low EMP disables commands; amplifier two retracts. No stamina or stability-threshold implementation.");
            builder.addOptional("techniques", TYPE_ANY, "Pin surface reach, initial damage, escape duration and two-arm combat settings.", Map.of());
            builder.addOptional("spin", TYPE_ANY, "Physical fan damage, shared target cap, cutting hardness, radius and extension speed.", Map.of());
            builder.addOptional("actions", TYPE_ANY, "Mechanical Base/Precision ranges, damage, grip, terrain and shared launch settings.", Map.of());
            builder.addOptional("sounds", TYPE_ANY, "Named mechanical sound cues; native transport, pitch variation, range and minimum interval.", Map.of());
            builder.add("deployment", TYPE_STRING, "Native deployment timer ability.");
            builder.addOptional("sprint_multiplier", TYPE_DOUBLE, "Supported sprint speed multiplier.", 2.5);
            builder.addOptional("max_extension", TYPE_DOUBLE, "Maximum longitudinal shaft extension, fixed claw size.", 4.5);
            builder.add("rig", TYPE_ANY, "Native model-space chains.");
            builder.addOptional("support_range", TYPE_DOUBLE, "Maximum loaded support reach.", 4.0);
            builder.addOptional("speed", TYPE_DOUBLE, "Supported movement speed.", 0.8);
            builder.add("controls", TYPE_ANY, "Ordered native held mode controls, last is the general control.");
            builder.add("deployed_attachment", TYPE_IDENTIFIER, "Synchronized integer deployment flag.");
            builder.add("focus_attachment", TYPE_IDENTIFIER, "Synchronized control focus, -1 when none.");
        }
    }

    public static final class Runtime {
        /**
         * Indices of held controls in press order; the last entry is the focus.
         */
        final List<Integer> held = new ArrayList<>();
        /**
         * left and right mirror the held state of those mouse actions for the focused control.
         */
        boolean left, right, soundInitialized, soundDeployed, movementSound, spinSound;
        Object soundToken, spinToken;
        final Map<String, Integer> soundTicks = new HashMap<>();
        final MechanicalArmTechniques.State techniques = new MechanicalArmTechniques.State();
        final MechanicalArmSpin.State spin = new MechanicalArmSpin.State();
        final MechanicalArmContacts.State contacts = new MechanicalArmContacts.State();
        final MechanicalArmActions.State actions;
        final MechanicalArmLocomotion.State locomotion = new MechanicalArmLocomotion.State();

        /**
         * count is the rig's chain count, giving one action slot per arm.
         */
        Runtime(int count) {
            actions = new MechanicalArmActions.State(count);
        }
    }
}
