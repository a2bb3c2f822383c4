// Replacement written for this project, standing in for an outside library that can't be had
// here. GPUImage needs OpenGL ES, which the host lacks; CPU replacement doing each filter's
// pixel work. Adaptive threshold: a pixel turns black when its luminance is below the mean
// luminance of the box around it minus a small offset, white otherwise.
package jp.co.cyberagent.android.gpuimage.extension;

import android.graphics.Bitmap;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class GPUImageFastAdaptiveThresholdFilter extends GPUImageFilter {
    private static final int OFFSET = 10; // luminance units (0..255) below the local mean
    private final int radius;

    public GPUImageFastAdaptiveThresholdFilter(float blurSize) {
        radius = Math.max(1, Math.round(blurSize * 3));
    }

    @Override
    public Bitmap apply(Bitmap src) {
        int w = src.getWidth(), h = src.getHeight();
        int[] px = GPUImageWrapper.pixels(src);
        // Integral image of luminance, (w+1)*(h+1) with a zero first row and column.
        long[] sum = new long[(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            long row = 0;
            for (int x = 0; x < w; x++) {
                int l = GPUImageWrapper.luminance(px[y * w + x]);
                px[y * w + x] = l;
                row += l;
                sum[(y + 1) * (w + 1) + x + 1] = sum[y * (w + 1) + x + 1] + row;
            }
        }
        for (int y = 0; y < h; y++) {
            int y0 = Math.max(0, y - radius), y1 = Math.min(h, y + radius + 1);
            for (int x = 0; x < w; x++) {
                int x0 = Math.max(0, x - radius), x1 = Math.min(w, x + radius + 1);
                long s = sum[y1 * (w + 1) + x1] - sum[y0 * (w + 1) + x1]
                        - sum[y1 * (w + 1) + x0] + sum[y0 * (w + 1) + x0];
                long n = (long) (y1 - y0) * (x1 - x0);
                // black when l < mean - OFFSET, i.e. (l + OFFSET) * n < s
                px[y * w + x] = (px[y * w + x] + OFFSET) * n < s ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return GPUImageWrapper.bitmap(px, w, h);
    }
}
