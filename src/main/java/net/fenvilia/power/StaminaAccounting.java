/*
 * Charges player stamina either once through spend or as upkeep prepaid per interval of game ticks
 * per caller-chosen key through sustain. Every charge also raises the total use counter and,
 * optionally, a progression counter.
 */
package net.fenvilia.power;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.fenvilia.player.PlayerAttachments;

/** One-time stamina costs and upkeep prepaid per interval. */
public final class StaminaAccounting {
    private static final String STAMINA = "fenvilia:stamina";
    private static final String STAMINA_USE = "fenvilia:stamina/use";

    private StaminaAccounting() {}

    private record Upkeep(Level level, long until, int amount) { }
    /**
     * Weak keys let an entry vanish once its key object is otherwise unreachable.
     */
    private static final Map<Object, Upkeep> UPKEEP = new WeakHashMap<>();

    /**
     * Returns false only when payment is due and stamina is negative. Inside a paid window in the
     * same level, a raised amount costs the prorated difference. For example, paid 4 until tick
     * 100 with interval 20, asking 10 at tick 90 costs ceil(6*10/20) = 3 and keeps the end tick.
     * Lower amounts cost nothing until the window ends, and then the full amount buys a new
     * window.
     */
    public static boolean sustain(LivingEntity user, Object key, int amount, int interval, String progression) {
        if (user.level().isClientSide() || !(user instanceof Player) || amount == 0) return true;
        var paid = UPKEEP.get(key);
        long now = user.level().getGameTime();
        if (paid != null && paid.level == user.level() && now < paid.until) {
            if (amount > paid.amount) {
                int extra = (int) Math.ceil((double) (amount - paid.amount) * (paid.until - now) / interval);
                if (PlayerAttachments.<Integer>get(user, STAMINA) < 0) return false;
                spend(user, extra, progression);
                UPKEEP.put(key, new Upkeep(paid.level, paid.until, amount));
            }
            return true;
        }
        if (PlayerAttachments.<Integer>get(user, STAMINA) < 0) return false;
        spend(user, amount, progression);
        UPKEEP.put(key, new Upkeep(user.level(), now + interval, amount));
        return true;
    }

    public static void endSustain(Object key) { UPKEEP.remove(key); }

    /** Callers must have checked availability before a one-time cost. */
    public static void spend(LivingEntity user, int amount) { spend(user, amount, ""); }

    /**
     * Uses long arithmetic and clamps, so stamina bottoms out at Integer.MIN_VALUE and the
     * counters stop at Integer.MAX_VALUE. Client-side calls change nothing.
     */
    public static void spend(LivingEntity user, int amount, String progression) {
        if (amount < 0) throw new IllegalArgumentException("Stamina cost cannot be negative");
        if (user.level().isClientSide()) return;
        PlayerAttachments.set(user, STAMINA, (int) Math.max(Integer.MIN_VALUE,
                (long) PlayerAttachments.<Integer>get(user, STAMINA) - amount));
        PlayerAttachments.set(user, STAMINA_USE, (int) Math.min(Integer.MAX_VALUE,
                (long) PlayerAttachments.<Integer>get(user, STAMINA_USE) + amount));
        if (!progression.isEmpty()) PlayerAttachments.set(user, progression, (int) Math.min(Integer.MAX_VALUE,
                (long) PlayerAttachments.<Integer>get(user, progression) + amount));
    }
}
