/*
 * Starts SetRingtoneService with an AudioItem, asset folder and ringtone type, and checks the
 * local broadcast it sends, the file it copies, the MediaStore row it inserts and the default
 * alarm sound it sets. setUp registers a receiver that records the action of each broadcast, and a
 * media provider that records inserted values and answers every insert with the fixed uri row.
 * Both must be registered before setSound runs, or the broadcast and the insert would go unseen.
 */
package com.selberia.radioIndramayu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService started with the intent the screen's setTrackAsSystemSound builds.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every extra and action name is this prefix plus a suffix, and it must match the names the
     * service reads and sends.
     */
    private static final String PREFIX = "com.selberia.radioIndramayu.SetRingtoneService.";
    private AppHost host;
    private final List<String> received = new ArrayList<>();
    private final List<ContentValues> inserted = new ArrayList<>();
    /**
     * The uri the provider returns for every insert, so a test can expect it back as the default
     * alarm uri.
     */
    private final Uri row = Uri.parse("content://media/external/audio/media/42");

    @Before
    public void setUp() {
        host = new AppHost();
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
        // Robolectric's FakeMediaProvider throws on a table delete that matches no row (MediaProvider
        // answers 0), so the media authority gets a stand-in that takes the row and answers one uri.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri uri) { return "audio/mpeg"; }
            public Uri insert(Uri uri, ContentValues values) { inserted.add(values); return row; }
            public int delete(Uri uri, String s, String[] a) { return 0; }
            public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        });
    }

    /** Delivers the intent as Radio168512.setTrackAsSystemSound builds it, with the playlist's asset folder. */
    private void setSound(AudioItem item, int type) {
        // host.deliver hands the intent to the service and host.pump runs its pending work, so the
        // broadcast, copy and insert are done by the time setSound returns.
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", "Radio168512");
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        host.deliver(intent);
        host.pump();
    }

    @Test
    public void assetTrackBecomesTheAlarmSound() throws Exception {
        // Type 4 is the value of RingtoneManager.TYPE_ALARM, which the assertions read back.
        setSound(new AudioItem("tone.mp3", "Tone", null, AudioItem.TrackType.AUDIO_FILE), 4);

        assertEquals(List.of(PREFIX + "RINGTONE_SET"), received);
        // The copy takes the item's uri "tone.mp3" as its name in the public alarms directory, and
        // must match the asset byte for byte at the folder extra plus that uri,
        // "Radio168512/tone.mp3".
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone.mp3");
        try (InputStream asset = host.app.getAssets().open("Radio168512/tone.mp3")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        // Exactly one row is inserted, with DATA set to the copy's absolute path and IS_ALARM set
        // to true.
        assertEquals(1, inserted.size());
        assertEquals(copy.getAbsolutePath(), inserted.get(0).getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(Boolean.TRUE, inserted.get(0).getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        // The default alarm uri becomes whatever the provider's insert answered.
        assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamIsAnError() {
        // A live stream gets only an ERROR broadcast, with nothing inserted and the default alarm
        // left unset, which reads as null.
        setSound(new AudioItem("http://localhost:1/stream", "Live", null, AudioItem.TrackType.LIVE_STREAM), 4);

        assertEquals(List.of(PREFIX + "ERROR"), received);
        assertEquals(0, inserted.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
