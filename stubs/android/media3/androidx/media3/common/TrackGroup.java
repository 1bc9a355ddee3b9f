/*
 * Stand-in for AndroidX media3's androidx.media3.common.TrackGroup: formats of one kind that the
 * player may switch between (the variants, or one rendition group).
 */
package androidx.media3.common;

import java.util.Arrays;

public final class TrackGroup {
    public final int length;
    public final String id;
    public final int type;
    private final Format[] formats;

    public TrackGroup(String id, Format... formats) {
        if (formats.length == 0) throw new IllegalArgumentException("A track group needs a format");
        this.id = id;
        this.formats = formats.clone();
        this.length = formats.length;
        // Only the sample MIME type sets the type here; media3 falls back to the container MIME
        // type when this gives TRACK_TYPE_UNKNOWN.
        this.type = MimeTypes.getTrackType(formats[0].sampleMimeType);
    }

    public Format getFormat(int index) {
        return formats[index];
    }

    public int indexOf(Format format) {
        for (int index = 0; index < formats.length; index++) {
            if (formats[index] == format) return index;
        }
        return C.INDEX_UNSET;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TrackGroup)) return false;
        TrackGroup group = (TrackGroup) other;
        return id.equals(group.id) && Arrays.equals(formats, group.formats);
    }

    @Override
    public int hashCode() {
        return 31 * id.hashCode() + Arrays.hashCode(formats);
    }
}
