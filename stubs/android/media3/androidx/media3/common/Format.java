/*
 * Stand-in for AndroidX media3's androidx.media3.common.Format: the fields the app reads, filled
 * by the stand-in's HLS and DASH readers from what the playlist or manifest declares.
 */
package androidx.media3.common;

public final class Format {
    public static final int NO_VALUE = -1;

    public final String id;
    public final String label;
    public final String language;
    public final int selectionFlags;
    public final int roleFlags;
    public final int bitrate;
    public final String sampleMimeType;
    public final int width;
    public final int height;
    public final DrmInitData drmInitData;

    private Format(Builder builder) {
        id = builder.id;
        label = builder.label;
        // Stored as given; media3 normalizes the language code when building.
        language = builder.language;
        selectionFlags = builder.selectionFlags;
        roleFlags = builder.roleFlags;
        bitrate = builder.bitrate;
        sampleMimeType = builder.sampleMimeType;
        width = builder.width;
        height = builder.height;
        drmInitData = builder.drmInitData;
    }

    /**
     * There is no equals or hashCode here, so Formats compare by identity; media3's Format
     * compares them field by field.
     */
    @Override
    public String toString() {
        return "Format(" + id + ", " + label + ", " + sampleMimeType + ", " + bitrate
                + ", " + language + ", [" + width + ", " + height + "])";
    }

    public static final class Builder {
        private String id;
        private String label;
        private String language;
        private int selectionFlags;
        private int roleFlags;
        private int bitrate = NO_VALUE;
        private String sampleMimeType;
        private int width = NO_VALUE;
        private int height = NO_VALUE;
        private DrmInitData drmInitData;

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public Builder setSelectionFlags(int selectionFlags) {
            this.selectionFlags = selectionFlags;
            return this;
        }

        public Builder setRoleFlags(int roleFlags) {
            this.roleFlags = roleFlags;
            return this;
        }

        public Builder setPeakBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public Builder setSampleMimeType(String sampleMimeType) {
            this.sampleMimeType = sampleMimeType;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setDrmInitData(DrmInitData drmInitData) {
            this.drmInitData = drmInitData;
            return this;
        }

        public Format build() {
            return new Format(this);
        }
    }
}
