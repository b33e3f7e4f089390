// Stand-in for Palladium's ArmSetting: only the members Fenvilia uses.
package net.threetag.palladium.entity;

import com.mojang.serialization.Codec;

/** Which arm an ability swings when it fires. */
public enum ArmSetting {
    NONE;

    public static final Codec<ArmSetting> CODEC = Codec.stringResolver(a -> a.name().toLowerCase(java.util.Locale.ROOT),
            name -> {
                for (ArmSetting a : values()) if (a.name().equalsIgnoreCase(name)) return a;
                return null;
            });
}
