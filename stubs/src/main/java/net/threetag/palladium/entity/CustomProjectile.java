// Stand-in for Palladium's CustomProjectile: only the members Fenvilia uses.
package net.threetag.palladium.entity;

public class CustomProjectile extends net.minecraft.world.entity.projectile.ThrowableProjectile {
    /** Writes an appearance as its kind ("render_layer" or "trail") and its ids. */
    public static final com.mojang.serialization.Codec<Appearance> APPEARANCE_CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(i -> i.group(
            com.mojang.serialization.Codec.STRING.fieldOf("type").forGetter(a -> a instanceof TrailAppearance ? "trail" : "render_layer"),
            net.minecraft.resources.Identifier.CODEC.listOf().fieldOf("ids").forGetter(Appearance::ids)
    ).apply(i, (type, ids) -> type.equals("trail") ? new TrailAppearance(ids) : new RenderLayerAppearance(ids)));

    public java.util.List<Appearance> appearances = java.util.List.of();

    public float damage;

    public float gravity = 0.03F;

    public int lifetime = 200;

    public boolean dieOnEntityHit = true;

    public boolean dieOnBlockHit = true;

    /** Whether the projectile passes through its shooter. */
    public boolean preventShooterInteraction;

    /** Actions run on an entity hit, with the hit entity as the context entity; null for none. */
    public java.util.List<net.threetag.palladium.logic.action.Action> entityHitAction;

    /** Actions run on a block hit, with the projectile and the block's position in the context; null for none. */
    public java.util.List<net.threetag.palladium.logic.action.Action> blockHitAction;

    public CustomProjectile(net.minecraft.world.entity.EntityType<? extends CustomProjectile> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    @Override
    protected double getDefaultGravity() {
        return gravity;
    }

    @Override
    protected boolean canHitEntity(net.minecraft.world.entity.Entity target) {
        return !(preventShooterInteraction && target == getOwner()) && super.canHitEntity(target);
    }

    /** Reads the settings the projectile is spawned with (Palladium's projectile data). */
    @Override
    protected void readAdditionalSaveData(net.minecraft.world.level.storage.ValueInput input) {
        super.readAdditionalSaveData(input);
        damage = input.getFloatOr("damage", damage);
        input.read("damage_type", net.minecraft.resources.Identifier.CODEC).ifPresent(id ->
                damageType = net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DAMAGE_TYPE, id));
        gravity = input.getFloatOr("gravity", gravity);
        lifetime = input.getIntOr("lifetime", lifetime);
        dieOnEntityHit = input.getBooleanOr("die_on_entity_hit", dieOnEntityHit);
        dieOnBlockHit = input.getBooleanOr("die_on_block_hit", dieOnBlockHit);
        input.read("appearances", APPEARANCE_CODEC.listOf()).ifPresent(read -> appearances = read);
        input.read("entity_hit_actions", net.threetag.palladium.logic.action.Action.LIST_CODEC).ifPresent(read -> entityHitAction = read);
        input.read("block_hit_actions", net.threetag.palladium.logic.action.Action.LIST_CODEC).ifPresent(read -> blockHitAction = read);
    }

    /** Ends after its lifetime in ticks. */
    @Override
    public void tick() {
        super.tick();
        if (!isRemoved() && level() != null && !level().isClientSide() && tickCount > lifetime) discard();
    }

    @Override
    protected void onHitEntity(net.minecraft.world.phys.EntityHitResult hit) {
        if (level().isClientSide()) return;
        // The projectile's own damage, of its damage type (generic without one), from it and its shooter.
        if (damage > 0 && level() instanceof net.minecraft.server.level.ServerLevel server)
            hit.getEntity().hurtServer(server, new net.minecraft.world.damagesource.DamageSource(server.registryAccess()
                    .lookupOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE)
                    .getOrThrow(damageType != null ? damageType : net.minecraft.world.damagesource.DamageTypes.GENERIC), this, getOwner()), damage);
        if (entityHitAction != null)
            net.threetag.palladium.logic.action.Action.runList(entityHitAction, net.threetag.palladium.logic.context.DataContext.forEntity(hit.getEntity()));
        if (dieOnEntityHit) discard();
    }

    @Override
    protected void onHitBlock(net.minecraft.world.phys.BlockHitResult hit) {
        if (level().isClientSide()) return;
        if (blockHitAction != null)
            net.threetag.palladium.logic.action.Action.runList(blockHitAction, net.threetag.palladium.logic.context.DataContext.forEntity(this)
                    .with(net.threetag.palladium.logic.context.DataContextKeys.BLOCK_POS, hit.getBlockPos()));
        if (dieOnBlockHit) discard();
    }

    /** The damage type the projectile deals on hit, or null for the default. */
    public net.minecraft.resources.ResourceKey<net.minecraft.world.damagesource.DamageType> damageType;
    /** How the projectile looks; each kind names its textures or models. */
    public abstract static class Appearance {
        private final java.util.List<net.minecraft.resources.Identifier> ids;

        protected Appearance(java.util.List<net.minecraft.resources.Identifier> ids) {
            this.ids = java.util.List.copyOf(ids);
        }

        public java.util.List<net.minecraft.resources.Identifier> ids() {
            return ids;
        }
    }

    public static class RenderLayerAppearance extends Appearance {
        public RenderLayerAppearance(java.util.List<net.minecraft.resources.Identifier> renderLayers) {
            super(renderLayers);
        }
    }

    public static class TrailAppearance extends Appearance {
        public TrailAppearance(java.util.List<net.minecraft.resources.Identifier> trails) {
            super(trails);
        }
    }
}
