/*
 * Registers the /biokinesis command tree and supplies the access checks and scan report it uses.
 * Every gated action goes through unlocked, which requires the entity to be biokinetic and the
 * named node of the biokinesis power to be unlocked. The shapeshift subcommands store the
 * requested name or form in attachments and set shapeshift_active to 1 (apply) or 2 (return to
 * base); a request is refused while that value is nonzero. scan, locate, kill and cm need cell
 * manipulation unlocked, and kill and cm hand off to the interaction spec of the cell_manipulation
 * ability through manipulate.
 */
package net.fenvilia.genetics;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.fenvilia.player.PlayerAttachments;
import net.fenvilia.power.ability.genetics.BiologicalInteractionAbility;
import net.threetag.palladium.power.PowerInstance;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;

public final class BiokinesisCommands {
    private BiokinesisCommands() {
    }

    public static void register() {
        // This must be called during setup so that commands receives RegisterCommandsEvent and the
        // tree gets registered.
        NeoForge.EVENT_BUS.addListener(BiokinesisCommands::commands);
    }

    public static boolean unlocked(LivingEntity player, String key) {
        if (!InfusedBlood.isBiokinetic(player)) return false;
        // Looks up the node by ability key inside the fenvilia:special_power/biokinesis power. An
        // unknown key returns false.
        AbilityInstance<?> node = PowerUtil.getPowerHandler(player)
                .getPowerInstance(Identifier.parse("fenvilia:special_power/biokinesis"))
                .getAbilities().get(key);
        return node != null && node.isUnlocked();
    }

    public static void showBlood(LivingEntity operator, ItemStack sample) {
        // Operators that are not players, or players who are not biokinetic, get nothing. A sample
        // with no captured profile produces no lines.
        if (operator instanceof Player player && InfusedBlood.isBiokinetic(player))
            BloodSample.report(sample).forEach(player::sendSystemMessage);
    }

    /**
     * Sends nothing and returns false unless cell manipulation is unlocked and the player has at
     * least 1 unit of infused blood in the target. The sample is a throwaway paper stack, captured
     * only so that BloodSample.report can format the target's profile.
     */
    public static boolean report(Player player, LivingEntity target) {
        if (!unlocked(player, "cell_manipulation_dummy")
                || InfusedBlood.amount(target, player.getUUID()) < 1) return false;
        ItemStack sample = new ItemStack(Items.PAPER);
        BloodSample.capture(sample, target);
        BloodSample.report(sample).forEach(player::sendSystemMessage);
        // The amount is divided by 20 to give a percent: 1000 units shows 50%, and 2000 shows
        // 100%.
        player.sendSystemMessage(Component.literal("Your infused blood: "
                + InfusedBlood.amount(target, player.getUUID()) / 20D + "%"));
        for (String group : List.of("defense", "offense", "speed", "agility")) {
            AttachmentType<Float> type = PlayerAttachments.type("fenvilia:" + group + "/development");
            player.sendSystemMessage(Component.literal(group + " development: "
                    + String.format(Locale.ROOT, "%.1f%%",
                    target.hasData(type) ? target.getData(type) * 100F : 0F)));
        }
        double sum = 0D;
        for (String group : List.of("defense", "offense", "speed", "agility")) {
            AttachmentType<Float> type = PlayerAttachments.type("fenvilia:" + group + "/development");
            sum += target.hasData(type) ? target.getData(type) : 0D;
        }
        player.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
                "Average development: %.1f%%", sum * 25D)));
        for (GeneticTrait trait : GeneticTrait.values()) {
            // Flags, traits that are not attributes, and recovery are skipped. Recovery has no
            // development group here.
            if (!trait.attribute() || trait.flag() || trait == GeneticTrait.RECOVERY) continue;
            // Assigns each remaining numeric attribute trait to one development group. Any trait
            // not listed falls into agility.
            String group = switch (trait) {
                case VITALITY, RESISTANCE, TOUGHNESS, KNOCKBACK -> "defense";
                case STRENGTH -> "offense";
                case SPEED -> "speed";
                default -> "agility";
            };
            AttachmentType<Float> type = PlayerAttachments.type("fenvilia:" + group + "/development");
            float development = target.hasData(type) ? target.getData(type) : 0F;
            player.sendSystemMessage(Component.literal(String.format(Locale.ROOT,
                    "Current %s: %.1f%%", trait.path().substring(10).replace('_', ' '),
                    GenomeData.read(target, trait) * development)));
        }
        // These integer attachments are printed as raw numbers, with 0 when the attachment is
        // absent.
        for (String key : List.of("stamina", "genetic/points")) {
            AttachmentType<Integer> type = PlayerAttachments.type("fenvilia:" + key);
            player.sendSystemMessage(Component.literal(key + ": "
                    + (target.hasData(type) ? target.getData(type) : 0)));
        }
        return true;
    }

    private static void commands(RegisterCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("biokinesis");
        root.then(Commands.literal("shapeshift").then(Commands.argument("name", StringArgumentType.word()).executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            if (!unlocked(p, "shapeshift_dummy")) return 0;
            String name = StringArgumentType.getString(c, "name");
            // "base" is always accepted. Any other name must be 1 to 16 letters, digits or
            // underscores.
            if (!name.equals("base") && !name.matches("[A-Za-z0-9_]{1,16}")) return 0;
            // Refuses any new request while shapeshift_active is nonzero.
            if ((Integer) PlayerAttachments.get(p, "fenvilia:biokinesis/shapeshift_active") != 0) return 0;
            // "base" leaves the stored name unchanged. An active value of 2 requests base and 1
            // requests the stored name.
            if (!name.equals("base")) PlayerAttachments.set(p, "fenvilia:biokinesis/shapeshift_name", name);
            PlayerAttachments.set(p, "fenvilia:biokinesis/shapeshift_active", name.equals("base") ? 2 : 1);
            return 1;
        })));
        root.then(Commands.literal("shapeshiftForm").then(Commands.argument("form", StringArgumentType.word())
                .suggests((c, b) -> {
                    b.suggest("base");
                    b.suggest("obese");
                    b.suggest("child");
                    return b.buildFuture();
                }).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    if (!unlocked(p, "shapeshift_dummy")) return 0;
                    // Form codes are base 0, obese 1 and child 2. Any other word maps to -1 and is
                    // rejected below.
                    int value = switch (StringArgumentType.getString(c, "form")) {
                        case "base" -> 0;
                        case "obese" -> 1;
                        case "child" -> 2;
                        default -> -1;
                    };
                    if (value < 0 || (Integer) PlayerAttachments.get(p, "fenvilia:biokinesis/shapeshift_active") != 0) return 0;
                    PlayerAttachments.set(p, "fenvilia:biokinesis/shapeshift_form", value);
                    PlayerAttachments.set(p, "fenvilia:biokinesis/shapeshift_active", value == 0 ? 2 : 1);
                    return 1;
                })));
        root.then(Commands.literal("blood").executes(c -> {
            ServerPlayer p = c.getSource().getPlayerOrException();
            if (!InfusedBlood.isBiokinetic(p)) return 0;
            showBlood(p, p.getMainHandItem());
            return 1;
        }));
        // All three literals share one handler, and each loop pass captures its own action string.
        for (String action : List.of("scan", "locate", "kill")) root.then(Commands.literal(action)
                .then(Commands.argument("target", EntityArgument.entity()).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    if (!(EntityArgument.getEntity(c, "target") instanceof LivingEntity target)
                            || !unlocked(p, "cell_manipulation_dummy")
                            || InfusedBlood.amount(target, p.getUUID()) < 1) return 0;
                    if (action.equals("scan")) return report(p, target) ? 1 : 0;
                    if (action.equals("locate")) {
                        p.sendSystemMessage(Component.literal(target.getName().getString() + ": "
                                + target.blockPosition() + " in " + target.level().dimension().identifier()));
                        return 1;
                    }
                    // kill needs at least 1000 units, which the scan report shows as 50%.
                    if (InfusedBlood.amount(target, p.getUUID()) < 1000) return 0;
                    return manipulate(p, target, "kill");
                })));
        root.then(Commands.literal("cm").then(Commands.argument("mode", StringArgumentType.word())
                .then(Commands.argument("target", EntityArgument.entity()).executes(c -> {
                    ServerPlayer p = c.getSource().getPlayerOrException();
                    if (!(EntityArgument.getEntity(c, "target") instanceof LivingEntity target)
                            || !unlocked(p, "cell_manipulation_dummy")) return 0;
                    // The mode word is passed through unchanged. A mode with no matching spec
                    // makes manipulate return 0.
                    return manipulate(p, target, StringArgumentType.getString(c, "mode"));
                }))));
        event.getDispatcher().register(root);
    }

    private static int manipulate(Player player, LivingEntity target, String mode) {
        PowerInstance power = PowerUtil.getPowerHandler(player)
                .getPowerInstance(Identifier.parse("fenvilia:special_power/biokinesis"));
        // Resolves the BiologicalInteractionAbility behind the power's cell_manipulation node.
        // Returns 0 when the power is absent or that node holds a different ability type.
        if (power == null || !(power.getAbilities().get("cell_manipulation")
                .getAbility() instanceof BiologicalInteractionAbility biological)) return 0;
        var spec = biological.interaction(mode);
        // Returns 1 only when the mode maps to a spec and the interaction reports success.
        return spec != null && BiologicalInteractionAbility.interact(player, target, spec) ? 1 : 0;
    }
}
