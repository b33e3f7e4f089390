/*
 * Keeps, for each player avatar, the model-animation channels that abilities have switched on, and
 * plays each one as its own animation layer that touches only the bones the channel lists.
 * Abilities report through the receiver that register installs, which records an entry in ACTIVE
 * or refreshes it with the entity's current tick. On every animation tick, Channels checks its
 * layers against ACTIVE. It drops layers whose entry is missing or has not been refreshed within
 * two ticks, and builds new Channel layers for fresh entries. Each Channel wraps one pack
 * animation controller, can take its clip position from a timer ability, and either overwrites or
 * adds to its allowed bones.
 */
package net.fenvilia.client;

import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.Animation;
import com.zigythebird.playeranimcore.animation.AnimationData;
import com.zigythebird.playeranimcore.animation.RawAnimation;
import com.zigythebird.playeranimcore.animation.layered.AnimationStack;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonConfiguration;
import com.zigythebird.playeranimcore.api.firstPerson.FirstPersonMode;
import com.zigythebird.playeranimcore.bones.PlayerAnimBone;
import com.zigythebird.playeranimcore.enums.PlayState;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.fenvilia.power.ability.ModelAnimationAbility;
import net.fenvilia.power.exosuit.ArmLasers;
import net.threetag.palladium.client.animation.PackAnimationController;
import net.threetag.palladium.client.animation.PackAnimationControllerManager;
import net.threetag.palladium.client.animation.PackControllerAnimationContainer;
import net.threetag.palladium.client.animation.PalladiumAnimationLayer;
import net.threetag.palladium.client.animation.RenderLayerAwareAnimationController;
import net.threetag.palladium.power.ability.AbilityInstance;

/**
 * Plays ability-driven model animation channels on player avatars, each channel limited to its own bones.
 */
public final class ModelAnimationChannels {
    /**
     * Holds the settings of one enabled channel and the entity tick at which its ability last
     * reported it; tick is rewritten on every refresh.
     */
    private static final class Active {
        final ModelAnimationAbility.Channel channel;
        int tick;

        Active(ModelAnimationAbility.Channel channel, int tick) {
            this.channel = channel;
            this.tick = tick;
        }
    }

    /**
     * Both the outer and inner maps have weak keys, so an avatar or ability instance that is no
     * longer referenced elsewhere drops out even without a disable call.
     */
    private static final Map<LivingEntity, Map<AbilityInstance<?>, Active>> ACTIVE = new WeakHashMap<>();

    /**
     * Installs the receiver and the clock at once. The factory registrations are queued through
     * enqueueWork and run on the main thread after parallel client setup, so this must be called
     * before that event fires.
     */
    public static void register(IEventBus bus) {
        ArmLasers.PRESENTATION_CLOCK = LaserSweepClock::time;
        // Entities that are not avatars are ignored, since only avatars get a Channels stack.
        // Settings are compared by reference, so an equal but distinct Channel object counts as
        // changed.
        ModelAnimationAbility.receiver = (entity, instance, channel, enabled) -> {
            if (!(entity instanceof Avatar)) return;
            var channels = ACTIVE.get(entity);
            if (enabled) {
                if (channels == null) ACTIVE.put(entity, channels = new WeakHashMap<>());
                var previous = channels.get(instance);
                // Refresh the existing channel; replace it only when the channel settings changed.
                if (previous != null && previous.channel == channel) previous.tick = entity.tickCount;
                else channels.put(instance, new Active(channel, entity.tickCount));
            } else if (channels != null) {
                channels.remove(instance);
                // Removing the emptied inner map makes ACTIVE.get return null, so Channels removes
                // every layer of this avatar on its next tick.
                if (channels.isEmpty()) ACTIVE.remove(entity);
            }
        };
        bus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(() -> {
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(Identifier.parse("fenvilia:model_channels"), 1800, Channels::new);
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(Identifier.parse("fenvilia:wrist_aim"), 1900, WristAimPose::new);
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(Identifier.parse("fenvilia:electrical_aim"), 1940, ElectricalAimPose::new);
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(Identifier.parse("fenvilia:arm_lasers"), 1950, ArmLaserPose::new);
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(Identifier.parse("fenvilia:grenade_aim"), 1920, GrenadeAimPose::new);
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(Identifier.parse("fenvilia:heavy_arm_aim"), 1930, HeavyArmAimPose::new);
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(Identifier.parse("fenvilia:grenade_rounds"), 2000, GrenadeRoundPose::new);
        }));
    }

    /**
     * Stack kept per avatar that holds one Channel layer for each active ability instance, keyed
     * by the exact instance object.
     */
    private static final class Channels extends AnimationStack {
        private final Avatar owner;
        private final Map<AbilityInstance<?>, Channel> channels = new IdentityHashMap<>();

        Channels(Avatar owner) { this.owner = owner; }

        @Override
        public void tick(AnimationData animationData) {
            var active = ACTIVE.get(owner);
            var iterator = channels.entrySet().iterator();
            while (iterator.hasNext()) {
                var entry = iterator.next();
                var state = active == null ? null : active.get(entry.getKey());
                // An entry goes stale once more than two ticks pass without a refresh. For
                // example, an entry last refreshed at tick 100 survives ticks 101 and 102, and its
                // layer is removed at tick 103. Removal goes through the iterator so the map can
                // shrink while it is walked.
                if (state == null || owner.tickCount - state.tick > 2) {
                    removeLayer(entry.getValue());
                    iterator.remove();
                }
            }
            // Only fresh entries that have no layer yet get one, placed at the channel's priority.
            // The stale check repeats here so an entry that has already lapsed is not rebuilt.
            if (active != null) for (var entry : active.entrySet()) {
                if (owner.tickCount - entry.getValue().tick > 2 || channels.containsKey(entry.getKey())) continue;
                var channel = new Channel(owner, entry.getValue().channel);
                channels.put(entry.getKey(), channel);
                addAnimLayer(entry.getValue().channel.priority(), channel);
            }
            // Layers are pruned and added before the base tick, so this same tick already advances
            // the updated set.
            super.tick(animationData);
        }
    }

    /**
     * A layer for one channel: an inner stack with a single pack controller, filtered to the
     * channel's bones.
     */
    private static final class Channel extends AnimationStack {
        private final Set<String> allowed;
        private final boolean additive;
        /**
         * Scratch bones for additive mode, one per bone name, reused from frame to frame.
         */
        private final Map<String, PlayerAnimBone> offsets = new HashMap<>();

        Channel(Avatar owner, ModelAnimationAbility.Channel settings) {
            this.allowed = Set.copyOf(settings.bones());
            this.additive = settings.additive();
            // The container looks the controller up by id in the manager on every request instead
            // of holding it.
            var container = new PackControllerAnimationContainer(PalladiumAnimationLayer.SPECIAL, owner) {
                @Override
                public PackAnimationController getAvailableAnimationController(Avatar entity) {
                    return PackAnimationControllerManager.INSTANCE.get(settings.controller());
                }
            };
            var controller = new RenderLayerAwareAnimationController(owner, container) {
                // lookupTick starts at the minimum int so that the first process call always does
                // the timer lookup.
                private int lookupTick = Integer.MIN_VALUE;
                private AbilityInstance<?> timer;
                private Animation posedClip;
                private float posedProgress = Float.NaN;

                @Override
                public FirstPersonMode getFirstPersonMode() {
                    // Items are animated in first person only when the channel enables it, a
                    // first-person animation is playing, and either no timer ability is configured
                    // or its timer is above zero; in every other case the mode is NONE.
                    return settings.animatedItems() && isPlayingFirstPersonAnimation()
                            && (!settings.timer().isPresent() || timer != null && timer.getAnimationTimerValue() > 0)
                            ? FirstPersonMode.THIRD_PERSON_MODEL
                            : FirstPersonMode.NONE;
                }

                @Override
                public FirstPersonConfiguration getFirstPersonConfiguration() {
                    return settings.animatedItems() && owner instanceof LivingEntity livingOwner
                            ? FirstPersonArmVisibility.configuration(livingOwner)
                            : super.getFirstPersonConfiguration();
                }

                // With both overrides returning false, bones come only from the allowed set
                // registered after construction.
                @Override
                protected boolean shouldRegisterRenderLayerBones() { return false; }

                @Override
                protected boolean shouldRegisterPowerModelBones() { return false; }

                @Override
                protected void setAnimation(RawAnimation animation, float clockBump) {
                    // Skip re-binding when the requested stages are unchanged.
                    if (!this.needsAnimationReload && ModelAnimationChannels.sameStages(this.currentRawAnimation, animation))
                        return;
                    // A new binding clears the cached pose, so the caching in process never reuses
                    // a pose from the previous clip.
                    this.posedClip = null;
                    super.setAnimation(animation, clockBump);
                }

                @Override
                public void process(AnimationData data) {
                    if (settings.timer().isPresent()) {
                        // Look the timer ability up at most once per tick.
                        if (this.lookupTick != owner.tickCount) {
                            this.lookupTick = owner.tickCount;
                            this.timer = settings.timer().get().getInstance(owner);
                        }
                        // With pose caching, a stopping animation is processed normally.
                        if (settings.cacheTimerPose() && this.handleAnimation(data) == PlayState.STOP) {
                            this.posedClip = null;
                            super.process(data);
                            return;
                        }
                        var clip = this.getCurrentAnimationInstance();
                        if (clip != null) {
                            // Progress is 0 when the timer ability is missing; otherwise it is the
                            // timer's linear or eased progress at this partial tick.
                            float progress = this.timer == null ? 0F : settings.linearTimer()
                                    ? this.timer.getAnimationTimerProgress(data.getPartialTick())
                                    : this.timer.getAnimationTimerProgressEased(data.getPartialTick());
                            // This one controller path takes its progress from ShoulderDeployClock
                            // instead of the timer ability.
                            if (settings.controller().getPath().equals("exosuit/mark2_shoulder"))
                                progress = ShoulderDeployClock.progress(owner, data.getPartialTick());
                            // The seek target stops short of the clip end. With a length of 20 and
                            // an end margin of 4, it is capped at 16; with no margin, it is the
                            // largest float below 20, which keeps the position inside the clip.
                            float finalLength = settings.timerEndMarginTicks() > 0F
                                    ? Math.max(0F, clip.length() - settings.timerEndMarginTicks())
                                    : Math.nextDown(clip.length());
                            this.tick = 0;
                            // Resetting tick and setting startAnimFrom to the target minus the
                            // partial tick makes playback follow the timer rather than elapsed
                            // time; at progress 0.5, a 20-tick clip targets 10.
                            this.startAnimFrom = Math.min(progress * clip.length(), finalLength) - data.getPartialTick();
                            // When caching is on and neither the clip nor the progress has changed
                            // since the last processed frame, processing is skipped and the bones
                            // keep the last computed pose.
                            if (settings.cacheTimerPose() && clip == this.posedClip && progress == this.posedProgress) return;
                            super.process(data);
                            this.posedClip = this.getCurrentAnimationInstance();
                            this.posedProgress = progress;
                            return;
                        }
                    }
                    super.process(data);
                }
            };
            for (var bone : allowed) controller.registerPlayerAnimBone(bone);
            addAnimLayer(0, controller);
        }

        @Override
        public void get3DTransform(PlayerAnimBone bone) {
            // Bones outside the channel pass through untouched, so several channels can drive
            // different bones of one avatar.
            if (!allowed.contains(bone.name)) return;
            // A non-additive channel writes its pose straight onto the bone, replacing whatever
            // lower layers set.
            if (!additive) {
                super.get3DTransform(bone);
                return;
            }
            // An additive channel computes its pose on a scratch bone reset to the initial pose,
            // so only this layer's change is captured. It then folds that change into the real
            // bone with applyOtherBone.
            var delta = offsets.computeIfAbsent(bone.name, PlayerAnimBone::new);
            delta.setToInitialPose();
            super.get3DTransform(delta);
            bone.applyOtherBone(delta);
        }
    }

    /**
     * Two animations match when both are non-null and their stage lists have the same length, with
     * the same Animation object and loop type at each index. A null side, as before any animation
     * is bound, always counts as different, so setAnimation binds.
     */
    static boolean sameStages(RawAnimation a, RawAnimation b) {
        if (a == null || b == null) return false;
        var first = a.getAnimationStages();
        var second = b.getAnimationStages();
        if (first.size() != second.size()) return false;
        for (int i = 0; i < first.size(); i++)
            if (first.get(i).animation() != second.get(i).animation()
                    || first.get(i).loopType() != second.get(i).loopType()) return false;
        return true;
    }
}
