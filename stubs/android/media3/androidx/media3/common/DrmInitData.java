/*
 * Stand-in for AndroidX media3's androidx.media3.common.DrmInitData: the protection schemes a
 * manifest declares for a format.
 */
package androidx.media3.common;

import java.util.List;
import java.util.UUID;

public final class DrmInitData {
    public final int schemeDataCount;
    private final SchemeData[] schemeDatas;

    /**
     * Keeps the given order; media3 sorts the scheme data in its constructor.
     */
    public DrmInitData(List<SchemeData> schemeDatas) {
        this.schemeDatas = schemeDatas.toArray(new SchemeData[0]);
        this.schemeDataCount = this.schemeDatas.length;
    }

    public SchemeData get(int index) {
        return schemeDatas[index];
    }

    public static final class SchemeData {
        public final UUID uuid;
        public final String mimeType;
        public final byte[] data;

        public SchemeData(UUID uuid, String mimeType, byte[] data) {
            this.uuid = uuid;
            this.mimeType = mimeType;
            this.data = data;
        }
    }
}
