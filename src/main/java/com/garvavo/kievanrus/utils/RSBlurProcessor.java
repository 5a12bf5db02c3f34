package com.garvavo.kievanrus.utils;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import com.garvavo.kievanrus.controllers.GameEngineController;

/**
 * Blurs a bitmap in place with RenderScript's Gaussian blur. Where RenderScript is not available
 * the same number of box blur passes is run in Java instead.
 */
public class RSBlurProcessor {

    private static final float MAX_RADIUS = 25f;

    /**
     * @param radius blur radius in pixels, at most 25
     * @param repeat how many times the blur is applied
     * @return the bitmap passed in, now blurred; it must be mutable and ARGB_8888
     */
    public Bitmap blur(Bitmap bitmap, float radius, int repeat) {
        float r = Math.max(1f, Math.min(radius, MAX_RADIUS));
        try {
            return blurRenderScript(bitmap, r, repeat);
        } catch (RuntimeException | LinkageError e) {
            KievanLog.error("RSBlurProcessor -> RenderScript unavailable, blurring in Java: " + e);
            return blurJava(bitmap, Math.round(r), repeat);
        }
    }

    private Bitmap blurRenderScript(Bitmap bitmap, float radius, int repeat) {
        RenderScript renderScript = RenderScript.create(GameEngineController.getContext());
        try {
            Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
            Allocation output = Allocation.createTyped(renderScript, input.getType());
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            script.setRadius(radius);
            for (int i = 0; i < repeat; i++) {
                script.setInput(input);
                script.forEach(output);
                Allocation blurred = output;
                output = input;
                input = blurred;
            }
            input.copyTo(bitmap);
            input.destroy();
            output.destroy();
            script.destroy();
        } finally {
            renderScript.destroy();
        }
        return bitmap;
    }

    private Bitmap blurJava(Bitmap bitmap, int radius, int repeat) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        int[] buffer = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < repeat; i++) {
            boxBlur(pixels, buffer, width, height, radius, 1, width);
            boxBlur(buffer, pixels, height, width, radius, width, 1);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * One pass of a running-sum box blur along lines of the image: each of the lines has length
     * pixels, step apart, and starts lineStep after the previous line.
     */
    private void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int k = -radius; k <= radius; k++) {
                int p = in[base + clamp(k, length) * step];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < length; x++) {
                out[base + x * step] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int leaving = in[base + clamp(x - radius, length) * step];
                int entering = in[base + clamp(x + radius + 1, length) * step];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xff) - ((leaving >> 16) & 0xff);
                g += ((entering >> 8) & 0xff) - ((leaving >> 8) & 0xff);
                b += (entering & 0xff) - (leaving & 0xff);
            }
        }
    }

    private int clamp(int index, int length) {
        return index < 0 ? 0 : (index >= length ? length - 1 : index);
    }
}
