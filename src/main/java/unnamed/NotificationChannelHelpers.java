/*
 * Collects unrelated one-line platform helpers: looking up or creating a notification channel
 * under one fixed id, building a FileSystemException, setting a color mode and clipping a canvas
 * outside a rectangle.
 */
package unnamed;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.nio.file.FileSystemException;

public abstract class NotificationChannelHelpers {
    public static NotificationChannel getAvailabilityChannel(NotificationManager notificationManager) {
        // Returns null while no channel with this id exists.
        return notificationManager.getNotificationChannel("com.google.android.gms.availability");
    }

    public static NotificationChannel createAvailabilityChannel(String str) {
        // Uses the same id as the lookup; str is the visible channel name and 4 the importance.
        return new NotificationChannel("com.google.android.gms.availability", str, 4);
    }

    public static FileSystemException newFileException(String str) {
        return new FileSystemException(str);
    }

    public static void noOp() {
    }

    public static void setColorMode(Configuration configuration, int i) {
        configuration.colorMode = i;
    }

    public static void clipOutRect(Canvas canvas, RectF rectF) {
        canvas.clipOutRect(rectF);
    }
}
