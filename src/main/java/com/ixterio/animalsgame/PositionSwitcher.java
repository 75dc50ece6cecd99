package com.ixterio.animalsgame;

import android.content.Context;

/**
 * Tells which positions of R.array.all_animals take part in the game. No setting leaves any out,
 * so every position of the array does.
 */
public class PositionSwitcher {

    private final int animalCount;

    public PositionSwitcher(Context context) {
        animalCount = context.getResources().getIntArray(R.array.all_animals).length;
    }

    public boolean contain(int position) {
        return position >= 0 && position < animalCount;
    }
}
