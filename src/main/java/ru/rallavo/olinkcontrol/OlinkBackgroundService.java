/*
 * Foreground service that holds the backend's process in the foreground with a status notification
 * and a timed wake lock. onStartCommand creates a low-importance channel and enters the
 * foreground. If that fails, it reports to the manager, stops itself and returns START_NOT_STICKY,
 * so Android does not recreate it; otherwise it hands itself to the manager and returns
 * START_STICKY. The manager then drives it through updateNotification, renewWakeLock and finish.
 * onDestroy releases the lock and reports to the manager only while the manager still owns this
 * instance.
 */
package ru.rallavo.olinkcontrol;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.ServiceCompat;

import com.getcapacitor.JSObject;

/** The foreground service that keeps the Node.js backend alive; the manager owns it. */
public class OlinkBackgroundService extends Service {
    private static final String CHANNEL = "olink_background";
    /**
     * startForeground and notify share this id, so each status update replaces the foreground
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    /** Longer than one probe cycle (15 s poll + 10 s probe); the watchdog renews it on each tick. */
    private static final long WAKE_LOCK_MS = 30_000L;
    private PowerManager.WakeLock wakeLock;

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OlinkNodeManager manager = OlinkNodeManager.get(this);
        try {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            startForeground(NOTIFICATION_ID, notification("Запуск"));
        } catch (Exception e) {
            manager.serviceFailed(e);
            stopSelf();
            return START_NOT_STICKY;
        }
        manager.serviceStarted(this);
        return START_STICKY;
    }

    private Notification notification(String text) {
        return new Notification.Builder(this, CHANNEL)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_olink_service)
                .build();
    }

    void updateNotification(JSObject status) {
        // An unknown state, or a missing one (optString gives an empty string), shows "Ошибка".
        String text = switch (status.optString("state")) {
            case "starting" -> "Запуск";
            case "running" -> "Работает";
            case "checking" -> "Проверка";
            case "recovering" -> "Восстановление";
            case "stopping" -> "Остановка";
            case "stopped" -> "Остановлена";
            default -> "Ошибка";
        };
        // isNull is true for both an absent key and a JSON null, so the reason is appended only
        // when one exists, for example "Восстановление: Нет ответа…".
        if (!status.isNull("error")) text += ": " + status.optString("error");
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(text));
    }

    void renewWakeLock() {
        if (wakeLock == null) {
            wakeLock = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "OlinkControl:node");
            // Not reference counted, so acquiring again on each tick only resets the timeout, and
            // a single release frees the lock.
            wakeLock.setReferenceCounted(false);
        }
        // If the ticks stop, the lock lapses on its own after 30 s.
        wakeLock.acquire(WAKE_LOCK_MS);
    }

    void finish() {
        releaseWakeLock();
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void releaseWakeLock() {
        // The timed lock may already have lapsed, hence the isHeld guard.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();
        // A service the manager still owns was stopped by Android, not by finish().
        OlinkNodeManager manager = OlinkNodeManager.get(this);
        if (manager.owns(this)) manager.serviceDestroyed(this);
        super.onDestroy();
    }
}
