/*
 * Stand-in for AndroidX media3's androidx.media3.common.Tracks: the groups a prepared source
 * declares, with which tracks the stand-in player supports (all) and selects.
 */
package androidx.media3.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());

    private final List<Group> groups;

    public Tracks(List<Group> groups) {
        this.groups = Collections.unmodifiableList(new ArrayList<>(groups));
    }

    public List<Group> getGroups() {
        return groups;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Tracks && groups.equals(((Tracks) other).groups);
    }

    @Override
    public int hashCode() {
        return groups.hashCode();
    }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final boolean[] trackSupported;
        private final boolean[] trackSelected;

        /**
         * Arrays whose length differs from the group's are accepted here without a check, unlike
         * media3, which throws IllegalArgumentException.
         */
        public Group(TrackGroup mediaTrackGroup, boolean[] trackSupported, boolean[] trackSelected) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.length = mediaTrackGroup.length;
            this.trackSupported = trackSupported.clone();
            this.trackSelected = trackSelected.clone();
        }

        public int getType() {
            return mediaTrackGroup.type;
        }

        public TrackGroup getMediaTrackGroup() {
            return mediaTrackGroup;
        }

        public Format getTrackFormat(int trackIndex) {
            return mediaTrackGroup.getFormat(trackIndex);
        }

        public boolean isTrackSupported(int trackIndex) {
            return trackSupported[trackIndex];
        }

        public boolean isTrackSelected(int trackIndex) {
            return trackSelected[trackIndex];
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Group)) return false;
            Group group = (Group) other;
            return mediaTrackGroup.equals(group.mediaTrackGroup)
                    && java.util.Arrays.equals(trackSupported, group.trackSupported)
                    && java.util.Arrays.equals(trackSelected, group.trackSelected);
        }

        @Override
        public int hashCode() {
            return mediaTrackGroup.hashCode() * 31 + java.util.Arrays.hashCode(trackSelected);
        }
    }
}
