package com.zalrevio.launcher;

/**
 * Told when a newly chosen icon pack has been loaded.
 */
public interface IconPackListener {

    /**
     * Called after the new pack is loaded, not when it is chosen.
     */
    void onIconPackChanged();
}
