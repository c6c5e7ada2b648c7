package com.selberia.radioIndramayu;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A Shoutcast server's figures, as its /7.html page reports them. */
public class ShoutcastInfo {

    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    private ShoutcastInfo(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                          int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "no info" instance; callers compare with it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * Parses a /7.html body, {@code <html><body>current,status,peak,max,unique,bitrate,song</body></html>};
     * the song may hold commas. Gives {@link #empty()} when the body does not parse.
     */
    public static ShoutcastInfo parse(String body) {
        Matcher m = BODY.matcher(body);
        if (!m.find())
            return EMPTY;
        String[] f = m.group(1).trim().split(",", 7);
        if (f.length < 7)
            return EMPTY;
        try {
            return new ShoutcastInfo(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                    Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim()),
                    Integer.parseInt(f[4].trim()), Integer.parseInt(f[5].trim()), f[6]);
        } catch (NumberFormatException e) {
            return EMPTY;
        }
    }

    /** The song now playing, "" if none. */
    public String getSongTitle() {
        return songTitle;
    }
}
