// Replacement written for this project, standing in for an outside library that can't be had
// here. GPUImage needs OpenGL ES, which the host lacks; CPU replacement doing each filter's
// pixel work. This base filter leaves the pixels as they are.
package jp.co.cyberagent.android.gpuimage;

import android.graphics.Bitmap;

public class GPUImageFilter {
    /** Returns a new ARGB_8888 bitmap holding the filtered pixels; src is left intact. */
    public Bitmap apply(Bitmap src) {
        return src.copy(Bitmap.Config.ARGB_8888, true);
    }
}
