/*
 * Stand-in for AndroidX media3's androidx.media3.common.TrackSelectionParameters: the video bitrate
 * bounds, per-group overrides and disabled track types the app sets; the stand-in player selects
 * tracks by them.
 */
package androidx.media3.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT = new Builder().build();

    public final int maxVideoBitrate;
    public final int minVideoBitrate;
    public final Map<TrackGroup, TrackSelectionOverride> overrides;
    public final Set<Integer> disabledTrackTypes;

    private TrackSelectionParameters(Builder builder) {
        maxVideoBitrate = builder.maxVideoBitrate;
        minVideoBitrate = builder.minVideoBitrate;
        overrides = Collections.unmodifiableMap(new LinkedHashMap<>(builder.overrides));
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabledTrackTypes));
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof TrackSelectionParameters)) return false;
        TrackSelectionParameters parameters = (TrackSelectionParameters) other;
        return maxVideoBitrate == parameters.maxVideoBitrate
                && minVideoBitrate == parameters.minVideoBitrate
                && overrides.equals(parameters.overrides)
                && disabledTrackTypes.equals(parameters.disabledTrackTypes);
    }

    @Override
    public int hashCode() {
        return ((maxVideoBitrate * 31 + minVideoBitrate) * 31 + overrides.hashCode()) * 31
                + disabledTrackTypes.hashCode();
    }

    public static final class Builder {
        private int maxVideoBitrate = Integer.MAX_VALUE;
        private int minVideoBitrate;
        private final Map<TrackGroup, TrackSelectionOverride> overrides = new LinkedHashMap<>();
        private final Set<Integer> disabledTrackTypes = new HashSet<>();

        /**
         * A new builder comes only from DEFAULT.buildUpon() here, while media3 also offers a
         * public Builder(Context).
         */
        private Builder() {
        }

        private Builder(TrackSelectionParameters parameters) {
            maxVideoBitrate = parameters.maxVideoBitrate;
            minVideoBitrate = parameters.minVideoBitrate;
            overrides.putAll(parameters.overrides);
            disabledTrackTypes.addAll(parameters.disabledTrackTypes);
        }

        public Builder setMaxVideoBitrate(int maxVideoBitrate) {
            this.maxVideoBitrate = maxVideoBitrate;
            return this;
        }

        public Builder setMinVideoBitrate(int minVideoBitrate) {
            this.minVideoBitrate = minVideoBitrate;
            return this;
        }

        /** Replaces every override of the same track type with this one. */
        public Builder setOverrideForType(TrackSelectionOverride override) {
            clearOverridesOfType(override.getType());
            overrides.put(override.mediaTrackGroup, override);
            return this;
        }

        public Builder clearOverridesOfType(int trackType) {
            Iterator<TrackSelectionOverride> iterator = overrides.values().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getType() == trackType) iterator.remove();
            }
            return this;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) disabledTrackTypes.add(trackType);
            else disabledTrackTypes.remove(trackType);
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(this);
        }
    }
}
