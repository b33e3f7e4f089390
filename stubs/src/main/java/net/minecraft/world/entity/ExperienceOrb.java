// Stand-in for Minecraft's ExperienceOrb: only the members Fenvilia uses.
package net.minecraft.world.entity;

/** An orb carrying experience points. */
public class ExperienceOrb extends net.minecraft.world.entity.Entity {
    /** How many orbs of this value this one stands for (orbs of equal value merge). */
    private int count = 1;
    private int value;

    public ExperienceOrb(net.minecraft.world.level.Level level, double x, double y, double z, int value) {
        super(EntityType.EXPERIENCE_ORB, level);
        setPos(x, y, z);
        this.value = value;
    }

    /** Drops {@code amount} points of experience at {@code position} as an orb; nothing for none. */
    public static void award(net.minecraft.server.level.ServerLevel level, net.minecraft.world.phys.Vec3 position, int amount) {
        // One orb of the whole amount here; the game splits it into several orbs of set sizes.
        if (amount > 0) level.addFreshEntity(new ExperienceOrb(level, position.x, position.y, position.z, amount));
    }

    /** A player touching the orb picks it up, unless a listener of NeoForge's pickup event cancels it. */
    @Override
    public void tick() {
        super.tick();
        if (level() == null || level().isClientSide() || isRemoved()) return;
        for (net.minecraft.world.entity.player.Player player : level().getEntitiesOfClass(net.minecraft.world.entity.player.Player.class,
                getBoundingBox().inflate(1.0, 0.5, 1.0), player -> player.isAlive() && !player.isSpectator())) {
            if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerXpEvent.PickupXp(player, this)).isCanceled()) continue;
            player.giveExperiencePoints(value);
            if (--count <= 0) {
                discard();
                return;
            }
        }
    }

    /** The experience points the orb holds. */
    public int getValue() {
        return value;
    }
}
