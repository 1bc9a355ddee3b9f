/*
 * Stand-in for AndroidX media3's androidx.media3.datasource.DataSpec: what a data source is asked
 * to open (a plain GET of the whole object unless set otherwise).
 */
package androidx.media3.datasource;

import android.net.Uri;

import androidx.media3.common.C;

public final class DataSpec {
    public static final int HTTP_METHOD_GET = 1;

    public final Uri uri;
    public final int httpMethod;
    public final byte[] httpBody;
    public final long position;
    public final long length;

    public DataSpec(Uri uri) {
        this(uri, HTTP_METHOD_GET, null, 0, C.LENGTH_UNSET);
    }

    private DataSpec(Uri uri, int httpMethod, byte[] httpBody, long position, long length) {
        this.uri = uri;
        this.httpMethod = httpMethod;
        this.httpBody = httpBody;
        this.position = position;
        this.length = length;
    }

    public static final class Builder {
        private Uri uri;

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public DataSpec build() {
            if (uri == null) throw new IllegalStateException("The uri must be set.");
            return new DataSpec(uri);
        }
    }
}
