/*
 * Each adjustment builds a colour matrix and post-concatenates it onto one ColorMatrix. The
 * resulting filter therefore applies hue first, then contrast, brightness and saturation. A value
 * of zero adds no matrix at all, and every input is clamped to -100..100 before use.
 */
package in.ixradex.discover_branding;
// Builds a ColorFilter from brightness, contrast, saturation and hue values in -100..100, where 0 leaves the colour unchanged.

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

public class ColorFilterGenerator {

    private static final float LUM_R = 0.213f;
    private static final float LUM_G = 0.715f;
    private static final float LUM_B = 0.072f;

    /**
     * Reordering these calls changes the result. Contrast stretches around mid grey after the hue
     * turn, and brightness is added after the contrast scale. With all four values at 0 the matrix
     * stays the identity.
     */
    public static ColorFilter adjustColor(int brightness, int contrast, int saturation, int hue) {
        ColorMatrix cm = new ColorMatrix();
        adjustHue(cm, hue);
        adjustContrast(cm, contrast);
        adjustBrightness(cm, brightness);
        adjustSaturation(cm, saturation);
        return new ColorMatrixColorFilter(cm);
    }

    /**
     * Returns the limited value as a float; for example 150 becomes 100.0 and -130 becomes -100.0.
     */
    private static float clamp(int value) {
        return Math.max(-100, Math.min(100, value));
    }

    /**
     * -100..100 maps to a rotation of -180..180 degrees around the grey axis.
     */
    private static void adjustHue(ColorMatrix cm, int value) {
        // Example: 50 gives 90 degrees. There cos is 0, so only the luminance weights and the sin
        // terms shape the matrix.
        float angle = clamp(value) * 1.8f;
        if (angle == 0) return;
        double radians = Math.toRadians(angle);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        // In every colour row the cos terms cancel to 0 and the sin terms sum to 0, leaving a row
        // sum of 1. Greys therefore map to themselves at any angle.
        float[] m = new float[]{
                LUM_R + cos * (1 - LUM_R) + sin * (-LUM_R), LUM_G + cos * (-LUM_G) + sin * (-LUM_G), LUM_B + cos * (-LUM_B) + sin * (1 - LUM_B), 0, 0,
                LUM_R + cos * (-LUM_R) + sin * (0.143f), LUM_G + cos * (1 - LUM_G) + sin * (0.140f), LUM_B + cos * (-LUM_B) + sin * (-0.283f), 0, 0,
                LUM_R + cos * (-LUM_R) + sin * (-(1 - LUM_R)), LUM_G + cos * (-LUM_G) + sin * (LUM_G), LUM_B + cos * (1 - LUM_B) + sin * (LUM_B), 0, 0,
                0, 0, 0, 1, 0
        };
        cm.postConcat(new ColorMatrix(m));
    }

    /**
     * Negative values flatten towards mid grey (scale 0..1), positive values stretch up to 3x.
     */
    private static void adjustContrast(ColorMatrix cm, int value) {
        float v = clamp(value);
        if (v == 0) return;
        // Example: 50 gives scale 2 and translate -127.5, so 127.5 stays put while 200 becomes
        // 272.5 and is clipped to 255. -50 gives scale 0.5 and translate 63.75, which pulls values
        // halfway towards mid grey.
        float scale = v > 0 ? 1 + v / 50f : 1 + v / 100f;
        float translate = (1 - scale) * 127.5f;
        float[] m = new float[]{
                scale, 0, 0, 0, translate,
                0, scale, 0, 0, translate,
                0, 0, scale, 0, translate,
                0, 0, 0, 1, 0
        };
        cm.postConcat(new ColorMatrix(m));
    }

    /**
     * Adds the value to each colour channel (out of 255).
     */
    private static void adjustBrightness(ColorMatrix cm, int value) {
        float v = clamp(value);
        if (v == 0) return;
        float[] m = new float[]{
                1, 0, 0, 0, v,
                0, 1, 0, 0, v,
                0, 0, 1, 0, v,
                0, 0, 0, 1, 0
        };
        cm.postConcat(new ColorMatrix(m));
    }

    /**
     * -100 gives grey, 100 doubles the saturation.
     */
    private static void adjustSaturation(ColorMatrix cm, int value) {
        float v = clamp(value);
        if (v == 0) return;
        ColorMatrix saturation = new ColorMatrix();
        // setSaturation(0) removes all colour and 1 leaves it as it is; for example -50 gives 0.5.
        saturation.setSaturation(1 + v / 100f);
        cm.postConcat(saturation);
    }
}
