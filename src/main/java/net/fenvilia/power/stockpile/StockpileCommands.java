/*
 * Registers the /stockpile command tree and routes each branch into StockpileService or
 * StockpileData. Players pick a form or toggle transfer visibility for themselves. The admin
 * branch assigns the chain to an entity and reads or rewrites the world's shared reserve. Handlers
 * return 0 to refuse and a positive value on success, and player-only branches throw
 * CommandSyntaxException when run from a non-player source.
 */
package net.fenvilia.power.stockpile;

import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/** Admin subcommands require gamemaster permission; form selection requires a functional Stockpile. */
public final class StockpileCommands {
  private StockpileCommands() {}

  /**
   * Service events are hooked first, and the tree is built again each time the register-commands
   * event fires.
   */
  public static void register() {
    StockpileService.registerEvents();
    NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> {
      var form = Commands.literal("form");
      // Each option gets its own literal: "muscle" stores 1 under "form" and "full_cowling" stores
      // 0. A player without a functional Stockpile gets result 0 and no message.
      for (String option : List.of("muscle", "full_cowling")) form.then(Commands.literal(option).executes(c -> {
        ServerPlayer player = c.getSource().getPlayerOrException();
        if (!StockpileService.functional(player)) return 0;
        StockpileService.set(player, "form", option.equals("muscle") ? 1 : 0);
        return 1;
      }));
      // The permission check sits on the admin node, so it gates both assign and reserve beneath
      // it.
      var admin = Commands.literal("admin")
          .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
          .then(Commands.literal("assign")
              .then(Commands.argument("player", EntityArgument.entity()).then(Commands
                  .argument("slot", IntegerArgumentType.integer(1, 3)).executes(c -> {
                    // A target that is not a living entity fails silently with result 0, and
                    // feedback is sent and logged to operators only when the service reports
                    // success.
                    Entity entity = EntityArgument.getEntity(c, "player");
                    if (!(entity instanceof LivingEntity living)) return 0;
                    boolean ok = StockpileService.assign(living, IntegerArgumentType.getInteger(c, "slot"), true);
                    if (ok) c.getSource().sendSuccess(() -> Component.literal("Stockpile chain assigned to "
                        + living.getName().getString() + ". Any previous holder loses ownership."), true);
                    return ok ? 1 : 0;
                  }))));
      // get passes a null amount so nothing is written, set is limited by its argument range to
      // INITIAL_STOCKPILE through MAX_STOCKPILE, and add accepts any signed integer, which reserve
      // then clamps.
      admin.then(Commands.literal("reserve")
          .then(Commands.literal("get").executes(c -> reserve(c.getSource(), null, false)))
          .then(Commands.literal("set").then(Commands.argument("amount",
              IntegerArgumentType.integer(StockpileChain.INITIAL_STOCKPILE, StockpileChain.MAX_STOCKPILE)).executes(c -> reserve(c.getSource(),
              IntegerArgumentType.getInteger(c, "amount"), false))))
          .then(Commands.literal("add").then(Commands.argument("amount",
              IntegerArgumentType.integer()).executes(c -> reserve(c.getSource(),
              IntegerArgumentType.getInteger(c, "amount"), true)))));
      // Without the flag the visibility toggles; with it the given value is written.
      var hide = Commands.literal("hide")
          .executes(c -> hideTransfer(c.getSource(), null))
          .then(Commands.argument("hidden", BoolArgumentType.bool())
              .executes(c -> hideTransfer(c.getSource(),
                  BoolArgumentType.getBool(c, "hidden"))));
      event.getDispatcher().register(Commands.literal("stockpile")
          .then(form)
          .then(hide)
          .then(admin));
    });
  }

  /**
   * Only the current chain owner may change the flag, which is stored as 1 for hidden and 0 for
   * shown.
   */
  private static int hideTransfer(CommandSourceStack source, Boolean requested)
      throws CommandSyntaxException {
    ServerPlayer player = source.getPlayerOrException();
    if (!StockpileData.owns(player)) {
      source.sendFailure(Component.literal("You must hold Stockpile to change its transfer visibility."));
      return 0;
    }
    // In the toggle case a stored 0 gives hidden=true and writes 1, while a stored 1 gives
    // hidden=false and writes 0.
    boolean hidden = requested == null
        ? StockpileService.get(player, "stockpile_transfer") == 0 : requested;
    StockpileService.set(player, "stockpile_transfer", hidden ? 1 : 0);
    source.sendSuccess(() -> Component.literal("Transfer Stockpile " + (hidden ? "hidden." : "shown.")), false);
    return 1;
  }

  /**
   * The chain comes from the overworld through StockpileData, so the result is the same from any
   * dimension; the command fails while no one holds the chain.
   */
  private static int reserve(CommandSourceStack source, Integer amount, boolean add) {
    var level = source.getLevel();
    var chain = StockpileData.chain(level);
    if (!chain.assigned()) {
      source.sendFailure(Component.literal("Stockpile has not been assigned in this world."));
      return 0;
    }
    // The sum is widened to long before clamping, so adding Integer.MAX_VALUE to a positive
    // stockpile clamps to MAX_STOCKPILE instead of wrapping negative.
    int updated = amount == null ? chain.stockpile()
        : add ? Math.clamp((long) chain.stockpile() + amount, StockpileChain.INITIAL_STOCKPILE, StockpileChain.MAX_STOCKPILE) : amount;
    if (amount != null) StockpileService.setReserve(level, updated);
    // Changes are logged to other operators; plain reads are not, and the reserve value itself is
    // the command result.
    source.sendSuccess(() -> Component.literal("Stockpile reserve: " + updated
        + " / 20000. Output, tolerance, ownership and history are unchanged."),
        amount != null);
    return updated;
  }
}
