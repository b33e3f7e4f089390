/*
 * Clears breeding cooldowns on the context's living entity by delegating to
 * BreedingCooldowns.reset and returning its result. The action has no settings, so a single shared
 * instance is used and the unit codec always decodes to it.
 */
package net.fenvilia.power.action;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.entity.BreedingCooldowns;
import net.fenvilia.power.FenviliaAbilities;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.context.DataContext;

public final class ResetBreedingCooldownAction extends Action {
    /**
     * The constructor is private, so this is the only instance.
     */
    public static final ResetBreedingCooldownAction INSTANCE = new ResetBreedingCooldownAction();

    private ResetBreedingCooldownAction() {
    }

    @Override
    public boolean execute(DataContext context) {
        LivingEntity target = context.getLivingEntity();
        // With no living entity in the context, reset is never called and the result is false;
        // otherwise it is whatever reset reports.
        return target != null && BreedingCooldowns.reset(target);
    }

    @Override
    public ActionSerializer<?> getSerializer() {
        return FenviliaAbilities.RESET_BREEDING_COOLDOWN.get();
    }

    public static final class Serializer extends ActionSerializer<ResetBreedingCooldownAction> {
        @Override
        public MapCodec<ResetBreedingCooldownAction> codec() {
            // The unit codec writes no fields and decodes any map, even one with extra keys, to
            // INSTANCE.
            return MapCodec.unit(INSTANCE);
        }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Action, ResetBreedingCooldownAction> b,
                HolderLookup.Provider p) {
            b.setDescription("Clears the current adult living target's vanilla breeding cooldown and existing "
                    + "Fenvilia family cooldown. Does not mature babies, enter love mode, find a mate, spawn "
                    + "offspring or bypass player consent. No scan, stamina charge or passive listener; "
                    + "targeting and costs belong to the caller.");
        }
    }
}
