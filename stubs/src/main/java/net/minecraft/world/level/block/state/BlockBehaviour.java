// Stand-in for Minecraft's BlockBehaviour: only the members Fenvilia uses.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    /** How slippery the block is to walk on (0.6 for most blocks, more for ice). */
    public float getFriction() {
        return properties.friction;
    }
    /** How well the block resists explosions. */
    public float getExplosionResistance() {
        return properties.explosionResistance;
    }
    /** Called when a neighbouring block changed; the default does nothing. */
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock,
            net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) {
    }
    /** The block's settings: hardness, sounds, friction, push reaction and so on. */
    protected final Properties properties;

    /** Whether this is an air block. */
    final boolean isAir;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
        this.isAir = properties.isAir;
    }

    /** The codec that rebuilds this block from its properties. */
    protected abstract MapCodec<? extends Block> codec();

    /** Called after the block is placed in place of {@code oldState}. */
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
    }

    /** Runs a tick scheduled for this block. */
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    /** Called after the block was removed; the default does nothing more. */
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
    }

    /** How much light the block takes away: none for blocks that do not occlude, else all. */
    protected int getLightDampening(BlockState state) {
        // Minecraft gives 15 only to solid-render blocks and 0 or 1 to the rest by skylight; here
        // occlusion alone decides.
        return properties.canOcclude ? 15 : 0;
    }

    /** The outline shape; a full block by default. */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.block();
    }

    /** The collision shape; the outline shape by default. */
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getShape(state, level, pos, context);
    }

    /** Using the block with an empty hand; passes by default. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** The state after a neighbour changed; unchanged by default. */
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
            Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        return state;
    }

    protected boolean isSignalSource(BlockState state) {
        return false;
    }

    /** The redstone power the block sends out towards {@code direction}; none by default. */
    protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    /**
     * An explosion hit the block: it is replaced by its fluid (or air). The stand-in's blocks
     * leave no drops in explosions, so {@code drops} is given nothing by default.
     */
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, net.minecraft.world.level.Explosion explosion,
            java.util.function.BiConsumer<net.minecraft.world.item.ItemStack, BlockPos> drops) {
        if (state.isAir()) return;
        level.setBlock(pos, state.getFluidState().createLegacyBlock(), net.minecraft.world.level.block.Block.UPDATE_ALL);
    }

    /** The strong redstone power the block sends out towards {@code direction}; none by default. */
    protected int getDirectSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
        return 0;
    }

    /** Whether random ticks reach the block; a block that grows or decays says yes. */
    protected boolean isRandomlyTicking(BlockState state) {
        return false;
    }

    /** What a random tick does to the block; nothing by default. */
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    protected boolean hasAnalogOutputSignal(BlockState state) {
        return false;
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        return true;
    }

    protected FluidState getFluidState(BlockState state) {
        return FluidState.EMPTY;
    }
    public static class BlockStateBase {
        /** How the block is drawn. */
        public RenderShape getRenderShape() {
            return owner.getRenderShape(asState());
        }

        /** Whether the block fills its space and hides what is behind it. */
        public boolean isSolidRender() {
            return owner.properties.canOcclude && getRenderShape() == RenderShape.MODEL;
        }

        /** Fire reached the block: the block reacts (TNT is primed). */
        public void onCaughtFire(Level level, BlockPos pos, net.minecraft.core.Direction face, net.minecraft.world.entity.LivingEntity igniter) {
            owner.onCaughtFire(asState(), level, pos, face, igniter);
        }

        /** Lets the block react to being placed in place of {@code oldState}. */
        public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
            owner.onPlace(asState(), level, pos, oldState, movedByPiston);
        }

        /** Lets the block react to having been removed. */
        public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
            owner.affectNeighborsAfterRemoval(asState(), level, pos, movedByPiston);
        }

        /** Lets the block react to a change of a neighbouring block. */
        public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock,
                net.minecraft.world.level.redstone.Orientation orientation, boolean movedByPiston) {
            owner.neighborChanged(asState(), level, pos, neighborBlock, orientation, movedByPiston);
        }

        /** Runs a scheduled tick of the block. */
        public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.tick(asState(), level, pos, random);
        }
        private final Block owner;

        private final Map<Property<?>, Object> values;

        private final StateDefinition definition;

        protected BlockStateBase(Block owner, Map<Property<?>, Object> values, StateDefinition definition) {
            this.owner = owner;
            this.values = values;
            this.definition = definition;
        }

        private BlockState asState() {
            return (BlockState) this;
        }

        public Block getBlock() {
            return owner;
        }

        public boolean is(Block block) {
            return owner == block;
        }

        /** Whether the block is in the tag, as bound in the block registry. */
        public boolean is(TagKey<Block> tag) {
            return BuiltInRegistries.BLOCK.get(tag)
                    .map(set -> set.stream().anyMatch(holder -> holder.value() == owner))
                    .orElse(false);
        }

        /** Whether the block keeps a block entity. */
        public boolean hasBlockEntity() {
            return owner instanceof net.minecraft.world.level.block.EntityBlock;
        }

        /** The block's collision shape here for the asking context; air and fluids have none. */
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
            if (isAir() || owner instanceof net.minecraft.world.level.block.LiquidBlock) return new VoxelShape(java.util.List.of());
            return owner.getCollisionShape(asState(), level, pos, context);
        }

        /** The block's collision shape here; air and fluids have none. */
        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
            return getCollisionShape(level, pos, CollisionContext.of(null));
        }

        /** The sounds the block makes. */
        public net.minecraft.world.level.block.SoundType getSoundType(net.minecraft.world.level.LevelReader level, BlockPos pos,
                net.minecraft.world.entity.Entity entity) {
            // Reads the properties directly, so the block itself is never asked, unlike NeoForge,
            // which calls the block.
            return ((BlockBehaviour) owner).properties.soundType;
        }

        /** How much light the block takes away (0 to 15). */
        public int getLightDampening() {
            return owner.getLightDampening(asState());
        }

        /** The tint the block gives a beacon beam passing through, or null; only stained glass tints one, and the stand-in has none. */
        public Integer getBeaconColorMultiplier(net.minecraft.world.level.LevelReader level, BlockPos pos, BlockPos beaconPos) {
            return null;
        }

        public boolean isAir() {
            return ((BlockBehaviour) owner).isAir;
        }

        /** A player right-clicked the block with an empty hand (or the item did nothing). */
        public InteractionResult useWithoutItem(Level level, net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
            return owner.useWithoutItem(asState(), level, hit.getBlockPos(), player, hit);
        }

        /** Whether placing a block here may overwrite this state (air and replaceable blocks such as snow layers or water). */
        public boolean canBeReplaced() {
            return isAir() || owner.properties.replaceable;
        }

        /** Whether the placement in the context may overwrite this state. */
        public boolean canBeReplaced(net.minecraft.world.item.context.BlockPlaceContext context) {
            // The context is ignored; in Minecraft a replaceable block cannot be replaced by a
            // stack of its own item.
            return canBeReplaced();
        }

        /** Whether the block counts as solid ground: not air, not a fluid, not replaceable. */
        public boolean isSolid() {
            return !canBeReplaced() && !(owner instanceof net.minecraft.world.level.block.LiquidBlock);
        }

        public boolean hasProperty(Property<?> property) {
            return values.containsKey(property);
        }

        /** The state's properties, in the order the block declared them. */
        public Collection<Property<?>> getProperties() {
            return values.keySet();
        }

        /** The value of a property; throws if the block has no such property. */
        @SuppressWarnings("unchecked")
        public <T> T getValue(Property<T> property) {
            Object value = values.get(property);
            if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + owner);
            return (T) value;
        }

        /** The state that differs from this one only in {@code property}; throws if the block lacks it. */
        public <T, V extends T> BlockState setValue(Property<T> property, V value) {
            if (!values.containsKey(property)) {
                throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + owner);
            }
            Map<Property<?>, Object> changed = new LinkedHashMap<>(values);
            changed.put(property, value);
            BlockState state = definition.state(changed);
            if (state == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + owner);
            return state;
        }

        public boolean isSignalSource() {
            return owner.isSignalSource(asState());
        }

        public int getSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getSignal(asState(), level, pos, direction);
        }

        public int getDirectSignal(BlockGetter level, BlockPos pos, Direction direction) {
            return owner.getDirectSignal(asState(), level, pos, direction);
        }

        public void onExplosionHit(ServerLevel level, BlockPos pos, net.minecraft.world.level.Explosion explosion,
                java.util.function.BiConsumer<net.minecraft.world.item.ItemStack, BlockPos> drops) {
            owner.onExplosionHit(asState(), level, pos, explosion, drops);
        }

        public boolean isRandomlyTicking() {
            return owner.isRandomlyTicking(asState());
        }

        public void randomTick(ServerLevel level, BlockPos pos, RandomSource random) {
            owner.randomTick(asState(), level, pos, random);
        }

        public boolean hasAnalogOutputSignal() {
            return owner.hasAnalogOutputSignal(asState());
        }

        public boolean canSurvive(LevelReader level, BlockPos pos) {
            return owner.canSurvive(asState(), level, pos);
        }

        /** Whether the block drops only when mined with the right tool. */
        public boolean requiresCorrectToolForDrops() {
            return owner.properties.requiresCorrectToolForDrops;
        }

        /**
         * The share of the block one tick of mining breaks: the held item's speed over the
         * hardness, divided by 30 when the player gets drops and by 100 when not; unbreakable
         * blocks give 0.
         */
        public float getDestroyProgress(net.minecraft.world.entity.player.Player player, BlockGetter level, BlockPos pos) {
            float hardness = getDestroySpeed(level, pos);
            if (hardness == -1.0F) return 0.0F;
            float speed = player.getDestroySpeed(asState(), pos);
            boolean harvest = !requiresCorrectToolForDrops()
                    || net.neoforged.neoforge.event.EventHooks.doPlayerHarvestCheck(player, asState(), level, pos);
            return speed / hardness / (harvest ? 30.0F : 100.0F);
        }

        /** The block's hardness; -1 for unbreakable blocks. */
        public float getDestroySpeed(BlockGetter level, BlockPos pos) {
            return owner.properties.destroyTime;
        }

        /** The fluid in this state; blocks without a fluid hold the empty fluid. */
        public FluidState getFluidState() {
            return owner.getFluidState(asState());
        }
    }
    public static class Properties {
        boolean isAir;

        /** Marks the block as air. */
        public Properties air() {
            isAir = true;
            return this;
        }
        boolean replaceable;

        /** Lets other blocks be placed over this one (snow layers, water, short grass). */
        public Properties replaceable() {
            replaceable = true;
            return this;
        }
        MapColor mapColor = MapColor.STONE;

        SoundType soundType = SoundType.STONE;

        float destroyTime;

        float explosionResistance;

        float friction = 0.6F;

        boolean canOcclude = true;

        boolean requiresCorrectToolForDrops;

        PushReaction pushReaction = PushReaction.NORMAL;

        /** Fresh properties: stone colour and sound, instantly broken, 0.6 friction. */
        public static Properties of() {
            return new Properties();
        }

        public Properties mapColor(MapColor color) {
            mapColor = color;
            return this;
        }

        public Properties sound(SoundType sound) {
            soundType = sound;
            return this;
        }

        /** Sets the hardness (time to break) and the blast resistance. */
        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        /** Sets hardness and blast resistance to the same value. */
        public Properties strength(float strength) {
            return strength(strength, strength);
        }

        public Properties friction(float friction) {
            this.friction = friction;
            return this;
        }

        /** The block does not hide its neighbours' faces. */
        public Properties noOcclusion() {
            canOcclude = false;
            return this;
        }

        /** The block drops only when mined with the right tool. */
        public Properties requiresCorrectToolForDrops() {
            requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties pushReaction(PushReaction reaction) {
            pushReaction = reaction;
            return this;
        }
    }
}
