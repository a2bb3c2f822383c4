// Replacement written for this project, standing in for an outside native library that can't be
// had here; it does the same work in plain Java: finding a page's corners in an edge map and
// cutting a page out of a photo by perspective.
package com.appxy.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class LibImgFun {
    private static final int MARGIN = 4; // border pixels ignored in the edge map

    /**
     * Finds the page in a JPEG edge map (bright edges on black). Returns x,y of the top-left,
     * top-right, bottom-right and bottom-left corners in that image's pixels, or eight zeros
     * when no page is found.
     */
    public static int[] ImgFunInt(String edgeJpegPath) {
        int[] none = new int[8];
        Bitmap bmp = BitmapFactory.decodeFile(edgeJpegPath);
        if (bmp == null) return none;
        int w = bmp.getWidth(), h = bmp.getHeight();
        int[] px = new int[w * h];
        bmp.getPixels(px, 0, w, 0, 0, w, h);
        bmp.recycle();
        // Edge pixels, labelled by 8-connected component; tiny components (noise) are dropped.
        int[] label = new int[w * h], stack = new int[w * h];
        int[] sizes = new int[16];
        int count = 0, largest = 0;
        for (int y = MARGIN; y < h - MARGIN; y++)
            for (int x = MARGIN; x < w - MARGIN; x++) {
                int c = px[y * w + x];
                if ((77 * ((c >> 16) & 0xFF) + 150 * ((c >> 8) & 0xFF) + 29 * (c & 0xFF)) >> 8 > 128) label[y * w + x] = -1;
            }
        for (int i = 0; i < label.length; i++) {
            if (label[i] != -1) continue;
            if (++count == sizes.length) sizes = Arrays.copyOf(sizes, count * 2);
            int top = 0, size = 0;
            label[i] = count;
            stack[top++] = i;
            while (top > 0) {
                int j = stack[--top], x = j % w, y = j / w;
                size++;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx, yy = y + dy;
                        if (xx < 0 || yy < 0 || xx >= w || yy >= h || label[yy * w + xx] != -1) continue;
                        label[yy * w + xx] = count;
                        stack[top++] = yy * w + xx;
                    }
            }
            sizes[count] = size;
            largest = Math.max(largest, size);
        }
        int minComponent = Math.max(8, largest / 20);
        int used = 0;
        int tl = 0, tr = 0, br = 0, bl = 0; // indices of extreme pixels
        for (int i = 0; i < label.length; i++) {
            if (label[i] == 0 || sizes[label[i]] < minComponent) continue;
            int x = i % w, y = i / w;
            if (used++ == 0) {
                tl = tr = br = bl = i;
                continue;
            }
            if (x + y < tl % w + tl / w) tl = i;
            if (x + y > br % w + br / w) br = i;
            if (x - y > tr % w - tr / w) tr = i;
            if (x - y < bl % w - bl / w) bl = i;
        }
        if (used < (w + h) / 8) return none;
        int[] q = {tl % w, tl / w, tr % w, tr / w, br % w, br / w, bl % w, bl / w};
        // Shoelace area; a degenerate or tiny quad is no page.
        long area2 = 0;
        for (int k = 0; k < 4; k++) {
            int n = (k + 1) % 4;
            area2 += (long) q[2 * k] * q[2 * n + 1] - (long) q[2 * n] * q[2 * k + 1];
        }
        return Math.abs(area2) / 2 < (long) w * h / 50 ? none : q;
    }

    /**
     * Cuts the quad (TL,TR,BR,BL x,y in source pixels) out of srcJpeg into an upright rectangle,
     * turns it clockwise by rotationDegrees (a multiple of 90) and writes it as JPEG to dstJpeg.
     */
    public static void Transfer(String srcJpeg, int[] corners, String dstJpeg, int rotationDegrees) {
        if (corners == null || corners.length < 8) throw new IllegalArgumentException("need 8 corner coordinates");
        Bitmap src = BitmapFactory.decodeFile(srcJpeg);
        if (src == null) throw new IllegalArgumentException("cannot decode " + srcJpeg);
        float[] from = new float[8];
        for (int i = 0; i < 8; i++) from[i] = corners[i];
        int w = Math.max(1, Math.round(Math.max(dist(from, 0, 1), dist(from, 3, 2))));
        int h = Math.max(1, Math.round(Math.max(dist(from, 0, 3), dist(from, 1, 2))));
        float[] to = {0, 0, w, 0, w, h, 0, h};
        Matrix m = new Matrix();
        if (!m.setPolyToPoly(from, 0, to, 0, 4)) {
            src.recycle();
            throw new IllegalArgumentException("degenerate corners");
        }
        int rot = ((Math.round(rotationDegrees / 90f) % 4) + 4) % 4 * 90;
        RectF box = new RectF(0, 0, w, h);
        Matrix turn = new Matrix();
        turn.setRotate(rot);
        turn.mapRect(box);
        turn.postTranslate(-box.left, -box.top);
        m.postConcat(turn);
        boolean swap = rot == 90 || rot == 270;
        Bitmap out = Bitmap.createBitmap(swap ? h : w, swap ? w : h, Bitmap.Config.ARGB_8888);
        new Canvas(out).drawBitmap(src, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        src.recycle();
        OutputStream os = null;
        try {
            os = new FileOutputStream(dstJpeg);
            if (!out.compress(Bitmap.CompressFormat.JPEG, 100, os)) throw new IOException("JPEG encoding failed");
        } catch (IOException e) {
            throw new RuntimeException("cannot write " + dstJpeg, e);
        } finally {
            out.recycle();
            if (os != null) try { os.close(); } catch (IOException ignored) { }
        }
    }

    private static float dist(float[] p, int a, int b) {
        return (float) Math.hypot(p[2 * a] - p[2 * b], p[2 * a + 1] - p[2 * b + 1]);
    }
}
