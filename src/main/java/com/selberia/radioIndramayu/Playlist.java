package com.selberia.radioIndramayu;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a cursor that follows the play and repeat modes. The asset playlist and the
 * saved playlist file share one JSON format: the playlist's fields, "items", and on a saved file
 * "timestamp", the save time in milliseconds.
 */
public class Playlist {
    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum Type { AUTOMATIC }

    /**
     * MANUAL is a user's step, COMPLETION the end of a track.
     */
    public enum Trigger { MANUAL, COMPLETION }

    private static Random random;

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String category;
    public String imageUri;
    public String source;
    public String assetFolder;
    public String version;
    public String activityClassName;
    public Type type;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State state = AudioService.State.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;

    public Playlist(PlaylistLoader loader) {
        this(loader.json);
    }

    private Playlist(JSONObject json) {
        if (json == null)
            return;
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        author = json.optString("author", null);
        category = json.optString("category", null);
        imageUri = json.optString("imageUri", null);
        source = json.optString("source", null);
        assetFolder = json.optString("assetFolder", null);
        version = json.optString("version", null);
        activityClassName = json.optString("activityClassName", null);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++)
            items.add(AudioItem.fromJson(array.optJSONObject(i)));
    }

    /**
     * Creates the shared random source that shuffle draws from.
     */
    static synchronized void init() {
        if (random == null)
            random = new Random();
    }

    /**
     * The setting Radio168512_playlist_expandable: true builds the list from the track arrays
     * through the playlist manager, false shows the asset playlist as it is.
     */
    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Radio168512_playlist_expandable);
    }

    private JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items)
            array.put(item.toJson());
        return new JSONObject().put("id", id).put("name", name).put("title", title).put("description", description)
                .put("author", author).put("category", category).put("imageUri", imageUri).put("source", source)
                .put("assetFolder", assetFolder).put("version", version).put("activityClassName", activityClassName)
                .put("items", array);
    }

    private static JSONObject readJson(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            return new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (JSONException | RuntimeException e) {
            throw new IOException("Malformed playlist", e);
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Moves the cursor on and returns the new index, or -1 when playback should stop: a finished
     * track repeats under ONE_TRACK, and the end of the list wraps under ALL_TRACKS or on a
     * user's step.
     */
    public int next(Trigger trigger) {
        if (items.isEmpty())
            return currentIndex = -1;
        if (trigger == Trigger.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return currentIndex;
        if (playMode == PlayMode.SHUFFLE && items.size() > 1) {
            init();
            int index = random.nextInt(items.size() - 1);
            return currentIndex = index >= currentIndex ? index + 1 : index;
        }
        if (currentIndex + 1 < items.size())
            return ++currentIndex;
        return currentIndex = (trigger == Trigger.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
    }

    /**
     * Steps back, from the first track to the last.
     */
    public int previous() {
        if (items.isEmpty())
            return currentIndex = -1;
        return currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
    }

    /**
     * The same playlist, whatever its items, modes and cursor.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(source, other.source)
                && ObjectUtils.equal(assetFolder, other.assetFolder) && ObjectUtils.equal(activityClassName, other.activityClassName);
    }

    /**
     * Makes a playlist from the asset at assetPath (after load) or, without it, the bare template
     * that the playlist manager expands.
     */
    public static class Builder {
        public String assetPath;
        public Type type;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private JSONObject json;

        public Builder(Context context) {
        }

        public Builder load(Context context) {
            try {
                json = readJson(context.getAssets().open(assetPath));
            } catch (IOException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(json);
            if (playlist.id == null)
                playlist.id = assetPath;
            playlist.type = type;
            playlist.playMode = playMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist file of the app.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private JSONObject json;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException, a malformed one IOException; both leave
         * the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject loaded = readJson(context.openFileInput(filename));
                if (isCancelled())
                    return;
                json = loaded;
                timestamp = loaded.optLong("timestamp", 0L);
                state = LoaderState.FINISHED;
            } catch (IOException e) {
                if (!isCancelled())
                    state = LoaderState.FAILED;
                throw e;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().put("timestamp", System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }

    /**
     * Builds a playlist's items from parallel arrays of files, titles, descriptions and track
     * types.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String description;
        public String author;
        public String category;
        public String imageUri;
        private final Playlist playlist = new Playlist((JSONObject) null);

        public PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++)
                playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(trackTypes[i])));
            if (!isCancelled())
                state = ExpanderState.FINISHED;
            return this;
        }

        public Playlist toPlaylist() {
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUri = imageUri;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
