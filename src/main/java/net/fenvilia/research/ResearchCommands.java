/*
 * Adds a gamemaster-only command, `/fenvilia research restore <targets> except_flight [reagents]
 * [red]`, that writes a completed research baseline onto each selected player. The optional
 * compound tag is decoded into a map from "serum/piece" keys to item IDs. `execute` runs
 * `validate` on the whole map before any player is changed. `restore` then merges known traits,
 * serum unlock and verification progress, and reagent discoveries into the player's data
 * attachments. The red form also sets the main color and every registered color target attachment
 * to 1, then re-captures the genome.
 */
package net.fenvilia.research;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.Codec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.CompoundTagArgument;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.fenvilia.genetics.GenomeData;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.registry.FenviliaRegistries;

/** Administrative restoration of the completed experiment, research, serum and reagent baseline. */
public final class ResearchCommands {
    private ResearchCommands() {}

    public static void register() {
        // The listener adds the command tree each time commands are registered, so `register` must
        // be called before that event fires.
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> {
            // One builder serves every form. The bare literal restores with an empty reagent map,
            // which keeps existing reagent answers untouched. `red` is nested under the reagents
            // argument, so a run with red but no reagents must pass an empty tag `{}`.
            LiteralArgumentBuilder<CommandSourceStack> preset = Commands.literal("except_flight")
                .executes(c -> execute(c, Map.of(), false))
                .then(Commands.argument("reagents", CompoundTagArgument.compoundTag()).executes(c -> {
                    // If any tag value is not a string, the parse has no result, and the command
                    // reports failure with 0 before touching any player.
                    var decoded = Codec.unboundedMap(Codec.STRING, Codec.STRING).parse(NbtOps.INSTANCE, CompoundTagArgument.getCompoundTag(c, "reagents"));
                    if (decoded.result().isEmpty()) {
                        c.getSource().sendFailure(Component.literal("Reagents must map serum/piece keys to item IDs."));
                        return 0;
                    }
                    return execute(c, decoded.result().orElseThrow(), false);
                })
                .then(Commands.literal("red").executes(c -> {
                    // The red branch decodes the same "reagents" argument again; it differs from
                    // the branch above only in the flag passed to `execute`.
                    var decoded = Codec.unboundedMap(Codec.STRING, Codec.STRING).parse(NbtOps.INSTANCE, CompoundTagArgument.getCompoundTag(c, "reagents"));
                    if (decoded.result().isEmpty()) {
                        c.getSource().sendFailure(Component.literal("Reagents must map serum/piece keys to item IDs."));
                        return 0;
                    }
                    return execute(c, decoded.result().orElseThrow(), true);
                })));
            event.getDispatcher().register(Commands.literal("fenvilia")
                .then(Commands.literal("research").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                    .then(Commands.literal("restore").then(Commands.argument("targets", EntityArgument.players()).then(preset)))));
        });
    }

    /**
     * Validating once up front means a bad entry aborts the whole command, so no player is left
     * half-restored. The return value is the number of targets, used as the command's success
     * count.
     */
    private static int execute(CommandContext<CommandSourceStack> c, Map<String, String> reagents, boolean red) throws CommandSyntaxException {
        try {
            validate(reagents);
        } catch (IllegalArgumentException e) {
            c.getSource().sendFailure(Component.literal(e.getMessage()));
            return 0;
        }
        var targets = EntityArgument.getPlayers(c, "targets");
        for (var player : targets) {
            restore(player, reagents);
            if (red) {
                // Writes the value 1, which the success message reports as red, to the main color
                // and to every color target. `GenomeData.capture` runs after these writes, so its
                // snapshot includes the new colors.
                PlayerAttachments.set(player, "fenvilia:genetics/main_color", 1);
                for (var target : FenviliaRegistries.COLOR_TARGETS.entries().values()) PlayerAttachments.set(player, target.attachment(), 1);
                GenomeData.capture(player);
            }
        }
        // The `true` flag broadcasts the success message to other operators as well as the sender.
        c.getSource().sendSuccess(() -> Component.literal("Restored genetic research except Flight, all Fenvilia/Debilis/Imminuere formulas and their result verification for " + targets.size() + " player(s)." + (red ? " Innate and all power colors set to red." : "")), true);
        return targets.size();
    }

    /**
     * Splits each key at its last slash, so "a/b/c" means serum "a/b" and piece "c". A result
     * below 1 rejects keys with no slash (-1) or a leading slash (0). The value must parse as an
     * identifier, name a registered item other than air, and carry the piece's reagent tag. The
     * first failing entry throws `IllegalArgumentException` with a message for the user; an empty
     * map passes.
     */
    public static void validate(Map<String, String> reagents) {
        for (var entry : reagents.entrySet()) {
            String key = entry.getKey();
            int slash = key.lastIndexOf('/');
            if (slash < 1) throw new IllegalArgumentException("Use serum/piece reagent keys: " + key);
            var serum = FenviliaRegistries.SERUMS.byId(key.substring(0, slash)).orElseThrow(() -> new IllegalArgumentException("Unknown serum: " + key));
            var piece = serum.research().pieces().stream().filter(p -> p.id().equals(key.substring(slash + 1))).findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown formula piece: " + key));
            var id = Identifier.tryParse(entry.getValue());
            // Air is rejected explicitly, even though it is present in the item registry.
            if (id == null || !BuiltInRegistries.ITEM.containsKey(id) || id.equals(Identifier.parse("minecraft:air"))) throw new IllegalArgumentException("Unknown reagent item: " + entry.getValue());
            var item = BuiltInRegistries.ITEM.getValue(id);
            var tag = TagKey.create(Registries.ITEM, Identifier.parse(piece.reagentTag()));
            if (!item.builtInRegistryHolder().is(tag)) throw new IllegalArgumentException("Item is outside this formula's reagent pool: " + key + " = " + id);
        }
    }

    /**
     * Calls `validate` again so that direct callers cannot skip it; it throws before any
     * attachment is written. Traits become the union of already known traits and every definition
     * except flight. The extra `remove` also drops flight if the player knew it before: known
     * {flight, x} becomes {x, …all others}.
     */
    public static void restore(ServerPlayer player, Map<String, String> reagents) {
        validate(reagents);
        var traits = new HashSet<>(GeneticResearch.known(player));
        for (var d : GeneticResearch.definitions()) if (!d.id().equals("flight")) traits.add(d.id());
        traits.remove("flight");
        var progress = ResearchService.progress(player);
        // Progress is reassigned on each `unlock`/`verify` call. Serums whose IDs contain a
        // namespace colon are never touched.
        for (var s : FenviliaRegistries.SERUMS.entries().values()) {
            // Only unnamespaced serums are unlocked and verified: "fenvilia" itself, plus ids
            // prefixed fenvilia_, debilis_ or imminuere_.
            if (!s.id().contains(":") && (s.id().equals("fenvilia") || s.id().startsWith("fenvilia_") || s.id().startsWith("debilis_") || s.id().startsWith("imminuere_")))
                progress = progress.unlock(s.id()).verify(s.id());
        }
        // Works on a copy of the existing discoveries, so keys not named in `reagents` keep their
        // current entries.
        Map<String, ReagentDiscovery> answers = new HashMap<>(player.getData(ResearchData.REAGENTS));
        for (var entry : reagents.entrySet()) {
            var old = answers.get(entry.getKey());
            // The old seal is kept only if the stored item equals the new item and the seal is not
            // empty. Restoring the same mapping twice therefore keeps the seal, while changing the
            // item gets a fresh random UUID.
            String seal = old != null && old.item().equals(entry.getValue()) && !old.seal().isEmpty() ? old.seal() : UUID.randomUUID().toString();
            answers.put(entry.getKey(), new ReagentDiscovery(entry.getValue(), List.of(), true, seal));
        }
        // All three attachments are written only at the end, as unmodifiable copies.
        player.setData(ResearchData.TRAITS, Set.copyOf(traits));
        player.setData(ResearchData.PROGRESS, progress);
        player.setData(ResearchData.REAGENTS, Map.copyOf(answers));
    }
}
