// Replacement written for this project, standing in for an outside library that can't be had
// here. GPUImage needs OpenGL ES, which the host lacks; CPU replacement doing each filter's
// pixel work. This class only holds the filter and runs it on a bitmap.
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

public class GPUImage {
    private GPUImageFilter filter = new GPUImageFilter();

    /**
     * Ignores ctx; the library checks it for OpenGL ES 2 support.
     */
    public GPUImage(Context ctx) {
    }

    public void setFilter(GPUImageFilter f) {
        filter = f != null ? f : new GPUImageFilter();
    }

    /** Returns a new bitmap with the current filter applied; bmp is left intact. */
    public Bitmap getBitmapWithFilterApplied(Bitmap bmp) {
        return filter.apply(bmp);
    }
}
