// Stand-in for Minecraft's LocalPlayer: only the members Fenvilia uses.
package net.minecraft.client.player;

public class LocalPlayer extends net.minecraft.client.player.AbstractClientPlayer {
    /** For stand-in subclasses built without a level or profile. */
    protected LocalPlayer() {
    }

    /** The client's own player, in the client level. */
    public LocalPlayer(net.minecraft.client.multiplayer.ClientLevel level, com.mojang.authlib.GameProfile profile) {
        super(level, profile);
    }
    /**
     * The local player's movement step: pushed out of blocks it is stuck in, then moved by the
     * movement keys as {@link #modifyInput} scales them (no sprinting while an item slows it).
     */
    @Override
    public void aiStep() {
        if (level() == null) return;
        if (!noPhysics) {
            double half = getBbWidth() * 0.35;
            moveTowardsClosestSpace(getX() - half, getZ() + half);
            moveTowardsClosestSpace(getX() - half, getZ() - half);
            moveTowardsClosestSpace(getX() + half, getZ() - half);
            moveTowardsClosestSpace(getX() + half, getZ() + half);
        }
        // Minecraft's step also reads the keys and handles jumping, flying and sprinting; here
        // only the stored move vector moves the player.
        net.minecraft.world.phys.Vec2 move = modifyInput(input.getMoveVector());
        if (isSprinting() && isSlowDueToUsingItem()) setSprinting(false);
        travel(new net.minecraft.world.phys.Vec3(move.x, 0.0, move.y));
    }

    /** When the column at ({@code x}, {@code z}) suffocates, nudges the player toward the nearest free side. */
    private void moveTowardsClosestSpace(double x, double z) {
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.containing(x, getY(), z);
        if (!suffocatesAt(pos)) return;
        double dx = x - pos.getX();
        double dz = z - pos.getZ();
        net.minecraft.core.Direction best = null;
        double closest = Double.MAX_VALUE;
        for (net.minecraft.core.Direction side : new net.minecraft.core.Direction[] {net.minecraft.core.Direction.WEST,
                net.minecraft.core.Direction.EAST, net.minecraft.core.Direction.NORTH, net.minecraft.core.Direction.SOUTH}) {
            double along = side.getAxis() == net.minecraft.core.Direction.Axis.X ? dx : dz;
            double distance = (side.getStepX() + side.getStepZ()) > 0 ? 1.0 - along : along;
            if (distance < closest && !suffocatesAt(pos.relative(side))) {
                closest = distance;
                best = side;
            }
        }
        if (best == null) return;
        net.minecraft.world.phys.Vec3 motion = getDeltaMovement();
        if (best.getAxis() == net.minecraft.core.Direction.Axis.X) setDeltaMovement(0.1 * best.getStepX(), motion.y, motion.z);
        else setDeltaMovement(motion.x, motion.y, 0.1 * best.getStepZ());
    }

    /** Whether the player's body height in the column of {@code pos} overlaps a suffocating block. */
    private boolean suffocatesAt(net.minecraft.core.BlockPos pos) {
        net.minecraft.world.phys.AABB box = getBoundingBox();
        net.minecraft.world.phys.AABB column = new net.minecraft.world.phys.AABB(pos.getX(), box.minY, pos.getZ(), pos.getX() + 1.0, box.maxY, pos.getZ() + 1.0).deflate(1.0E-7);
        return level().collidesWithSuffocatingBlock(this, column);
    }

    /**
     * Drops one item of the selected slot, or the whole stack; true when something was dropped.
     * The server spawns the dropped item; the stand-in client has no connection to tell it.
     */
    public boolean drop(boolean fullStack) {
        net.minecraft.world.item.ItemStack selected = getInventory().getSelectedItem();
        if (selected.isEmpty()) return false;
        return !getInventory().removeItem(getInventory().getSelectedSlot(), fullStack ? selected.getCount() : 1).isEmpty();
    }

    /** Scales the movement keys: slightly always, and by the used item's factor while using one (not when riding). */
    private net.minecraft.world.phys.Vec2 modifyInput(net.minecraft.world.phys.Vec2 input) {
        if (input.lengthSquared() == 0.0F) return input;
        net.minecraft.world.phys.Vec2 scaled = input.scale(0.98F);
        if (isUsingItem() && !isPassenger()) {
            scaled = scaled.scale(getUseItem().getOrDefault(net.minecraft.core.component.DataComponents.USE_EFFECTS,
                    net.minecraft.world.item.component.UseEffects.DEFAULT).speedMultiplier());
        }
        // Minecraft also slows sneaking movement here; this stub does not.
        return scaled;
    }

    /** Whether the item in use keeps the player from sprinting. */
    public boolean isSlowDueToUsingItem() {
        return isUsingItem() && !getUseItem().getOrDefault(net.minecraft.core.component.DataComponents.USE_EFFECTS,
                net.minecraft.world.item.component.UseEffects.DEFAULT).canSprint();
    }
    /** The movement keys read this tick. */
    public ClientInput input = new ClientInput();

}
