/*
 * Palladium action that switches on one named psychosis behaviour for the episode a player is in.
 * The codec decodes a single behaviour name through the constructor, which passes it to
 * Cyberpsychosis.requireBehaviour before storing it. At run time execute reads the session that
 * EpisodeProgram.context put into the data context and forwards player, session and behaviour to
 * Cyberpsychosis.activate. The nested Serializer ties the codec to the serializer registered in
 * FenviliaAbilities and supplies its documentation text.
 */
package net.fenvilia.cybernetics.psychosis;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerPlayer;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/**
 * Activates a registered psychosis behaviour in the current episode. The entity on the context
 * is the player; the episode is the {@link EpisodeProgram#SESSION} context value.
 */
public final class PsychosisBehaviourAction extends Action {
    /**
     * Every decoded action goes through the constructor, so the behaviour check runs when
     * EpisodeProgram compiles an episode's action lists.
     */
    public static final MapCodec<PsychosisBehaviourAction> CODEC =
            RecordCodecBuilder.mapCodec(i -> i.group(
                    Codec.STRING.fieldOf("behaviour").forGetter(a -> a.behaviour)
            ).apply(i, PsychosisBehaviourAction::new));

    private final String behaviour;

    public PsychosisBehaviourAction(String behaviour) {
        Cyberpsychosis.requireBehaviour(behaviour);
        this.behaviour = behaviour;
    }

    @Override
    public boolean execute(DataContext context) {
        Cyberpsychosis.Session session = context.get(EpisodeProgram.SESSION);
        // Returns false when the context has no session, such as one built by
        // EpisodeProgram.eligible, or when its entity is not a server player; otherwise it returns
        // whatever activate reports.
        return session != null && context.getEntity() instanceof ServerPlayer player
                && Cyberpsychosis.activate(player, session, behaviour);
    }

    @Override
    public ActionSerializer<?> getSerializer() {
        // Resolved through the registry holder each time, so the serializer must be registered
        // before actions are serialised.
        return FenviliaAbilities.PSYCHOSIS_BEHAVIOUR.get();
    }

    public static final class Serializer extends ActionSerializer<PsychosisBehaviourAction> {
        @Override public MapCodec<PsychosisBehaviourAction> codec() { return PsychosisBehaviourAction.CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Action, PsychosisBehaviourAction> builder,
                HolderLookup.Provider registries) {
            // The description and field text only feed generated documentation; they do not affect
            // parsing.
            builder.setDescription("Activates a private perception/input behaviour for the current "
                    + "cyberpsychosis episode. Idempotent per episode; its tick and cleanup are "
                    + "owned by that episode. Requires an episode context and its player as entity.");
            builder.add("behaviour", TYPE_STRING, "Registered behaviour: misidentification, hijacking, "
                    + "blackout, phantom, drift or fixation.");
        }
    }
}
