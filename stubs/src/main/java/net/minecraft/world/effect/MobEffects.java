// Stand-in for Minecraft's MobEffects: only the members Fenvilia uses.
package net.minecraft.world.effect;

public class MobEffects {
    /**
     * All effects here have color 0, unlike the game's own colors, and add no attribute changes,
     * though the game's strength, weakness and slowness do.
     */
    public static final net.minecraft.core.Holder<MobEffect> STRENGTH = register("strength", new MobEffect(MobEffectCategory.BENEFICIAL, 0) { });

    /**
     * Regeneration, poison and wither never tick here, so they heal and hurt nothing, unlike the
     * game.
     */
    public static final net.minecraft.core.Holder<MobEffect> REGENERATION = register("regeneration", new MobEffect(MobEffectCategory.BENEFICIAL, 0) { });
    public static final net.minecraft.core.Holder<MobEffect> WEAKNESS = register("weakness", new MobEffect(MobEffectCategory.HARMFUL, 0) { });
    public static final net.minecraft.core.Holder<MobEffect> SLOWNESS = register("slowness", new MobEffect(MobEffectCategory.HARMFUL, 0) { });
    public static final net.minecraft.core.Holder<MobEffect> POISON = register("poison", new MobEffect(MobEffectCategory.HARMFUL, 0) { });
    public static final net.minecraft.core.Holder<MobEffect> NIGHT_VISION = register("night_vision", new MobEffect(MobEffectCategory.BENEFICIAL, 0) { });
    public static final net.minecraft.core.Holder<MobEffect> NAUSEA = register("nausea", new MobEffect(MobEffectCategory.HARMFUL, 0) { });
    public static final net.minecraft.core.Holder<MobEffect> LEVITATION = register("levitation", new MobEffect(MobEffectCategory.HARMFUL, 0) { });
    /** Hunger tires a player by 0.005 a level each tick. */
    public static final net.minecraft.core.Holder<MobEffect> HUNGER = register("hunger", new MobEffect(MobEffectCategory.HARMFUL, 0) {
        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            return true;
        }

        @Override
        public boolean applyEffectTick(net.minecraft.server.level.ServerLevel level, net.minecraft.world.entity.LivingEntity entity, int amplifier) {
            if (entity instanceof net.minecraft.world.entity.player.Player player) player.getFoodData().addExhaustion(0.005F * (amplifier + 1));
            return true;
        }
    });
    public static final net.minecraft.core.Holder<MobEffect> RESISTANCE = register("resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0) { });
    public static final net.minecraft.core.Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance", new MobEffect(MobEffectCategory.BENEFICIAL, 0) { });
    public static final net.minecraft.core.Holder<MobEffect> DARKNESS = register("darkness", new MobEffect(MobEffectCategory.HARMFUL, 0) { });
    public static final net.minecraft.core.Holder<MobEffect> BLINDNESS = register("blindness", new MobEffect(MobEffectCategory.HARMFUL, 0) { });
    public static final net.minecraft.core.Holder<MobEffect> WITHER = register("wither", new MobEffect(MobEffectCategory.HARMFUL, 0) { });

    /** Registers a vanilla effect under the minecraft namespace, as the game does when this class loads. */
    private static net.minecraft.core.Holder<MobEffect> register(String name, MobEffect effect) {
        return net.minecraft.core.registries.BuiltInRegistries.MOB_EFFECT.register(net.minecraft.resources.Identifier.withDefaultNamespace(name), effect);
    }
}
