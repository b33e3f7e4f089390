/*
 * Defines an ability that manages a group of companions spawned for the entity that uses it,
 * grouped by owner and channel. On the first server-side tick, it finds the owner's living
 * companions in that channel across every loaded level. It may discard them, and unless only
 * removal is requested, it spawns new ones up to a cap. The same lookup runs again on the last
 * tick to discard the group when removal on stop is enabled. The codec builds the ability from its
 * settings, and the nested serializer exposes that codec together with per-setting documentation.
 */
package net.fenvilia.power.ability.combat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.fenvilia.entity.CompanionSettings;
import net.fenvilia.entity.HumanoidCompanion;
import net.fenvilia.entity.FenviliaEntities;
import net.fenvilia.power.GeneticPowers;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.power.FenviliaAbilitySerializer;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.power.ability.Ability;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.AbilityProperties;
import net.threetag.palladium.power.ability.AbilitySerializer;
import net.threetag.palladium.power.ability.AbilityStateManager;
import net.threetag.palladium.power.energybar.EnergyBarUsage;

public final class SummonAllyAbility extends Ability {

    /**
     * Every field is optional and falls back to the default shown. intRange makes a count outside
     * 1–16 or a max_owned outside 1–64 fail to decode rather than being clamped. apply passes the
     * fields to the constructor by position, so their order must match its parameters.
     */
    public static final MapCodec<SummonAllyAbility> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            CompanionSettings.CODEC.optionalFieldOf("companion", CompanionSettings.DEFAULT).forGetter(a -> a.settings),
            Codec.STRING.optionalFieldOf("channel", "default").forGetter(a -> a.channel),
            Codec.BOOL.optionalFieldOf("copy_attributes", false).forGetter(a -> a.copyAttributes),
            Codec.BOOL.optionalFieldOf("remove", false).forGetter(a -> a.remove),
            Codec.BOOL.optionalFieldOf("replace_existing", false).forGetter(a -> a.replace),
            Codec.BOOL.optionalFieldOf("remove_on_stop", false).forGetter(a -> a.removeOnStop),
            Codec.intRange(1, 16).optionalFieldOf("count", 1).forGetter(a -> a.count),
            Codec.intRange(1, 64).optionalFieldOf("max_owned", 8).forGetter(a -> a.maximum),
            propertiesCodec(), stateCodec(), energyBarUsagesCodec()).apply(instance, SummonAllyAbility::new));

    private final CompanionSettings settings;
    private final String channel;
    private final boolean copyAttributes;
    private final boolean remove;
    private final boolean replace;
    private final boolean removeOnStop;
    private final int count;
    /**
     * Caps the group size counted at activation, not the number spawned in one activation.
     */
    private final int maximum;

    public SummonAllyAbility(CompanionSettings settings, String channel, boolean copyAttributes,
                             boolean remove,
                             boolean replace, boolean removeOnStop, int count, int maximum, AbilityProperties properties,
                             AbilityStateManager state, List<EnergyBarUsage> usages) {
        super(properties, state, usages);
        this.settings = settings;
        this.channel = channel;
        this.copyAttributes = copyAttributes;
        this.remove = remove;
        this.replace = replace;
        this.removeOnStop = removeOnStop;
        this.count = count;
        this.maximum = maximum;
    }

    @Override
    public AbilitySerializer<?> getSerializer() {
        return FenviliaAbilities.SUMMON_ALLY.get();
    }

    // Living companions of this owner and channel across all loaded levels.
    private List<HumanoidCompanion> owned(LivingEntity owner, ServerLevel level) {
        var result = new ArrayList<HumanoidCompanion>();
        // Each call walks every entity in every loaded level, so its cost grows with the total
        // number of loaded entities.
        for (var world : level.getServer().getAllLevels()) {
            for (var entity : world.getAllEntities()) {
                if (entity instanceof HumanoidCompanion companion && companion.isAlive() && companion.isOwnedBy(owner) && companion.channel().equals(channel)) {
                    result.add(companion);
                }
            }
        }
        return result;
    }

    @Override
    public void firstTick(LivingEntity entity, AbilityInstance<?> instance) {
        // On a client level nothing happens, so spawning and removal run only on the server.
        if (!(entity.level() instanceof ServerLevel level)) return;
        var current = owned(entity, level);
        if (remove || replace) {
            current.forEach(Entity::discard);
            // Clearing the list makes the cap below treat the group as empty, so a replacement
            // spawns a full count.
            current.clear();
        }
        // When both remove and replace are set, remove wins and nothing is spawned.
        if (remove) return;

        // The loop spawns min(count, maximum minus existing) companions. For example, with count
        // 3, max 8 and 7 existing, it spawns 1. With 8 or more existing, the bound is zero or
        // negative and none spawn.
        for (int i = 0; i < Math.min(count, maximum - current.size()); i++) {
            var companion = FenviliaEntities.COMPANION.get().create(level, EntitySpawnReason.TRIGGERED);
            // A failed create skips that slot without a retry, so fewer than the computed number
            // may appear.
            if (companion == null) continue;
            // The owner and channel set here are what owned() later matches on, so this must
            // happen for the companion to count toward the cap or be removed.
            companion.configure(entity, channel, settings);
            // Allies line up 0.7 blocks apart along x and 1 block out along z from the owner; for
            // example, index 2 lands at x+1.4, z+1.0.
            companion.setPos(entity.position().add(i * 0.7, 0, 1.0));
            if (copyAttributes) companion.copyAttributesFrom(entity);
            level.addFreshEntity(companion);
            // Each configured power id is granted by its string form only after the companion has
            // been added to the level.
            for (var id : settings.powers()) GeneticPowers.setPower(companion, id.toString(), true);
        }
    }

    @Override
    public void lastTick(LivingEntity entity, AbilityInstance<?> instance) {
        // This discards every matching living companion of the owner and channel, including those
        // from earlier activations.
        if (removeOnStop && entity.level() instanceof ServerLevel level) owned(entity, level).forEach(Entity::discard);
    }

    /**
     * getSerializer returns the registered instance of this class, which hands Palladium the
     * shared codec and the setting descriptions.
     */
    public static final class Serializer extends FenviliaAbilitySerializer<SummonAllyAbility> {
        @Override public MapCodec<SummonAllyAbility> codec() { return CODEC; }
        @Override public void addDocumentation(CodecDocumentationBuilder<Ability, SummonAllyAbility> builder,
                                               HolderLookup.Provider provider) {
            builder.setDescription("Spawns or removes owned humanoid companions by channel. One real humanoid entity per ally, with vanilla tameable AI, owner skin/name and ordinary Palladium powers/layers/trails.");
            builder.add("companion", SettingType.simple("object"), "Stats, lifetime_ticks (0 is indefinite), follow_owner/defend_owner/retaliate/wander, follow_start/stop, copy_equipment, show_name, invulnerable, no_gravity and powers.");
            builder.add("channel", TYPE_STRING, "Owner-specific group name, shared with the removal ability.");
            builder.add("copy_attributes", TYPE_BOOLEAN, "Snapshot the owner's supported Minecraft attributes at spawn, including current modifiers. Overrides companion health/damage/speed and starts at full health. Preserves modifier IDs to avoid duplicating the same equipment/power bonus; saved normally, without ongoing synchronization or copying genes.");
            builder.add("remove", TYPE_BOOLEAN, "Remove loaded companions in this owner/channel group instead of spawning.");
            builder.add("replace_existing", TYPE_BOOLEAN, "Remove existing group before spawning.");
            builder.add("remove_on_stop", TYPE_BOOLEAN, "Remove the group when this ability stops.");
            builder.add("count", SettingType.intRange(1, 16), "Companions per activation; defaults to 1.");
            builder.add("max_owned", SettingType.intRange(1, 64), "Maximum loaded companions in this owner/channel group; defaults to 8.");
        }
    }
}
