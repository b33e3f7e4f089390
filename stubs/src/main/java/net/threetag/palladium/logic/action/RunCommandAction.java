// Stand-in for Palladium's RunCommandAction: only the members Fenvilia uses.
package net.threetag.palladium.logic.action;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.permissions.PermissionSet;
import net.threetag.palladium.logic.context.DataContext;

public class RunCommandAction extends Action {
    private static final ActionSerializer<RunCommandAction> SERIALIZER = new ActionSerializer<>() {
        @Override
        public MapCodec<RunCommandAction> codec() {
            return Codec.STRING.fieldOf("command").xmap(RunCommandAction::new, action -> action.command);
        }
    };

    private final String command;

    /** Runs a command as the context entity, at gamemaster level, with its output suppressed. */
    public RunCommandAction(String command) {
        this.command = command;
    }

    @Override
    public boolean execute(DataContext context) {
        if (!(context.getLevel() instanceof ServerLevel level) || context.getEntity() == null) return false;
        CommandSourceStack source = context.getEntity().createCommandSourceStackForNameResolution(level)
                .withSuppressedOutput().withMaximumPermission(new PermissionSet(Commands.LEVEL_GAMEMASTERS));
        level.getServer().getCommands().performPrefixedCommand(source, this.command);
        return true;
    }

    @Override
    public ActionSerializer<?> getSerializer() {
        return SERIALIZER;
    }
}
