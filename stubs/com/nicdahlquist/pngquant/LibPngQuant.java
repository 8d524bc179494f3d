/*
 * Stand-in for the android-pngquant library (a native libimagequant binding that no registry serves as a
 * jar): lossy PNG compression by reducing the image to a palette of at most 256 colours (median cut over
 * ARGB), written as an indexed PNG through PNGJ.
 */
package com.nicdahlquist.pngquant;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.chunks.PngChunkPLTE;
import ar.com.hjg.pngj.chunks.PngChunkTRNS;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LibPngQuant {

    private static final int MAX_COLORS = 256;

    /** Writes in as a palette PNG to out; false when in can't be decoded or out can't be written. */
    public boolean pngQuantFile(File in, File out) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inPremultiplied = false;
            Bitmap bitmap = BitmapFactory.decodeFile(in.getAbsolutePath(), options);
            if (bitmap == null) return false;
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            Map<Integer, Integer> counts = new HashMap<>();
            for (int p : pixels) counts.merge(p, 1, Integer::sum);
            int[] palette = counts.size() <= MAX_COLORS ? toArray(counts.keySet()) : medianCut(counts);
            write(out, w, h, pixels, palette);
            return true;
        } catch (Exception | OutOfMemoryError e) {
            return false;
        }
    }

    private static int[] toArray(Iterable<Integer> colors) {
        List<Integer> list = new ArrayList<>();
        for (Integer c : colors) list.add(c);
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) result[i] = list.get(i);
        return result;
    }

    private static int channel(int color, int ch) {
        return (color >>> (24 - 8 * ch)) & 0xFF;
    }

    /** Splits the colour space into at most 256 boxes, each cut at the weighted median of its widest channel. */
    private static int[] medianCut(Map<Integer, Integer> counts) {
        // The palette comes from one median-cut pass, each box averaged by pixel count, with no
        // later refinement, while libimagequant refines its median-cut palette further.
        List<int[]> boxes = new ArrayList<>();
        boxes.add(toArray(counts.keySet()));
        while (boxes.size() < MAX_COLORS) {
            int best = -1, bestRange = 0, bestCh = 0;
            for (int b = 0; b < boxes.size(); b++) {
                int[] box = boxes.get(b);
                if (box.length < 2) continue;
                for (int ch = 0; ch < 4; ch++) {
                    int min = 255, max = 0;
                    for (int c : box) {
                        int v = channel(c, ch);
                        min = Math.min(min, v);
                        max = Math.max(max, v);
                    }
                    if (max - min > bestRange) {
                        bestRange = max - min;
                        best = b;
                        bestCh = ch;
                    }
                }
            }
            if (best < 0) break;
            final int ch = bestCh;
            Integer[] box = Arrays.stream(boxes.get(best)).boxed().toArray(Integer[]::new);
            Arrays.sort(box, (a, b) -> channel(a, ch) - channel(b, ch));
            long total = 0, half = 0;
            for (Integer c : box) total += counts.get(c);
            int cut = 1;
            for (int i = 0; i < box.length - 1; i++) {
                half += counts.get(box[i]);
                cut = i + 1;
                if (half * 2 >= total) break;
            }
            int[] sorted = Arrays.stream(box).mapToInt(Integer::intValue).toArray();
            boxes.set(best, Arrays.copyOfRange(sorted, 0, cut));
            boxes.add(Arrays.copyOfRange(sorted, cut, sorted.length));
        }
        int[] palette = new int[boxes.size()];
        for (int b = 0; b < palette.length; b++) {
            long[] sum = new long[4];
            long n = 0;
            for (int c : boxes.get(b)) {
                int k = counts.get(c);
                for (int ch = 0; ch < 4; ch++) sum[ch] += (long) channel(c, ch) * k;
                n += k;
            }
            int color = 0;
            for (int ch = 0; ch < 4; ch++) color = (color << 8) | (int) ((sum[ch] + n / 2) / n);
            palette[b] = color;
        }
        return palette;
    }

    private static int nearest(int color, int[] palette) {
        int best = 0;
        long bestDist = Long.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            long d = 0;
            for (int ch = 0; ch < 4; ch++) {
                int diff = channel(color, ch) - channel(palette[i], ch);
                d += (long) diff * diff;
            }
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    private static void write(File out, int w, int h, int[] pixels, int[] palette) {
        ImageInfo info = new ImageInfo(w, h, 8, false, false, true);
        PngWriter writer = new PngWriter(out, info, true);
        PngChunkPLTE plte = writer.getMetadata().createPLTEChunk();
        plte.setNentries(palette.length);
        int[] alpha = new int[palette.length];
        boolean transparent = false;
        for (int i = 0; i < palette.length; i++) {
            plte.setEntry(i, channel(palette[i], 1), channel(palette[i], 2), channel(palette[i], 3));
            alpha[i] = channel(palette[i], 0);
            transparent |= alpha[i] != 255;
        }
        if (transparent) {
            PngChunkTRNS trns = writer.getMetadata().createTRNSChunk();
            trns.setPalletteAlpha(alpha);
        }
        Map<Integer, Integer> index = new HashMap<>();
        ImageLineInt line = new ImageLineInt(info);
        int[] row = line.getScanline();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                Integer i = index.get(p);
                // Each distinct colour maps to its nearest palette entry by squared ARGB distance,
                // and no dithering is done, while libimagequant dithers by default when it remaps.
                if (i == null) index.put(p, i = nearest(p, palette));
                row[x] = i;
            }
            writer.writeRow(line);
        }
        writer.end();
    }
}
