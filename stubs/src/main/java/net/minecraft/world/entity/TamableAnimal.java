// Stand-in for Minecraft's TamableAnimal: only the members Fenvilia uses.
package net.minecraft.world.entity;

public class TamableAnimal extends net.minecraft.world.entity.animal.Animal {
    /** Whether following should jump straight to the owner: 12 blocks or more away. */
    public boolean shouldTryTeleportToOwner() {
        LivingEntity owner = getOwner();
        return owner != null && distanceToSqr(owner) >= 144.0;
    }

    /** Moves next to the owner when the owner is loaded in this level. */
    public void tryToTeleportToOwner() {
        LivingEntity owner = getOwner();
        if (owner != null) {
            // The animal lands on the owner's exact position; the game looks for a free spot
            // nearby.
            setPos(owner.position());
            getNavigation().stop();
        }
    }

    private java.util.UUID ownerId;

    private LivingEntity owner;

    private boolean tame;

    private boolean orderedToSit;

    /** For stand-in subclasses that are built without a type or level. */
    protected TamableAnimal() {
        super();
    }

    protected TamableAnimal(EntityType<? extends TamableAnimal> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    public boolean isTame() {
        return tame;
    }

    public void setTame(boolean tame, boolean applyTamingSideEffects) {
        // The side-effects flag is ignored here; in the game it applies the changes that come with
        // taming.
        this.tame = tame;
    }

    public void setOwner(LivingEntity owner) {
        this.owner = owner;
        this.ownerId = owner == null ? null : owner.getUUID();
    }

    /** The owner, when it is loaded in this level. */
    public LivingEntity getOwner() {
        if (ownerId == null) return null;
        if (owner != null && !owner.isRemoved() && owner.level() == level()) return owner;
        return level() != null && level().getEntity(ownerId) instanceof LivingEntity living ? living : null;
    }

    public boolean isOwnedBy(LivingEntity entity) {
        return entity != null && entity.getUUID().equals(ownerId);
    }

    public boolean isOrderedToSit() {
        return orderedToSit;
    }

    public void setOrderedToSit(boolean orderedToSit) {
        this.orderedToSit = orderedToSit;
    }

}
