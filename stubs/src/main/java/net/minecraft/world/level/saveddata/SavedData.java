// Stand-in for the host's SavedData: written from luna_npc's calls, not the real class.
package net.minecraft.world.level.saveddata;

/** Server-wide state that DimensionDataStorage writes to the world folder when dirty. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
