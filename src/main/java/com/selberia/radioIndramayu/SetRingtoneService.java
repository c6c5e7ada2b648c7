package com.selberia.radioIndramayu;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a playlist track (an asset or a remote file) into the shared ringtone, notification or
 * alarm folder, adds it to the MediaStore and makes it the default sound of that type. Broadcasts
 * RINGTONE_SET when done, ERROR when the track cannot be set.
 */
public class SetRingtoneService extends IntentService {
    public static final String AUDIO_ITEM = "com.selberia.radioIndramayu.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.selberia.radioIndramayu.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.selberia.radioIndramayu.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.selberia.radioIndramayu.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.selberia.radioIndramayu.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // 1, 2 and 4 are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean done = false;
        if (item != null && !item.trackType.isLiveStream()) {
            try {
                done = setSound(item, folder, type);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent result = new Intent(done ? RINGTONE_SET : ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Returns false when the MediaStore does not take the copied file.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.Media.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        String name = Uri.parse(item.uri).getLastPathSegment();
        File file = new File(dir, name);
        try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }

        String path = file.getAbsolutePath();
        String mimeType = URLConnection.guessContentTypeFromName(name);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        values.put(flag, true);
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // A copy set before has a row for the same path already; it is replaced.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri soundUri = getContentResolver().insert(contentUri, values);
        if (soundUri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, soundUri);
        return true;
    }

    /**
     * An asset is opened relative to the playlist's asset folder (none when it is null or empty);
     * any other track is read from its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        return new URL(item.uri).openStream();
    }
}
