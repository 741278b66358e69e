package com.telvenia.radioxdevel.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns the logo card a quarter turn about its vertical axis and back, so that the picture can be
 * swapped while the card is edge-on (at the repeat).
 */
public class LogoRotateAnimation extends Animation {
    private final Camera camera = new Camera();
    private float centerX;
    private float centerY;

    public LogoRotateAnimation() {
        // 300 ms to 90°, edge-on, then the one repeat plays in reverse back to 0°, 600 ms in all.
        // The picture is swapped at the repeat.
        setDuration(300);
        setRepeatCount(1);
        setRepeatMode(Animation.REVERSE);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The pivot is the view's own centre, taken from the size this animation is initialized
        // with.
        centerX = width / 2f;
        centerY = height / 2f;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        Matrix matrix = t.getMatrix();
        // save and restore keep the rotations from adding up across frames.
        camera.save();
        camera.rotateY(90 * interpolatedTime);
        camera.getMatrix(matrix);
        camera.restore();
        // Moving the centre to the origin and back turns the card about its middle instead of its
        // left edge.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
