// Stand-in for Palladium's Action: only the members Fenvilia uses.
package net.threetag.palladium.logic.action;

import com.mojang.serialization.Codec;
import java.util.List;
import net.threetag.palladium.logic.context.DataContext;
import net.threetag.palladium.registry.PalladiumRegistries;
import net.threetag.palladium.registry.SerializerDispatch;

public abstract class Action {
    /** One action by its "type". */
    public static final Codec<Action> CODEC = SerializerDispatch.codec(PalladiumRegistries.ACTION_SERIALIZER,
            Action::getSerializer, ActionSerializer::codec);
    /** A list of actions. */
    public static final Codec<List<Action>> LIST_CODEC = CODEC.listOf();

    /** Does the action; returns whether it did anything. */
    public abstract boolean execute(DataContext context);

    public abstract ActionSerializer<?> getSerializer();

    /** Runs this action in the context. */
    public boolean run(DataContext context) {
        return this.execute(context);
    }

    /** Runs every action in order in the same context. */
    public static void runList(List<Action> actions, DataContext context) {
        for (Action action : actions) {
            action.run(context);
        }
    }
}
