// Replacement written for this project, standing in for an outside library that can't be had
// here. GPUImage needs OpenGL ES, which the host lacks; CPU replacement doing each filter's
// pixel work. Every method returns a new ARGB_8888 bitmap of the input's size and leaves the
// input intact.
package jp.co.cyberagent.android.gpuimage.extension;

import android.content.Context;
import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class GPUImageWrapper {
    private static final float CANNY_LOW = 40f, CANNY_HIGH = 100f; // Sobel magnitude, 0..255 input

    public enum eBlurSize {
        BLURSIZE_BASE(4f), BLURSIZE_1(6f), BLURSIZE_2(8f), BLURSIZE_1M(3f), BLURSIZE_2M(2f);

        private final float value;

        eBlurSize(float value) {
            this.value = value;
        }

        public float getValue() {
            return value;
        }
    }

    public static Bitmap processGrayscale(Context ctx, Bitmap bmp) {
        int[] px = pixels(bmp);
        for (int i = 0; i < px.length; i++) {
            int l = luminance(px[i]);
            px[i] = (px[i] & 0xFF000000) | (l << 16) | (l << 8) | l;
        }
        return bitmap(px, bmp.getWidth(), bmp.getHeight());
    }

    public static Bitmap processFastAdaptiveThreshold(Context ctx, eBlurSize size, Bitmap bmp) {
        GPUImage image = new GPUImage(ctx);
        image.setFilter(new GPUImageFastAdaptiveThresholdFilter(size.getValue()));
        return image.getBitmapWithFilterApplied(bmp);
    }

    /** Morphological closing: per-channel max (dilation) then min (erosion) over a square window. */
    public static Bitmap processRGBClosing(Context ctx, int radius, Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] a = pixels(bmp), b = new int[a.length];
        morph(a, b, w, h, radius, true, true);
        morph(b, a, w, h, radius, false, true);
        morph(a, b, w, h, radius, true, false);
        morph(b, a, w, h, radius, false, false);
        return bitmap(a, w, h);
    }

    /** One separable pass of per-channel max (or min) over 2*r+1 pixels along a row or column. */
    private static void morph(int[] src, int[] dst, int w, int h, int r, boolean horizontal, boolean max) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cr = max ? 0 : 255, cg = cr, cb = cr;
                for (int k = -r; k <= r; k++) {
                    int c = horizontal ? src[y * w + clamp(x + k, w - 1)] : src[clamp(y + k, h - 1) * w + x];
                    int pr = (c >> 16) & 0xFF, pg = (c >> 8) & 0xFF, pb = c & 0xFF;
                    if (max) {
                        cr = Math.max(cr, pr); cg = Math.max(cg, pg); cb = Math.max(cb, pb);
                    } else {
                        cr = Math.min(cr, pr); cg = Math.min(cg, pg); cb = Math.min(cb, pb);
                    }
                }
                dst[y * w + x] = (src[y * w + x] & 0xFF000000) | (cr << 16) | (cg << 8) | cb;
            }
        }
    }

    /** Unsharp mask with the 4-neighbour mean as blur: out = in + amount * (in - blur). */
    public static Bitmap processSharpen(Context ctx, float amount, Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = pixels(bmp), out = new int[px.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = px[y * w + x];
                int n = px[clamp(y - 1, h - 1) * w + x], s = px[clamp(y + 1, h - 1) * w + x];
                int e = px[y * w + clamp(x + 1, w - 1)], o = px[y * w + clamp(x - 1, w - 1)];
                int v = c & 0xFF000000;
                for (int shift = 0; shift <= 16; shift += 8) {
                    float in = (c >> shift) & 0xFF;
                    float blur = (((n >> shift) & 0xFF) + ((s >> shift) & 0xFF)
                            + ((e >> shift) & 0xFF) + ((o >> shift) & 0xFF)) / 4f;
                    v |= clamp(Math.round(in + amount * (in - blur)), 255) << shift;
                }
                out[y * w + x] = v;
            }
        }
        return bitmap(out, w, h);
    }

    /** Canny edge detector: white one-pixel edges on black. */
    public static Bitmap processCannyEdgeDetection(Context ctx, Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight(), n = w * h;
        int[] px = pixels(bmp);
        // Grayscale, then separable 5-tap Gaussian (1 4 6 4 1)/16.
        float[] g = new float[n], t = new float[n];
        for (int i = 0; i < n; i++) g[i] = luminance(px[i]);
        float[] k = {1 / 16f, 4 / 16f, 6 / 16f, 4 / 16f, 1 / 16f};
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float s = 0;
                for (int j = -2; j <= 2; j++) s += k[j + 2] * g[y * w + clamp(x + j, w - 1)];
                t[y * w + x] = s;
            }
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float s = 0;
                for (int j = -2; j <= 2; j++) s += k[j + 2] * t[clamp(y + j, h - 1) * w + x];
                g[y * w + x] = s;
            }
        // Sobel gradients.
        float[] mag = new float[n], gx = new float[n], gy = new float[n];
        for (int y = 1; y < h - 1; y++)
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                float dx = g[i - w + 1] + 2 * g[i + 1] + g[i + w + 1] - g[i - w - 1] - 2 * g[i - 1] - g[i + w - 1];
                float dy = g[i + w - 1] + 2 * g[i + w] + g[i + w + 1] - g[i - w - 1] - 2 * g[i - w] - g[i - w + 1];
                gx[i] = dx;
                gy[i] = dy;
                mag[i] = (float) Math.sqrt(dx * dx + dy * dy);
            }
        // Non-maximum suppression along the gradient direction quantised to 4 directions;
        // 0 = suppressed, 1 = weak, 2 = strong.
        byte[] cls = new byte[n];
        int[] stack = new int[n];
        int top = 0;
        for (int y = 1; y < h - 1; y++)
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                float m = mag[i];
                if (m < CANNY_LOW) continue;
                float ax = Math.abs(gx[i]), ay = Math.abs(gy[i]);
                int d; // offset to the neighbour along the gradient
                if (ay <= ax * 0.41421356f) d = 1;
                else if (ay >= ax * 2.41421356f) d = w;
                else d = (gx[i] > 0) == (gy[i] > 0) ? w + 1 : w - 1;
                if (m > mag[i - d] && m >= mag[i + d]) {
                    if (m >= CANNY_HIGH) {
                        cls[i] = 2;
                        stack[top++] = i;
                    } else {
                        cls[i] = 1;
                    }
                }
            }
        // Hysteresis: weak pixels 8-connected to strong ones become strong.
        while (top > 0) {
            int i = stack[--top], x = i % w, y = i / w;
            for (int dy = -1; dy <= 1; dy++)
                for (int dx = -1; dx <= 1; dx++) {
                    int xx = x + dx, yy = y + dy;
                    if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                    int j = yy * w + xx;
                    if (cls[j] == 1) {
                        cls[j] = 2;
                        stack[top++] = j;
                    }
                }
        }
        for (int i = 0; i < n; i++) px[i] = cls[i] == 2 ? 0xFFFFFFFF : 0xFF000000;
        return bitmap(px, w, h);
    }

    static int luminance(int c) {
        return (77 * ((c >> 16) & 0xFF) + 150 * ((c >> 8) & 0xFF) + 29 * (c & 0xFF) + 128) >> 8;
    }

    static int[] pixels(Bitmap bmp) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        return px;
    }

    static Bitmap bitmap(int[] px, int w, int h) {
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    private static int clamp(int v, int max) {
        return v < 0 ? 0 : v > max ? max : v;
    }
}
