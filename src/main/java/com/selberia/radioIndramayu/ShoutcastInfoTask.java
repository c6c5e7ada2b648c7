package com.selberia.radioIndramayu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's Shoutcast figures from /7.html on the stream's server (its scheme, host and
 * port). An unreachable server or an unparsable page gives {@link ShoutcastInfo#empty()}.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

    /** Receives the figures, called on the background thread. */
    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        ShoutcastInfo info;
        try {
            URL stream = new URL(params[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // Shoutcast servers send the page only to browsers; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; )
                    body.write(buffer, 0, n);
                info = ShoutcastInfo.parse(body.toString("UTF-8"));
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            info = ShoutcastInfo.empty();
        }
        if (!isCancelled())
            listener.onShoutcastInfo(info);
        return null;
    }
}
