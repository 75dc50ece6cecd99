package com.ixterio.animalsgame;

/**
 * Told when a LoopedPlayer's track has ended.
 */
public interface CompletionListener {
    void onCompletion();
}
