package net.fenvilia.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import launcher.game.GameHost;
import launcher.game.ProvidedPowers;
import net.fenvilia.TestGame;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.ItemStack;
import net.threetag.palladium.entity.CustomProjectile;
import net.threetag.palladium.power.PowerUtil;
import net.threetag.palladium.power.ability.AbilityInstance;
import net.threetag.palladium.power.ability.enabling.KeyBindEnablingHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The shipped guns and rounds, held and fired through the gun's item power as a player does. */
class GunDataTest {
    private static final Identifier RIFLE = Identifier.parse("fenvilia:items/weapons/guns/fn_f2000");

    @BeforeAll
    static void loadPowers() throws Exception {
        GameHost.palladiumSerializers();
        TestGame.boot();
        GameHost.powers(new MinecraftServer());
        // The bullet damage type is the data issue's; the stand-in registry starts empty.
        Registry<DamageType> damageTypes = Registry.forKey(Registries.DAMAGE_TYPE);
        if (!damageTypes.containsKey(Identifier.parse("fenvilia:bullet"))) damageTypes.register(Identifier.parse("fenvilia:bullet"), new DamageType());
    }

    private static ItemStack stack(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)), count);
    }

    /** A player at the origin looking south, holding the rifle, and a zombie six blocks ahead. */
    private static ServerPlayer gunner(MinecraftServer server, Zombie target) {
        ServerPlayer player = TestGame.player(server, "Gunner", new ArrayList<>());
        player.setPos(0.5, 64, 0.5);
        player.setYRot(0);
        player.setXRot(0);
        player.setItemInHand(InteractionHand.MAIN_HAND, stack("fenvilia:fn_f2000", 1));
        target.setPos(0.5, 64, 6.5);
        server.overworld().addFreshEntity(target);
        tick(server);
        return player;
    }

    /** One game tick of the level, its entities and their powers, as the launcher runs it. */
    private static void tick(MinecraftServer server) {
        server.overworld().tick(() -> true);
        var entities = new ArrayList<Entity>();
        server.overworld().getAllEntities().forEach(entities::add);
        for (Entity entity : entities) {
            if (entity.isRemoved()) continue;
            if (!(entity instanceof ServerPlayer)) entity.tick();
            if (entity instanceof LivingEntity living) {
                ProvidedPowers.update(living);
                PowerUtil.getPowerHandler(living).tick();
            }
        }
    }

    private static void key(ServerPlayer player, String ability, boolean down, MinecraftServer server, int ticks) {
        AbilityInstance<?> instance = PowerUtil.getPowerHandler(player).getPowerInstance(RIFLE).getAbilities().get(ability);
        var handler = (KeyBindEnablingHandler) instance.getAbility().getStateManager().getEnablingHandler();
        if (down) handler.onKeyPressed(player, instance);
        else handler.onKeyReleased(player, instance);
        for (int i = 0; i < ticks; i++) tick(server);
    }

    private static long shots(MinecraftServer server) {
        var found = new ArrayList<CustomProjectile>();
        server.overworld().getAllEntities().forEach(e -> { if (e instanceof CustomProjectile p) found.add(p); });
        return found.size();
    }

    @Test
    void aGivenRifleReloadsFromCarriedBulletsAndHitsTheMobItIsAimedAt() {
        MinecraftServer server = TestGame.server();
        Zombie zombie = EntityType.ZOMBIE.create(server.overworld(), null);
        ServerPlayer player = gunner(server, zombie);
        player.getInventory().setItem(5, stack("fenvilia:bullet", 40));
        assertNotNull(PowerUtil.getPowerHandler(player).getPowerInstance(RIFLE), "holding the gun grants its power");
        key(player, "reload", true, server, 55);
        key(player, "reload", false, server, 1);
        assertEquals(new WeaponComponents.Magazine("fenvilia:bullet", 30, false, false), WeaponService.magazine(player.getMainHandItem()));
        assertEquals(10, player.getInventory().getItem(5).getCount());

        float health = zombie.getHealth();
        key(player, "aim", true, server, 3);
        key(player, "trigger", true, server, 1);
        assertEquals(29, WeaponService.magazine(player.getMainHandItem()).rounds());
        key(player, "trigger", false, server, 10);
        assertTrue(zombie.getHealth() < health, "the zombie takes the round's damage");
        // Putting the gun away takes its power with it.
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        tick(server);
        assertFalse(PowerUtil.hasPower(player, RIFLE));
    }

    @Test
    void anEmptyRifleWithNoRoundsCarriedNeitherReloadsNorFires() {
        MinecraftServer server = TestGame.server();
        ServerPlayer player = gunner(server, EntityType.ZOMBIE.create(server.overworld(), null));
        key(player, "reload", true, server, 55);
        key(player, "reload", false, server, 1);
        key(player, "aim", true, server, 3);
        key(player, "trigger", true, server, 2);
        assertEquals(0, WeaponService.magazine(player.getMainHandItem()).rounds());
        assertEquals(0, shots(server));
    }
}
