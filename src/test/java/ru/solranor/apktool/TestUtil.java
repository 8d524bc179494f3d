package ru.solranor.apktool;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

/**
 * Waits for the app's background work under Robolectric's paused main looper.
 */
public class TestUtil {

    /**
     * Runs the main looper until the condition holds (background threads post their results
     * there); fails after 10 s.
     */
    public static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Under native graphics: the runtime looks up its java.nio classes on first use; done first on a
     * background icon task while the main thread loads classes, that lookup can fail and abort the JVM.
     * Call on the main thread before the app starts its rows' icon tasks.
     */
    public static void primeNativeGraphics() {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
    }
}
