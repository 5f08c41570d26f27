// Stand-in for the host's DataFixTypes: written from luna_npc's calls, not the real class.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_COMMAND_STORAGE
}
