package net.fenvilia.cybernetics.psychosis;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.effect.MobEffect;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/// `fenvilia:episode_effect`: applies a registered effect to the context entity for the rest of
/// the active episode, without particles. Existing effects are never downgraded by a shorter or
/// weaker incoming one; session cleanup removes only this application and restores the superseded
/// effect for its remaining duration. Only a valid active episode context can create a cleanup
/// obligation.
public final class EpisodeEffectAction extends Action {
	public static final MapCodec<EpisodeEffectAction> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			MobEffect.CODEC.fieldOf("effect").forGetter(action -> action.effect),
			Codec.intRange(0, 255).optionalFieldOf("amplifier", 0).forGetter(action -> action.amplifier)
	).apply(instance, EpisodeEffectAction::new));
	private final Holder<MobEffect> effect;
	private final int amplifier;

	public EpisodeEffectAction(Holder<MobEffect> effect, int amplifier) {
		this.effect = effect;
		this.amplifier = amplifier;
	}

	@Override
	public boolean execute(DataContext context) {
		Cyberpsychosis.Session session = context.get(EpisodeProgram.SESSION);
		// Outside a live episode context this does nothing and returns false, so no cleanup is
		// ever registered without a session that will run it.
		if (session == null || context.getLivingEntity() == null || session.closed()) return false;
		// The helper may skip the application when a stronger or longer effect exists, but the
		// action still reports success.
		Cyberpsychosis.effect(context.getLivingEntity(), session, this.effect, this.amplifier);
		return true;
	}

	@Override
	public ActionSerializer<?> getSerializer() { return FenviliaAbilities.EPISODE_EFFECT.get(); }

	public static final class Serializer extends ActionSerializer<EpisodeEffectAction> {
		@Override public MapCodec<EpisodeEffectAction> codec() { return CODEC; }
		@Override public void addDocumentation(CodecDocumentationBuilder<Action, EpisodeEffectAction> builder,
				HolderLookup.Provider registries) {
			builder.setDescription("Applies any registered effect to the context entity for the remaining episode duration, without particles. Preserves stronger preexisting effects and cleans up only its own application on every episode exit. Requires an active cyberpsychosis context.");
			builder.add("effect", TYPE_STRING, "Registered mob effect.");
			builder.addOptional("amplifier", SettingType.simple("Integer"), "Zero-based amplifier.", 0);
		}
	}
}
