// Stand-in for the ExoPlayer 2.6 API, which no registry serves at that version: opens http(s) URLs
// with HttpURLConnection and anything else as a local file. The bandwidth listener is not used.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Only http and https go over the network here; every other scheme is opened as a local file path,
 * unlike ExoPlayer's DefaultDataSource, which also reads content and asset URIs. The context and
 * listener are ignored.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent, BandwidthMeter listener) {
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource() {
        return new DataSource() {
            private final FileDataSource fileSource = new FileDataSource();
            private HttpURLConnection connection;
            private InputStream stream;
            private Uri uri;

            @Override
            public long open(DataSpec dataSpec) throws IOException {
                uri = dataSpec.uri;
                String scheme = String.valueOf(uri.getScheme()).toLowerCase();
                if (!scheme.equals("http") && !scheme.equals("https")) {
                    return fileSource.open(dataSpec);
                }
                connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                connection.setRequestProperty("User-Agent", userAgent);
                int code = connection.getResponseCode();
                // A non-2xx code gives a plain IOException here, not ExoPlayer's
                // InvalidResponseCodeException.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + uri);
                }
                stream = connection.getInputStream();
                return connection.getContentLengthLong();
            }

            @Override
            public int read(byte[] buffer, int offset, int readLength) throws IOException {
                return stream != null ? stream.read(buffer, offset, readLength)
                        : fileSource.read(buffer, offset, readLength);
            }

            @Override
            public Uri getUri() {
                return uri;
            }

            @Override
            public void close() throws IOException {
                uri = null;
                stream = null;
                fileSource.close();
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        };
    }
}
