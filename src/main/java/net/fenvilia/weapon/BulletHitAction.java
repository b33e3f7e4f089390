/*
 * Impact action attached to a projectile. It records the bullet registry id, shooter string, final
 * damage, hit flags and an optional cartridge identity with its effect snapshot, all round-tripped
 * through CODEC so they survive projectile saving. On a server level, execute first restores the
 * cartridge snapshot. It then either reports an already-managed collision as handled or passes the
 * hit to BulletImpacts.hit. managed() derives the continuation copy for follow-up callbacks, and
 * canBreak checks blocks against the bullet entry's break tag.
 */
package net.fenvilia.weapon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.fenvilia.power.FenviliaAbilities;
import net.fenvilia.registry.FenviliaRegistries;
import net.fenvilia.registry.RegistryEntries;
import net.threetag.palladium.documentation.CodecDocumentationBuilder;
import net.threetag.palladium.documentation.SettingType;
import net.threetag.palladium.logic.action.Action;
import net.threetag.palladium.logic.action.ActionSerializer;
import net.threetag.palladium.logic.context.DataContext;

/** Registry-driven bullet impact action; shooter and final damage are fixed when the shot is fired. */
public final class BulletHitAction extends Action {
    /**
     * cartridge_effects is encoded through snapshot(), that is CartridgeHits.snapshot with the
     * cartridge and saved snapshot, not from the saved field as is; damage must be zero or more to
     * decode.
     */
    public static final MapCodec<BulletHitAction> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.STRING.fieldOf("bullet").forGetter(a -> a.bullet),
            Codec.STRING.fieldOf("shooter").forGetter(a -> a.shooter),
            Codec.floatRange(0.0f, Float.MAX_VALUE).fieldOf("damage").forGetter(a -> a.damage),
            Codec.BOOL.optionalFieldOf("managed_collision", false).forGetter(a -> a.managedCollision),
            Codec.BOOL.optionalFieldOf("independent_hit", false).forGetter(a -> a.independentHit),
            Codec.STRING.optionalFieldOf("cartridge", "").forGetter(a -> a.cartridge),
            CartridgeHits.Snapshot.CODEC.optionalFieldOf("cartridge_effects", CartridgeHits.Snapshot.EMPTY).forGetter(BulletHitAction::snapshot)
    ).apply(i, BulletHitAction::new));
    /**
     * Bullet registry id, looked up again on every canBreak call.
     */
    private final String bullet;
    /**
     * Shooter string, passed to BulletImpacts.hit unchanged.
     */
    private final String shooter;
    /**
     * Empty for ordinary rounds, matching the codec default.
     */
    private final String cartridge;
    private final float damage;
    /** When set, execute() does not apply the impact again. */
    private final boolean managedCollision;
    /** Lets the hit bypass only the vanilla per-entity hit cooldown. */
    private final boolean independentHit;
    /** Cartridge effect snapshot saved with the projectile. */
    private final CartridgeHits.Snapshot saved;

    /**
     * The shorter constructors chain down with managedCollision false, independentHit false, an
     * empty cartridge and an empty snapshot, the same defaults the codec uses.
     */
    public BulletHitAction(String bullet, String shooter, float damage) {
        this(bullet, shooter, damage, false);
    }

    public BulletHitAction(String bullet, String shooter, float damage, boolean managedCollision) {
        this(bullet, shooter, damage, managedCollision, false);
    }

    public BulletHitAction(String bullet, String shooter, float damage, boolean managedCollision, boolean independentHit) {
        this(bullet, shooter, damage, managedCollision, independentHit, "");
    }

    public BulletHitAction(String bullet, String shooter, float damage,
            boolean managedCollision, boolean independentHit, String cartridge) {
        this(bullet, shooter, damage, managedCollision, independentHit, cartridge, CartridgeHits.Snapshot.EMPTY);
    }

    public BulletHitAction(String bullet, String shooter, float damage,
                           boolean managedCollision, boolean independentHit, String cartridge,
                           CartridgeHits.Snapshot saved) {
        this.bullet = bullet;
        this.shooter = shooter;
        this.damage = damage;
        this.managedCollision = managedCollision;
        this.independentHit = independentHit;
        this.cartridge = cartridge;
        this.saved = saved;
    }

    /** Returns this action marked as managed, keeping the current cartridge snapshot. */
    public BulletHitAction managed() {
        // An already managed action is reused as is; otherwise the copy takes snapshot() rather
        // than saved, so it carries the snapshot as CartridgeHits gives it at that moment.
        return managedCollision ? this : new BulletHitAction(
                bullet, shooter, damage, true, independentHit, cartridge, snapshot());
    }

    /**
     * True means execute returns true without calling BulletImpacts.hit.
     */
    public boolean collisionManaged() { return managedCollision; }

    @Override
    public boolean execute(DataContext context) {
        // Restoring also runs for managed collisions, but only when the context level is a server
        // level.
        if (context.getLevel() instanceof ServerLevel level) restore(level);
        // Managed collisions count as handled; otherwise the impact is applied here.
        return managedCollision || BulletImpacts.hit(context, bullet, shooter, damage, independentHit, cartridge);
    }

    public String bullet() { return bullet; }
    public float damage() { return damage; }
    public boolean independentHit() { return independentHit; }
    public String cartridge() { return cartridge; }
    /**
     * Delegates to CartridgeHits with this cartridge and saved snapshot; both managed() and the
     * codec read through it.
     */
    public CartridgeHits.Snapshot snapshot() { return CartridgeHits.snapshot(cartridge, saved); }
    /**
     * Called at the start of execute whenever the level is a server level.
     */
    public void restore(ServerLevel level) { CartridgeHits.restore(level, cartridge, saved); }

    /** Whether the bullet's break tag contains the given block. */
    public boolean canBreak(BlockState state) {
        // orElseThrow throws if the bullet id is not registered, so this needs a registered
        // bullet.
        RegistryEntries.Bullet entry = FenviliaRegistries.BULLETS.byId(bullet).orElseThrow();
        // A bullet with no break tag can break nothing; the tag key is rebuilt from its string on
        // each call.
        return entry.breakBlockTag() != null
                && state.is(TagKey.create(Registries.BLOCK,
                Identifier.parse(entry.breakBlockTag())));
    }

    @Override
    public ActionSerializer<?> getSerializer() {
        return FenviliaAbilities.BULLET_HIT.get();
    }

    /**
     * Serves CODEC to the action registry and documents all seven of its fields.
     */
    public static final class Serializer extends ActionSerializer<BulletHitAction> {
        @Override public MapCodec<BulletHitAction> codec() { return CODEC; }

        @Override
        public void addDocumentation(CodecDocumentationBuilder<Action, BulletHitAction> b, HolderLookup.Provider p) {
            b.setDescription("Registry-driven bullet impact. Used as entity_hit_actions and block_hit_actions on a native Palladium projectile. Shooter UUID and final damage are snapshotted at firing.");
            b.add("bullet", SettingType.simple("string"), "Bullet registry ID.");
            b.add("shooter", SettingType.simple("string"), "Shooter UUID.");
            b.add("damage", SettingType.simple("number"), "Final direct damage before armor.");
            b.add("independent_hit", SettingType.simple("boolean"), "An actual rate-controlled round or shotgun pellet bypasses only the vanilla hit cooldown, preserving armor, resistance and bulletproof rules. Snapshotted on its projectile; false for existing profiles.");
            b.add("cartridge", SettingType.simple("string"), "Shared cartridge identity for pattern projectiles; empty for ordinary rounds.");
            b.add("cartridge_effects", SettingType.simple("object"), "Bounded effect snapshot saved by every surviving pellet, preserving once-per-cartridge effects through projectile serialization.");
            b.add("managed_collision", SettingType.simple("boolean"), "Internal continuation marker: native follow-up callbacks preserve the shot snapshot without applying the same collision twice. Defaults to false.");
        }
    }
}
