// Stand-in for Minecraft's Position: only the members Fenvilia uses.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();

}
