/*
 * Produces a 48-pixel icon bitmap for one file on a background thread and puts it into an
 * ImageView on the UI thread. loadBitmap first checks a disk cache keyed by the file and
 * cache_key. On a miss, it picks a source: an archive entry set by setZipSource, a folder icon, an
 * image or XML drawable, an apk icon, a bundle's icon, a video thumbnail, or a plain decode.
 * Rendered bitmaps may get an outline and are saved back to the cache. Built-in fallback icons
 * come from IconCache and are not saved. setZipSource, appendCacheKey and setApkIcon change fields
 * that loadBitmap reads, so they must be called before execute().
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import archive.zip.ZipArchive;
import archive.zip.ZipEntry;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;

import org.apache.commons.io.IOUtils;

import ru.solranor.apktkol.R;
import ru.solranor.apktool.util.ApkInfo;
import ru.solranor.apktool.util.BitmapUtils;
import ru.solranor.apktool.util.BufferSizes;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.DrawableIconReader;
import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.IconCache;
import ru.solranor.apktool.util.IconResolver;
import ru.solranor.apktool.util.MimeTypes;
import ru.solranor.apktool.util.PackageIconResolver;
import ru.solranor.apktool.util.Settings;

public class IconLoadTask extends AsyncTask {

    private Bitmap bm;
    /**
     * Starts as the theme number, and appendCacheKey extends it. In the archive branches,
     * substring(1) turns it into the entry name, which assumes a one-character theme. For example,
     * theme 2 plus "res/icon.png" gives "2res/icon.png", and the entry read is "res/icon.png".
     */
    private String cache_key;
    private Context context;
    private ImageView img;
    private String tag;
    private Drawable apkIcon;
    /**
     * These two flags choose among the three archive branches. returnDrawable wins over
     * decodeOnly, and with neither set the entry is decoded as a plain bitmap.
     */
    private boolean decodeOnly, returnDrawable;
    private ZipArchive zip;
    private IconCache iconCache;
    /**
     * Theme 2 selects the dark outline color; theme 1 and every other value select the regular
     * one.
     */
    private int outlineColor;

    public IconLoadTask(Context context, ImageView img) {
        this.context = context;
        this.img = img;
        // The view must carry a non-null tag. showBitmap compares it with this snapshot.
        this.tag = img.getTag().toString();
        cache_key = String.valueOf(Settings.theme);
        bm = null;
        zip = null;
        returnDrawable = false;
        decodeOnly = false;
        iconCache = new IconCache(context);
        // The icon mode is read from Settings once, when the task is built.
        iconCache.setMode(Settings.iconMode);
        switch (Settings.theme) {
            case 1: {
                    outlineColor = ColorUtils.getColor(context, R.color.ic_outline_color);
                    break;
                }
            case 2: {
                    outlineColor = ColorUtils.getColor(context, R.color.ic_outline_color_dark);
                    break;
                }
            default: {
                    outlineColor = ColorUtils.getColor(context, R.color.ic_outline_color);
                }
        }
    }

    /**
     * Once zip is non-null, every cache miss reads from this archive instead of looking at the
     * file's type. The file argument then serves only as part of the cache key.
     */
    public void setZipSource(ZipArchive zip, boolean returnDrawable, boolean decodeOnly) {
        this.zip = zip;
        this.returnDrawable = returnDrawable;
        this.decodeOnly = decodeOnly;
    }

    /**
     * The part is added after the theme prefix. For archive sources it must be the entry path.
     */
    public void appendCacheKey(String part) {
        cache_key = cache_key + part;
    }

    /**
     * Used only for ".apk" names, and only when non-null. It spares the task from reading the apk
     * itself.
     */
    public void setApkIcon(Drawable icon) {
        apkIcon = icon;
    }

    protected Bitmap loadBitmap(File... s) {
        if (bm != null) {
            return bm;
        }
        File file = s[0];
        // On a cache hit, the bitmap goes straight to the final return and none of the branches
        // below run.
        Bitmap bitmap = BitmapUtils.loadCached(file, cache_key);
        if (bitmap == null) {
            if (zip != null) {
                // The entry name inside the archive is the cache key without its leading theme digit
                if (returnDrawable) {
                    InputStream is = null;
                    try {
                        // First, the bytes are tried as a drawable. If that fails, they are tried
                        // as an image through DrawableIconReader. If both fail, or anything
                        // throws, the text icon is used.
                        ZipEntry entry = zip.getEntry(cache_key.substring(1));
                        is = new BufferedInputStream(zip.getInputStream(entry), BufferSizes.bufferSize());
                            byte[] bytes = IOUtils.toByteArray(is);
                            Drawable dr = BitmapUtils.drawableFromBytes(context, bytes);
                            if (dr != null) {
                                // scale() is given the target size 48 here, while image-reader
                                // results go through resize(…, 48, 48).
                                bitmap = BitmapUtils.scale(BitmapUtils.toBitmap(dr), 48);
                                if (Settings.iconOutline) {
                                    bitmap = BitmapUtils.addOutline(bitmap, 1, outlineColor);
                                }
                                BitmapUtils.saveCached(bitmap, file, cache_key);
                                return bitmap;
                            } else {
                                DrawableIconReader ri = new DrawableIconReader(context, bytes);
                                if (ri != null && ri.isValid()) {
                                    bitmap = BitmapUtils.resize(ri.getImage(), 48, 48);
                                    if (Settings.iconOutline) {
                                        bitmap = BitmapUtils.addOutline(bitmap, 1, outlineColor);
                                    }
                                    BitmapUtils.saveCached(bitmap, file, cache_key);
                                    return bitmap;
                                } else {
                                    // Fallback icons like this one are returned without being
                                    // written to the disk cache.
                                    return iconCache.getIcon(ColorUtils.getColor(context, R.color.colorText), R.drawable.ic_text);
                                }
                        }
                    } catch (Exception e) {
                        return iconCache.getIcon(ColorUtils.getColor(context, R.color.colorText), R.drawable.ic_text);
                    } finally {
                        // Runs on every exit, including the returns inside the try block.
                        IOUtils.closeQuietly(is);
                    }
                } else if (!decodeOnly) {
                    InputStream is = null;
                    try {
                        ZipEntry entry = zip.getEntry(cache_key.substring(1));
                        is = new BufferedInputStream(zip.getInputStream(entry), BufferSizes.bufferSize());
                        // Decoding fails over to the gray damage icon through the catch below.
                        bitmap = BitmapUtils.decodeStream(is, 48);
                        if (Settings.iconOutline) {
                            bitmap = BitmapUtils.addOutline(bitmap, 1, outlineColor);
                        }
                        BitmapUtils.saveCached(bitmap, file, cache_key);
                        return bitmap;
                    } catch (Exception e) {
                        return iconCache.getIcon(Color.GRAY, R.drawable.ic_damage_dark);
                    } finally {
                        IOUtils.closeQuietly(is);
                    }
                } else {
                    InputStream is = null;
                    try {
                        ZipEntry entry = zip.getEntry(cache_key.substring(1));
                        is = new BufferedInputStream(zip.getInputStream(entry), BufferSizes.bufferSize());
                        // Unlike the returnDrawable branch, the reader gets the stream directly
                        // and no drawable parse is tried.
                        DrawableIconReader ri = new DrawableIconReader(context, is);
                        if (ri != null && ri.isValid()) {
                            bitmap = BitmapUtils.resize(ri.getImage(), 48, 48);
                            if (Settings.iconOutline) {
                                bitmap = BitmapUtils.addOutline(bitmap, 1, outlineColor);
                            }
                            BitmapUtils.saveCached(bitmap, file, cache_key);
                            return bitmap;
                        } else {
                            return iconCache.getIcon(ColorUtils.getColor(context, R.color.colorText), R.drawable.ic_text);
                        }
                    } catch (Exception e) {
                        return iconCache.getIcon(ColorUtils.getColor(context, R.color.colorText), R.drawable.ic_text);
                    } finally {
                        IOUtils.closeQuietly(is);
                    }
                }
            } else if (file.isDirectory()) {
                // When darkTheme is set, the light folder color is used, and otherwise the dark
                // one.
                int color = ColorUtils.getColor(context, (Settings.darkTheme ? R.color.colorFolderLight : R.color.colorFolderDark));
                String path = file.getAbsolutePath();
                // Folders of installed apps get the app's icon drawn over the folder icon
                if (path.startsWith("/data/app/")) {
                    PackageIconResolver resolver;
                    try {
                        resolver = new PackageIconResolver(context);
                        resolver.load();
                        // Takes the part of the path after dataAppPath. For example, if
                        // dataAppPath is "/data/app/", then "/data/app/pkg-1" gives "pkg-1", which
                        // findPackage maps to a package name or null.
                        String tmpname = path.substring(BufferSizes.dataAppPath.length());
                        String pkgname = resolver.findPackage(tmpname);
                        if (pkgname != null) {
                            // Icon mode and color are added to the key so overlays made under
                            // different settings are cached apart. The change stays in the field.
                            cache_key = cache_key + Settings.iconMode + color;
                            PackageManager pm = context.getPackageManager();
                            PackageInfo pi = pm.getPackageInfo(pkgname, PackageManager.GET_META_DATA);
                            bitmap = BitmapUtils.overlay(iconCache.getIcon(color, R.drawable.ic_folder), pi.applicationInfo.loadIcon(pm));
                            BitmapUtils.saveCached(bitmap, file, cache_key);
                            return bitmap;
                        }
                    } catch (Exception e) {}
                }
                return iconCache.getIcon(color, R.drawable.ic_folder);
            } else {
                String name = file.getName().toLowerCase();
                // An image is first read with DrawableIconReader. If the reader rejects it and the
                // name ends in ".xml", it is loaded as a drawable instead. If both fail, control
                // drops to the generic icon at the end.
                if (MimeTypes.isImage(name)) {
                    DrawableIconReader ri = new DrawableIconReader(context, file);
                    if (ri != null && ri.isValid()) {
                        try {
                            bitmap = BitmapUtils.resize(ri.getImage(), 48, 48);
                            if (Settings.iconOutline) {
                                bitmap = BitmapUtils.addOutline(bitmap, 1, outlineColor);
                            }
                            BitmapUtils.saveCached(bitmap, file, cache_key);
                            return bitmap;
                        } catch (Exception e) {}
                    } else {
                        if (name.endsWith(".xml")) {
                            try {
                                Drawable dr = BitmapUtils.drawableFromFile(context, file);
                                if (dr != null) {
                                    bitmap = BitmapUtils.scale(BitmapUtils.toBitmap(dr), 48);
                                    if (Settings.iconOutline) {
                                        bitmap = BitmapUtils.addOutline(bitmap, 1, outlineColor);
                                    }
                                    BitmapUtils.saveCached(bitmap, file, cache_key);
                                    return bitmap;
                                }
                            } catch (Exception e) {}
                        }
                    }
                } else if (name.endsWith(".apk")) {
                    // Each failure in the apk branch returns the gray apk icon, so this branch
                    // never reaches the generic fallback.
                    if (apkIcon != null) {
                        Bitmap icon = BitmapUtils.toBitmap(apkIcon);
                        try {
                            bitmap = BitmapUtils.scale(icon, 48);
                            if (Settings.iconOutline) {
                                bitmap = BitmapUtils.addOutline(bitmap, 1, outlineColor);
                            }
                            BitmapUtils.saveCached(bitmap, file, cache_key);
                            return bitmap;
                        } catch (Exception e) {
                            return iconCache.getIcon(Color.GRAY, R.drawable.ic_apk);
                        }
                    } else {
                        ApkInfo info = new ApkInfo(context, file.getAbsolutePath());
                        if (info.isValid() && info.getIcon() != null) {
                            try {
                                bitmap = BitmapUtils.scale(info.getIcon(), 48);
                                if (Settings.iconOutline) {
                                    bitmap = BitmapUtils.addOutline(bitmap, 1, outlineColor);
                                }
                                BitmapUtils.saveCached(bitmap, file, cache_key);
                                return bitmap;
                            } catch (Exception e) {
                                return iconCache.getIcon(Color.GRAY, R.drawable.ic_apk);
                            }
                        } else {
                            return iconCache.getIcon(Color.GRAY, R.drawable.ic_apk);
                        }
                    }
                } else if (name.endsWith(".apks") || name.endsWith(".xapk") || name.endsWith(".apkm")) {
                    // ".apks" and ".xapk" files are always opened as archives; ".apkm" files only
                    // when FileUtils.isZip accepts them.
                    if (!name.endsWith(".apkm") || FileUtils.isZip(file)) {
                        // try-with-resources closes this archive on every path. This local zip
                        // hides the field of the same name.
                        try (ZipArchive zip = new ZipArchive(file)) {
                            ZipEntry entry = zip.getEntry("icon.png");
                            if (entry != null) {
                                InputStream is = null;
                                try {
                                    is = new BufferedInputStream(zip.getInputStream(entry), BufferSizes.bufferSize());
                                    bitmap = BitmapUtils.decodeStream(is, 48);
                                    if (Settings.iconOutline) {
                                        bitmap = BitmapUtils.addOutline(bitmap, 1, outlineColor);
                                    }
                                    BitmapUtils.saveCached(bitmap, file, cache_key);
                                    is.close();
                                    return bitmap;
                                } catch (Exception e) {}
                            }
                            // No icon.png in the bundle: take the icon of the first top-level apk that has one
                            Enumeration<ZipEntry> entries = zip.getEntries();
                            byte[] buffer = new byte[BufferSizes.bufferSize()];
                            while (entries.hasMoreElements()) {
                                ZipEntry apkEntry = entries.nextElement();
                                // Only apks at the archive's top level count, meaning names
                                // without a separator. Entries are tried in enumeration order
                                // until one gives an icon.
                                if (apkEntry.getName().toLowerCase().endsWith(".apk") && !apkEntry.getName().contains(File.separator)) {
                                    // ApkInfo takes a path, so each candidate apk is first copied
                                    // to a temp file in Settings.tempDir. The outer finally
                                    // deletes that file on every exit.
                                    File temp = File.createTempFile("AM_TempApkITs_", ".tmp", new File(Settings.tempDir));
                                    try {
                                        InputStream is = new BufferedInputStream(zip.getInputStream(apkEntry), BufferSizes.bufferSize());
                                        FileOutputStream fos = new FileOutputStream(temp);
                                        try {
                                            int read;
                                            while ((read = is.read(buffer)) != -1) {
                                                fos.write(buffer, 0, read);
                                            }
                                        } finally {
                                            is.close();
                                            fos.close();
                                        }
                                        ApkInfo info = new ApkInfo(context, temp.getAbsolutePath());
                                        if (info.isValid() && info.getIcon() != null) {
                                            bitmap = BitmapUtils.scale(info.getIcon(), 48);
                                            if (Settings.iconOutline) {
                                                bitmap = BitmapUtils.addOutline(bitmap, 1, outlineColor);
                                            }
                                            BitmapUtils.saveCached(bitmap, file, cache_key);
                                            temp.delete();
                                            return bitmap;
                                        } else {
                                            temp.delete();
                                        }
                                    } finally {
                                        temp.delete();
                                    }
                                }
                            }
                        } catch (Exception e) {}
                    }
                } else if (MimeTypes.isVideo(name)) {
                    try {
                        // The MICRO_KIND thumbnail is then scaled to 48.
                        bitmap = BitmapUtils.scale(ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MICRO_KIND), 48);
                        if (Settings.iconOutline) {
                            bitmap = BitmapUtils.addOutline(bitmap, 1, outlineColor);
                        }
                        BitmapUtils.saveCached(bitmap, file, cache_key);
                        return bitmap;
                    } catch (Exception e) {
                        // A failed thumbnail gives the colored video icon, not the generic type
                        // icon.
                        return iconCache.getIcon(ColorUtils.getColor(context, R.color.colorVideo), R.drawable.ic_video);
                    }
                } else {
                    try {
                        // Any other file is tried as a bitmap. If decoding fails, the gray damage
                        // icon is returned.
                        bitmap = BitmapUtils.decodeFile(file, 48);
                        if (Settings.iconOutline) {
                            bitmap = BitmapUtils.addOutline(bitmap, 1, outlineColor);
                        }
                        BitmapUtils.saveCached(bitmap, file, cache_key);
                        return bitmap;
                    } catch (Exception e) {
                        return iconCache.getIcon(Color.GRAY, R.drawable.ic_damage_dark);
                    }
                }
                // Fallback: generic icon and color for the file type
                int[] cs = IconResolver.resolve(context, name);
                // resolve returns the drawable in cs[0] and the color in cs[1], matching getIcon's
                // (color, drawable) order.
                return iconCache.getIcon(cs[1], cs[0]);
            }
        }
        // Every path taken after a cache miss returns earlier, so this returns only a bitmap found
        // in the cache.
        return bitmap;
    }

    protected void showBitmap(Bitmap bm) {
        // The view may have been recycled for another file in the meantime
        if (img.getTag().toString().equals(tag) && (bm != null)) {
            img.setImageBitmap(bm);
        }
    }

    @Override
    protected Object doInBackground(Object[] arg0) {
        // execute() must be given File arguments, or this cast throws on the background thread.
        return this.loadBitmap((File[]) arg0);
    }

    @Override
    protected void onPostExecute(Object result) {
        showBitmap((Bitmap) result);
    }

}
