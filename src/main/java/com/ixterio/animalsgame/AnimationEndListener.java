package com.ixterio.animalsgame;

/**
 * Told when a ClickAnimator has finished, so the action of the tap follows the animation.
 */
public interface AnimationEndListener {
    void animationEnd();
}
