/*
 * Static bitmap helpers whose only shared state is the icon cache folder. loadCached and
 * saveCached both go through cacheFile, which names one PNG after the source file's path,
 * modification time, length and a caller's key. Decoding ends in scale, which keeps the ratio and
 * hands both sides to resize. The pixel filters copy the pixels into an int array, rewrite them
 * and build a new bitmap, so the input stays untouched.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Xml;

import com.caverock.androidsvg.SVG;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Bitmap helpers of the image tasks and the row icons: decoding, scaling, rendering drawables and SVG,
 * pixel filters, saving and the icon cache on disk (Settings.iconsDir).
 */
public class BitmapUtils {

    /** The cached icon of this file under this key, or null when there is none or the file changed. */
    public static Bitmap loadCached(File file, String key) {
        File cached = cacheFile(file, key);
        return cached.isFile() ? BitmapFactory.decodeFile(cached.getAbsolutePath()) : null;
    }

    public static void saveCached(Bitmap bitmap, File file, String key) {
        File cached = cacheFile(file, key);
        cached.getParentFile().mkdirs();
        save(bitmap, cached);
    }

    private static File cacheFile(File file, String key) {
        // Modification time and length are part of the id, so editing or replacing the file yields
        // a different cache name, and the stale entry is never found again.
        String id = file.getAbsolutePath() + "|" + file.lastModified() + "|" + file.length() + "|" + key;
        // The id's length follows its hash in the name, so two ids share a cache file only when
        // both their hash and their length agree.
        return new File(Settings.iconsDir, Integer.toHexString(id.hashCode()) + "_" + id.length() + ".png");
    }

    /** The bytes as an image, or as a drawable XML; null when they are neither. */
    public static Drawable drawableFromBytes(Context context, byte[] bytes) {
        // decodeByteArray returns null for bytes that are no raster image, and only then is XML
        // inflation tried.
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap != null) return new BitmapDrawable(context.getResources(), bitmap);
        return drawableFromXml(context, new ByteArrayInputStream(bytes));
    }

    /** A drawable XML file (shape, layer list ...) inflated with its literal values; null when it isn't one. */
    public static Drawable drawableFromFile(Context context, File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return drawableFromXml(context, in);
        }
    }

    /**
     * Namespace processing is on so Drawable.createFromXml can find the android: attributes by
     * their namespace. Any failure to parse or inflate, non-XML input included, ends as null.
     */
    private static Drawable drawableFromXml(Context context, InputStream in) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(in, null);
            return Drawable.createFromXml(context.getResources(), parser);
        } catch (Exception e) {
            return null;
        }
    }

    /** The drawable drawn at its own size (1 px where it has none). */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        // Drawables with no intrinsic size, such as plain colours, report -1 here, and
        // renderDrawable raises that to 1 px.
        return renderDrawable(drawable, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    public static Bitmap renderDrawable(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** SVG markup drawn into a width x height bitmap. */
    public static Bitmap renderSvg(String svg, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        SVG document = SVG.getFromString(svg);
        // the document's own size would clip it: give it a view box and let it fill the bitmap
        if (document.getDocumentViewBox() == null) {
            document.setDocumentViewBox(0, 0, document.getDocumentWidth(), document.getDocumentHeight());
        }
        document.setDocumentWidth("100%");
        document.setDocumentHeight("100%");
        document.renderToCanvas(new Canvas(bitmap), new RectF(0, 0, width, height));
        return bitmap;
    }

    /** The bitmap scaled so that its longer side is size. */
    public static Bitmap scale(Bitmap bitmap, int size) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // The longer side becomes size and the other keeps the ratio: 200x100 at 48 gives 48x24.
        // Math.max keeps a very thin image from reaching 0, so 1000x1 gives 48x1.
        if (w >= h) return resize(bitmap, size, Math.max(1, size * h / w));
        return resize(bitmap, Math.max(1, size * w / h), size);
    }

    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** The image of the stream with its longer side scaled to size. */
    public static Bitmap decodeStream(InputStream in, int size) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        if (bitmap == null) throw new IOException("not an image");
        return scale(bitmap, size);
    }

    /** The image file with its longer side scaled to size, decoded at a fitting sample size. */
    public static Bitmap decodeFile(File file, int size) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // The loop below doubles the sample size while the next halving still leaves the longer
        // side at least size. A 4000 px side at size 500 goes 2, 4, 8 and stops at 16 (250 px), so
        // 500 px are decoded. scale then only shrinks, unless the image is smaller than size to
        // begin with.
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) throw new IOException("not an image: " + file.getName());
        return scale(bitmap, size);
    }

    /** The bitmap with a border of width pixels in color around its opaque shape. */
    public static Bitmap addOutline(Bitmap bitmap, int width, int color) {
        // The result grows by width on every side: a 48x48 icon with width 2 becomes 52x52.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + 2 * width, bitmap.getHeight() + 2 * width, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint tint = new Paint();
        // SRC_IN keeps each source pixel's alpha but replaces its colour, so every tinted copy is
        // a solid silhouette in color.
        tint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        // Nine silhouettes, at offsets 0, width and 2*width in each direction, spread the shape
        // width pixels outwards, diagonals included. The untinted original is drawn last, centred,
        // so only the spread edge stays visible.
        for (int dx = 0; dx <= 2 * width; dx += width) {
            for (int dy = 0; dy <= 2 * width; dy += width) canvas.drawBitmap(bitmap, dx, dy, tint);
        }
        canvas.drawBitmap(bitmap, width, width, null);
        return result;
    }

    /** The folder icon with the app's icon drawn over its lower right part. */
    public static Bitmap overlay(Bitmap base, Drawable top) {
        // A mutable copy is needed because a Canvas can only draw into a mutable bitmap, and it
        // leaves the base unchanged.
        Bitmap result = base.copy(Bitmap.Config.ARGB_8888, true);
        int w = result.getWidth(), h = result.getHeight();
        // The overlay covers the lower right two thirds: on a 96x96 base its bounds run from 32,32
        // to 96,96.
        top.setBounds(w / 3, h / 3, w, h);
        top.draw(new Canvas(result));
        return result;
    }

    /** Each pixel's colour inverted, its alpha kept. */
    public static Bitmap invert(Bitmap bitmap) {
        int[] pixels = pixels(bitmap);
        // XOR with 0x00FFFFFF flips the three colour bytes and leaves the alpha byte: 0x80102030
        // becomes 0x80EFDFCF.
        for (int i = 0; i < pixels.length; i++) pixels[i] = pixels[i] ^ 0x00FFFFFF;
        return fromPixels(bitmap, pixels);
    }

    /** Each pixel turned to its grey of the same luminance, its alpha kept. */
    public static Bitmap monochrome(Bitmap bitmap) {
        int[] pixels = pixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            // The weights 299, 587 and 114 sum to 1000, and adding 500 rounds the division: pure
            // red gives (255*299+500)/1000 = 76.
            int grey = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114 + 500) / 1000;
            pixels[i] = Color.argb(Color.alpha(p), grey, grey, grey);
        }
        return fromPixels(bitmap, pixels);
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    private static Bitmap fromPixels(Bitmap like, int[] pixels) {
        return Bitmap.createBitmap(pixels, like.getWidth(), like.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** Saves as PNG. */
    public static boolean save(Bitmap bitmap, File file) {
        return save(bitmap, file, "png") != null;
    }

    /** Saves in the format of the extension (jpg/jpeg, webp, else PNG); the file, or null on failure. */
    public static File save(Bitmap bitmap, File file, String ext) {
        // Lower-cased so that JPG or WEBP match too; any other extension falls back to PNG.
        String e = ext.toLowerCase();
        Bitmap.CompressFormat format = e.equals("jpg") || e.equals("jpeg") ? Bitmap.CompressFormat.JPEG
            : e.equals("webp") ? Bitmap.CompressFormat.WEBP : Bitmap.CompressFormat.PNG;
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100 is the highest setting, and PNG, being lossless, ignores it. A false
            // from compress is treated like an I/O error.
            return bitmap.compress(format, 100, out) ? file : null;
        } catch (IOException ex) {
            return null;
        }
    }
}
