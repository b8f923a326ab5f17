package com.mivorio.dev886230.app1016270;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a cache file from the private files dir into a new map, registers it with
 * AudioCacheService.putCacheMap and replies LOADED, FILE_NOT_FOUND or ERROR, echoing the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev886230.app1016270.extra.FILENAME");
        String result = "ERROR";
        try {
            AudioCacheMap map = read(this, filename);
            if (map == null) {
                result = "FILE_NOT_FOUND";
            } else {
                // Registered before the reply, which makes the service switch to it.
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        reply(this, intent, result);
    }

    /**
     * Null when the file does not exist.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return AudioCacheMap.readFrom(in);
        }
    }

    /**
     * Broadcasts "<package>.<service class>.broadcast.<result>" with all extras of the request.
     */
    static void reply(Context service, Intent request, String result) {
        Intent broadcast = new Intent(String.format("com.mivorio.dev886230.app1016270.%1$s.broadcast.%2$s", service.getClass().getSimpleName(), result));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(service).sendBroadcast(broadcast);
    }
}
