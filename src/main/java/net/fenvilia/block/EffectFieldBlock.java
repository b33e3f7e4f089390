/*
 * A block that, once placed, ticks itself every 20 ticks and applies a configured mob effect to
 * living entities inside a sphere of the given radius around its centre. The radius and effect
 * supplier are per-instance constructor arguments, so each instance builds its own codec that
 * captures them. When the effect is the electromagnetic pulse, devices in range are hit as well.
 */
package net.fenvilia.block;

import com.mojang.serialization.MapCodec;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.fenvilia.power.ElectromagneticPulse;
import net.fenvilia.power.SerumEffects;

/** A field that applies its effect to living entities within its radius every second. */
public final class EffectFieldBlock extends Block {
  private final int radius;
  private final Supplier<? extends Holder<MobEffect>> effect;
  private final MapCodec<EffectFieldBlock> codec;

  public EffectFieldBlock(
      Properties properties,
      int radius,
      Supplier<? extends Holder<MobEffect>> effect
  ) {
    super(properties);
    this.radius = radius;
    this.effect = effect;
    // simpleCodec supplies only the properties, so the lambda captures this instance's radius and
    // effect to rebuild an equal block.
    this.codec = simpleCodec(p -> new EffectFieldBlock(p, radius, effect));
  }

  @Override
  protected MapCodec<? extends net.minecraft.world.level.block.Block> codec() {
    return codec;
  }

  @Override
  protected void onPlace(
      BlockState state,
      Level level,
      BlockPos pos,
      BlockState oldState,
      boolean moved
  ) {
    // Only a fresh placement on the server starts the cycle. A state change within this same block
    // does not schedule a second loop.
    if (!level.isClientSide() && !oldState.is(this)) {
      level.scheduleTick(pos, this, 1);
    }
  }

  @Override
  protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    pulse(level, pos);
    // The tick reschedules itself, so the first pulse comes 1 tick after placement and then one
    // every 20 ticks.
    level.scheduleTick(pos, this, 20);
  }

  public void pulse(ServerLevel level, BlockPos pos) {
    var source = Vec3.atCenterOf(pos);
    if (effect.get().equals(SerumEffects.ELECTROMAGNETIC_PULSE)) {
      ElectromagneticPulse.devices(level, source, radius, 40, 1);
    }
    // The box query covers a cube of side 2*radius, and the predicate trims it to a sphere by
    // squared distance. With radius 4 the limit is 16, so an entity at distance sqrt(17) in a cube
    // corner is skipped.
    for (var entity : level.getEntitiesOfClass(
        LivingEntity.class,
        new AABB(source, source).inflate(radius),
        e -> e.isAlive() && e.distanceToSqr(source) <= radius * radius
    )) {
      // The 40-tick duration outlasts the 20-tick interval, so the effect stays on without gaps
      // while an entity remains in range. It uses amplifier 1, with ambient and particles both
      // off.
      entity.addEffect(new MobEffectInstance(effect.get(), 40, 1, false, false));
    }
  }
}
