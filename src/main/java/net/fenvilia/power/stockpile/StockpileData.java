/*
 * Defines the persistent Stockpile state as NeoForge data attachments, together with their codecs
 * and the ownership queries built on them. The single chain lives on the overworld level, so every
 * dimension shares one record. Embers, history grants and relay state attach to individual
 * entities. Claiming writes a new chain to the overworld and resets the claimant's embers in one
 * step. register must receive the mod event bus before any holder here is resolved.
 */
package net.fenvilia.power.stockpile;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class StockpileData {
  /**
   * Stores the owner as its string form; a string that does not parse yields a codec error instead
   * of an exception.
   */
  private static final Codec<UUID> UUID_CODEC = Codec.STRING.comapFlatMap(value -> {
    try { return DataResult.success(UUID.fromString(value)); }
    catch (IllegalArgumentException error) { return DataResult.error(() -> "Invalid holder UUID"); }
  }, UUID::toString);
  /**
   * Field ranges follow the chain's limits: stockpile from 0 to MAX_STOCKPILE and a non-negative
   * generation, while an absent owner decodes to an empty Optional.
   */
  public static final Codec<StockpileChain> CHAIN_CODEC = RecordCodecBuilder.create(i -> i.group(
      UUID_CODEC.optionalFieldOf("owner").forGetter(StockpileChain::owner),
      Codec.intRange(0, StockpileChain.MAX_STOCKPILE).fieldOf("stockpile").forGetter(StockpileChain::stockpile),
      Codec.INT.listOf().fieldOf("powers").forGetter(StockpileChain::powers),
      Codec.intRange(0, Integer.MAX_VALUE).fieldOf("generation").forGetter(StockpileChain::generation))
      .apply(i, StockpileChain::new));
  /**
   * Decoded values also pass through the record constructor, so its stricter embers rules apply on
   * load.
   */
  public static final Codec<StockpileEmbers> EMBERS_CODEC = RecordCodecBuilder.create(i -> i.group(
      Codec.BOOL.fieldOf("received").forGetter(StockpileEmbers::received),
      Codec.intRange(0, StockpileChain.MAX_STOCKPILE).fieldOf("reserve").forGetter(StockpileEmbers::reserve),
      Codec.INT.listOf().fieldOf("powers").forGetter(StockpileEmbers::powers))
      .apply(i, StockpileEmbers::new));
  private static final DeferredRegister<AttachmentType<?>> TYPES =
      DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "fenvilia");

  public static final DeferredHolder<AttachmentType<?>, AttachmentType<StockpileChain>> CHAIN =
      TYPES.register("stockpile/chain", () -> AttachmentType
          .<StockpileChain>builder(() -> StockpileChain.EMPTY)
          .serialize(CHAIN_CODEC.fieldOf("chain")).build());
  /**
   * Embers and grants are copied on death, so a respawned player keeps them, while relay values
   * are reset.
   */
  public static final DeferredHolder<AttachmentType<?>, AttachmentType<StockpileEmbers>> EMBERS =
      TYPES.register("stockpile/embers", () -> AttachmentType
          .<StockpileEmbers>builder(() -> StockpileEmbers.NONE)
          .serialize(EMBERS_CODEC.fieldOf("embers")).copyOnDeath().build());
  public static final DeferredHolder<AttachmentType<?>, AttachmentType<List<Integer>>> GRANTS =
      TYPES.register("stockpile/history_grants", () -> AttachmentType
          .<List<Integer>>builder(() -> List.of()).serialize(Codec.INT.listOf().fieldOf("grants"))
          .copyOnDeath().build());
  public static final DeferredHolder<AttachmentType<?>, AttachmentType<Long>> RELAY_STARTED =
      TYPES.register("stockpile/relay_started", () -> AttachmentType
          .<Long>builder(() -> -1L).serialize(Codec.LONG.fieldOf("started")).build());
  public static final DeferredHolder<AttachmentType<?>, AttachmentType<Boolean>> RELAY_INVULNERABLE =
      TYPES.register("stockpile/relay_invulnerable", () -> AttachmentType
          .<Boolean>builder(() -> false).serialize(Codec.BOOL.fieldOf("invulnerable")).build());

  private StockpileData() {}

  public static void register(IEventBus bus) { TYPES.register(bus); }

  /**
   * Accepts any level but always reads the overworld; hasData is checked first so that reading
   * never attaches a default chain.
   */
  public static StockpileChain chain(ServerLevel level) {
    ServerLevel overworld = level.getServer().overworld();
    return overworld.hasData(CHAIN) ? overworld.getData(CHAIN) : StockpileChain.EMPTY;
  }

  public static StockpileEmbers embers(LivingEntity entity) {
    return entity.hasData(EMBERS) ? entity.getData(EMBERS) : StockpileEmbers.NONE;
  }

  /** Only players and mobs on the server side can own the chain. */
  public static boolean owns(LivingEntity entity) {
    return (entity instanceof Player || entity instanceof Mob)
        && entity.level() instanceof ServerLevel level && chain(level).ownedBy(entity.getUUID());
  }

  /**
   * Any index other than POWER may be assigned at random; POWER is allowed only for a server-side
   * player while the chain is unowned.
   */
  public static boolean canRandomlyAssign(LivingEntity entity, int index) {
    return index != StockpileChain.POWER
        || entity instanceof Player && entity.level() instanceof ServerLevel level
        && !chain(level).assigned();
  }

  /**
   * Fails for non-players, client-side entities or an already owned chain. On success the
   * overworld chain is replaced by the claimed copy and the claimant's embers reset to NONE.
   */
  public static boolean claim(LivingEntity entity) {
    if (!(entity instanceof Player) || !(entity.level() instanceof ServerLevel level)
        || chain(level).assigned()) return false;
    level.getServer().overworld().setData(CHAIN, chain(level).claim(entity.getUUID()));
    entity.setData(EMBERS, StockpileEmbers.NONE);
    return true;
  }
}
