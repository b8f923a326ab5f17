/*
 * Each intent is handled on the IntentService worker thread. onHandleIntent works out the sound
 * type, and store writes the track: open picks the source, copy streams it into either a media
 * store output stream or a file in the public folder. The resulting URI then becomes the system
 * default for that type. Any exception along this path turns the result into the ERROR broadcast
 * and the failure toast. The toast is posted to the main looper because the worker thread has
 * none.
 */
package com.mivorio.dev886230.app1016270;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset, a downloaded file, or else the remote file itself) into the shared
 * media store as a ringtone, notification sound or alarm, and makes it the default for that type.
 * The user is told with a toast; RINGTONE_SET or ERROR is broadcast as well.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The prefix keeps these extra keys and broadcast actions distinct from other apps' names.
     */
    private static final String PREFIX = "com.mivorio.dev886230.app1016270.SetRingtoneService.";

    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type defaults to ringtone. For the toast text and the target folder, any value
        // other than notification or alarm is also handled as ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String typeName = getString((type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound
                : (type == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound : R.string.ringtone);
        Intent reply;
        String message;
        try {
            Uri uri = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply = new Intent(BROADCAST_RINGTONE_SET);
            message = getString(R.string.sound_set, item.title, typeName);
        } catch (Exception e) {
            message = getString(R.string.unable_to_set_sound, item.title, typeName);
            reply = new Intent(BROADCAST_ERROR);
        }
        // The default category is added to the reply, which goes out only through the in-process
        // LocalBroadcastManager.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // The message is copied to a final local so the Runnable posted to the main thread can
        // read it.
        final String text = message;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Writes the track into the public folder of its type and returns its media store entry, marked
     * as that kind of sound.
     */
    private Uri store(AudioItem item, String folder, int type) throws IOException {
        // The display and file name is the URI's last segment, for example "sounds/bell.mp3" gives
        // "bell.mp3". The MIME type is guessed from that extension and is null when it is unknown.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String directory = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three sound flags is true for the standard types, and IS_MUSIC is
        // cleared.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The source is opened before the version branch so one finally block closes it on both
        // paths; copy closes only the output side.
        InputStream in = open(item, folder);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android 10 and later the entry is placed under the public folder by relative
                // path, for example Ringtones, and no file path is used.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null insert result is turned into an IOException so onHandleIntent reports the
                // error.
                if (uri == null) {
                    throw new IOException("No media store entry for " + name);
                }
                copy(in, resolver.openOutputStream(uri));
                return uri;
            }
            // Before Android 10 the file is written in place and the media store is told its path;
            // an entry left for the same path from an earlier copy is replaced.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // mkdirs' result is ignored; if the folder cannot be made, the FileOutputStream below
            // throws instead.
            dir.mkdirs();
            // A file of the same name in that folder is overwritten.
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getPath());
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getPath() });
            values.put(MediaStore.MediaColumns.DATA, file.getPath());
            Uri uri = resolver.insert(contentUri, values);
            if (uri == null) {
                throw new IOException("No media store entry for " + file);
            }
            return uri;
        } finally {
            in.close();
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(AudioService.getAssetPath(folder, item.uri));
        }
        // A cached download is read when getCachedPath returns a path; otherwise the track is
        // streamed from its URL.
        String path = AudioService.getCachedPath(item.uri);
        return (path != null) ? new FileInputStream(path) : new URL(item.uri).openStream();
    }

    /**
     * Copies in 8 KB chunks until read returns -1, and always closes the output stream, which on
     * Android 10 and later also finishes the media store write.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
