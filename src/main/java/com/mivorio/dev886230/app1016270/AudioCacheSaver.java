package com.mivorio.dev886230.app1016270;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to that file in the
 * private files dir and replies SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        this("AudioCacheSaver");
    }

    AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it must enter the foreground at once.
        Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
        startForeground(R.id.audio_cache_notification, notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        AudioCacheLoader.reply(this, intent, (map != null) && write(this, filename, map) ? "SAVED" : "ERROR");
    }

    /**
     * Writes to filename + ".tmp" and renames that over the file, so a failed write leaves the old
     * file whole.
     */
    static boolean write(Context context, String filename, AudioCacheMap map) {
        File file = context.getFileStreamPath(filename);
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            map.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
            tmp.delete();
            return false;
        }
        return tmp.renameTo(file);
    }
}
