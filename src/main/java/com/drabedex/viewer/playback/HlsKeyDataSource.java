/*
 * Serves one 16-byte AES-128 key to Media3 as a non-network data source, fetching it through the
 * supplied Fetcher on open. The request URI must equal the key URI built from
 * HlsAesPlaylist.mediaBase and the key ID. The Authority is consulted before and after the fetch
 * and on every read. The key is zeroed on close, on a failed check and on a wrong-length fetch.
 */
package com.drabedex.viewer.playback;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import java.io.IOException;
import java.util.Arrays;

/** Serves one AES-128 HLS key, obtained through a fetcher, to the playback engine. */
public final class HlsKeyDataSource extends BaseDataSource {
    public interface Fetcher {
        byte[] fetch(String keyID) throws IOException;
    }

    public interface Authority {
        void check() throws IOException;
    }

    private final Fetcher fetcher;
    private final String keyID;
    private final String expectedUri;
    private final Authority authority;
    private Uri uri;
    private byte[] key;
    private int position;
    private boolean started;

    public HlsKeyDataSource(String apiBase, String keyID, Fetcher fetcher) throws IOException {
        this(apiBase, keyID, fetcher, () -> {});
    }

    public HlsKeyDataSource(String apiBase, String keyID, Fetcher fetcher, Authority authority) throws IOException {
        // false marks the source as not network-backed for transfer listeners.
        super(false);
        if (keyID == null || !keyID.matches("HKI-[0-9a-f]{32}") || fetcher == null || authority == null) throw bad();
        expectedUri = HlsAesPlaylist.mediaBase(apiBase)
                + "/v1/viewer/playback/hls-key/" + keyID;
        this.keyID = keyID;
        this.fetcher = fetcher;
        this.authority = authority;
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        // Only one open is allowed until close clears the key; the request must be a plain GET for
        // the whole 16-byte key at the exact expected URI.
        if (key != null || spec.httpMethod != DataSpec.HTTP_METHOD_GET || spec.httpBody != null
                || spec.position != 0
                || (spec.length != C.LENGTH_UNSET && spec.length != 16)
                || !expectedUri.equals(spec.uri.toString())) throw bad();
        transferInitializing(spec);
        authority.check();
        byte[] received = fetcher.fetch(keyID);
        if (received == null || received.length != 16) {
            if (received != null) Arrays.fill(received, (byte) 0);
            throw bad();
        }
        // A second check after the fetch catches authorization lost while fetching, so a key is
        // not kept after a denial.
        try {
            authority.check();
        } catch (IOException denied) {
            Arrays.fill(received, (byte) 0);
            throw denied;
        }
        key = received;
        position = 0;
        uri = spec.uri;
        started = true;
        transferStarted(spec);
        return key.length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (key == null) throw bad();
        try {
            authority.check();
        } catch (IOException denied) {
            close();
            throw denied;
        }
        // A zero-length read returns 0 even at the end of the key; once all 16 bytes have been
        // copied, further reads report end of input.
        if (length == 0) return 0;
        if (position == key.length) return C.RESULT_END_OF_INPUT;
        int count = Math.min(length, key.length - position);
        System.arraycopy(key, position, buffer, offset, count);
        position += count;
        bytesTransferred(count);
        return count;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() {
        if (key != null) Arrays.fill(key, (byte) 0);
        key = null;
        position = 0;
        uri = null;
        // transferEnded is called only when open completed, which pairs each transferStarted with
        // one end.
        if (started) {
            started = false;
            transferEnded();
        }
    }

    private static IOException bad() {
        return new IOException("HLS key unavailable");
    }
}
