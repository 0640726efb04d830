/*
 * An endless full turn about the view's centre that moves in jumps, not smoothly. The step
 * interpolator rounds progress down to a multiple of 1/steps. With 18 steps over 900 ms, the view
 * turns 20 degrees every 50 ms. For example, at input 0.13 the step is about 0.0556, the remainder
 * about 0.0189, and the output about 0.111, which gives 40 degrees.
 */
package com.taldavo.android.member.util;

import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;

public class DialAnimation extends RotateAnimation {

    class StepInterpolator implements Interpolator {
        float stepFloat;

        public StepInterpolator(int params) {
            setSteps(params);
        }

        public void setSteps(int params) {
            // With 0 steps this is Infinity, input % Infinity returns the input, and the turn
            // becomes smooth.
            stepFloat = 1f / params;
        }

        @Override
        public float getInterpolation(float input) {
            return input - (input % stepFloat);
        }
    }

    private static final int DEFAULT_SPIN_STEPS = 18;
    private static final long DEFAULT_DURATION = 900; // 20 degrees per step

    public DialAnimation() {
        super(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        setRepeatMode(Animation.RESTART);
        setRepeatCount(Animation.INFINITE);
        setDuration(DEFAULT_DURATION);
        setInterpolator(new DialAnimation.StepInterpolator(DEFAULT_SPIN_STEPS));
    }

    /**
     * Assumes the interpolator is still the StepInterpolator set in the constructor; after
     * setInterpolator with another type, the cast throws.
     */
    public void setSteps(int numSteps) {
        ((DialAnimation.StepInterpolator) getInterpolator()).setSteps(numSteps);
    }
}
