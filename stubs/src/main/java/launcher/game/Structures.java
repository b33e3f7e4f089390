// Part of the stand-in host: the game's own structures (one village, spread over the overworld) and its /locate structure command.
package launcher.game;

import static net.minecraft.commands.Commands.argument;
import static net.minecraft.commands.Commands.literal;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.List;
import java.util.Random;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceOrTagKeyArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/**
 * The game's data registers its structures and the sets that place them; here one village,
 * {@code minecraft:village_plains} of the set {@code minecraft:villages}, which may start in one
 * chunk of each 34 by 34 chunk region (never in its last 8 rows and columns), picked at random per
 * region. {@code /locate structure <structure>} finds the nearest start within 100 chunks.
 */
final class Structures {
    private static final int SPACING = 34;
    private static final int SEPARATION = 8;
    private static final int SALT = 10387312;
    private static final int RADIUS = 100;
    private static final DynamicCommandExceptionType NOT_FOUND =
            new DynamicCommandExceptionType(id -> Component.literal("Could not find a structure of type \"" + id + "\" nearby"));

    private Structures() {
    }

    /** Registers the structures and their sets, and the flat world's biome, as the game loads its built-in data before any level. */
    static void bootstrap() {
        Registry.forKey(Registries.BIOME).register(Identifier.withDefaultNamespace("plains"), new net.minecraft.world.level.biome.Biome());
        Holder<Structure> village = Registry.forKey(Registries.STRUCTURE).register(Identifier.withDefaultNamespace("village_plains"), new Structure());
        Registry.forKey(Registries.STRUCTURE_SET).register(Identifier.withDefaultNamespace("villages"),
                new StructureSet(List.of(new StructureSet.StructureSelectionEntry(village, 1)), new StructurePlacement() {
                    @Override
                    protected boolean isPlacementChunk(ChunkGeneratorStructureState state, int x, int z) {
                        int regionX = Math.floorDiv(x, SPACING);
                        int regionZ = Math.floorDiv(z, SPACING);
                        // The seed is built from the region alone and `state` goes unused, so
                        // villages start in the same chunks in every world. The game also mixes in
                        // the world seed.
                        Random random = new Random(regionX * 341873128712L + regionZ * 132897987541L + SALT);
                        return x == regionX * SPACING + random.nextInt(SPACING - SEPARATION)
                                && z == regionZ * SPACING + random.nextInt(SPACING - SEPARATION);
                    }
                }));
    }

    /** The game's {@code /locate structure <structure>} (an id or a #tag), for operators. */
    static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(literal("locate").requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(literal("structure").then(argument("structure", ResourceOrTagKeyArgument.resourceOrTagKey(Registries.STRUCTURE))
                        .executes(c -> locate(c.getSource(), ResourceOrTagKeyArgument.getResourceOrTagKey(c, "structure", Registries.STRUCTURE, NOT_FOUND))))));
    }

    /** The nearest chunk, by horizontal distance from the source, where a set that holds the structure starts. */
    private static int locate(CommandSourceStack source, ResourceOrTagKeyArgument.Result<Structure> structure) throws CommandSyntaxException {
        Registry<Structure> structures = Registry.forKey(Registries.STRUCTURE);
        List<Holder<Structure>> wanted = structure.tag() != null
                ? structures.get(structure.tag()).map(set -> set.stream().toList()).orElse(List.of())
                : structures.get(structure.key()).<List<Holder<Structure>>>map(List::of).orElse(List.of());
        ChunkGeneratorStructureState state = source.getLevel().getChunkSource().getGeneratorState();
        BlockPos origin = BlockPos.containing(source.getPosition());
        ChunkPos center = ChunkPos.containing(origin);
        BlockPos nearest = null;
        for (Holder<StructureSet> set : state.possibleStructureSets()) {
            if (set.value().structures().stream().noneMatch(entry -> wanted.contains(entry.structure()))) continue;
            for (int x = center.x() - RADIUS; x <= center.x() + RADIUS; x++) {
                for (int z = center.z() - RADIUS; z <= center.z() + RADIUS; z++) {
                    // Any placement chunk counts as a find here. The game's locate also checks
                    // that the structure can really start in that chunk before reporting it.
                    if (!set.value().placement().isStructureChunk(state, x, z)) continue;
                    BlockPos pos = set.value().placement().getLocatePos(new ChunkPos(x, z));
                    if (nearest == null || distance(origin, pos) < distance(origin, nearest)) nearest = pos;
                }
            }
        }
        if (nearest == null) throw NOT_FOUND.create(structure.asPrintable());
        BlockPos found = nearest;
        int blocks = (int) Math.floor(distance(origin, found));
        source.sendSuccess(() -> Component.literal("The nearest " + structure.asPrintable() + " is at [" + found.getX() + ", ~, " + found.getZ()
                + "] (" + blocks + " blocks away)"), false);
        return blocks;
    }

    private static double distance(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }
}
