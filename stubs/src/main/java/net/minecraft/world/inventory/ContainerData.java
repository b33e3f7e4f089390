// Stand-in for Minecraft's ContainerData: only the members Fenvilia uses.
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
