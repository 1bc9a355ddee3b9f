/*
 * Holds immutable value types for a playback session, its periodic pulses, the delivery details a
 * player needs, access tokens, chosen tracks and a license payload. Session and Pulse each carry a
 * Delivery, and a Delivery can carry Access, a list of SelectedTrack and an OriginalAudio, so one
 * Session object gives the whole playback picture. Every constructor except OriginalAudio's is
 * package-private, so only code in this package creates instances, while any caller can read the
 * public final fields. Mutable inputs (the license bytes, track list and cookie map) are copied on
 * the way in.
 */
package com.drabedex.viewer.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Viewer playback contract models. toString() never exposes field values. */
public final class ViewerPlayback {
    /**
     * The private constructor keeps the outer class a pure namespace for the nested types.
     */
    private ViewerPlayback() {
    }

    /**
     * Keeps the license payload in a private array reached only through bytes(), because a public
     * array field could be modified in place by any holder.
     */
    public static final class License {
        public final String playbackSessionID;
        public final String requestID;
        public final String drmType;
        public final String createdAt;
        private final byte[] data;

        License(String session, String request, String drm, String created, byte[] data) {
            playbackSessionID = session;
            requestID = request;
            drmType = drm;
            createdAt = created;
            // Copying here means later changes to the caller's array do not alter the license; a
            // null array throws NullPointerException at this point.
            this.data = data.clone();
        }

        public byte[] bytes() {
            // Returns a fresh copy on every call, so a caller that modifies or zeroes the returned
            // array leaves the stored bytes intact.
            return data.clone();
        }

        @Override
        public String toString() {
            return "PlaybackLicense[redacted]";
        }
    }

    public static final class Pulse {
        public final String playbackSessionID;
        public final long sequenceNo;
        public final long positionMs;
        public final String status;
        public final String asOf;
        public final String expiresAt;
        /**
         * expiresAt is kept as text and expiresAtMillis as a number; both are stored exactly as
         * passed, and nothing here derives either one from the other or checks that they agree.
         */
        public final long expiresAtMillis;
        public final Delivery delivery;

        Pulse(String id, long seq, long position, String status, String asOf, String expires,
              long expiresAtMillis, Delivery delivery) {
            playbackSessionID = id;
            sequenceNo = seq;
            positionMs = position;
            this.status = status;
            this.asOf = asOf;
            this.expiresAt = expires;
            this.expiresAtMillis = expiresAtMillis;
            this.delivery = delivery;
        }

        @Override
        public String toString() {
            return "PlaybackPulse[redacted]";
        }
    }

    public static final class Session {
        public final String playbackSessionID;
        public final String episodeID;
        public final String contentVersionID;
        public final String marketPublishVersionID;
        public final String playbackRegion;
        public final String entitlementType;
        public final String drmType;
        public final String status;
        public final long durationMs;
        public final String expiresAt;
        public final long expiresAtMillis;
        public final String createdAt;
        public final Delivery delivery;

        /**
         * Thirteen arguments are assigned by position, so swapping two adjacent String arguments
         * such as cv and mv still compiles but fills the wrong fields.
         */
        Session(String id, String episode, String cv, String mv, String region, String entitlement,
                String drm, String status, long duration, String expires, long expiresAtMillis,
                String created, Delivery delivery) {
            playbackSessionID = id;
            episodeID = episode;
            contentVersionID = cv;
            marketPublishVersionID = mv;
            playbackRegion = region;
            entitlementType = entitlement;
            drmType = drm;
            this.status = status;
            durationMs = duration;
            this.expiresAt = expires;
            this.expiresAtMillis = expiresAtMillis;
            createdAt = created;
            this.delivery = delivery;
        }

        @Override
        public String toString() {
            return "PlaybackSession[redacted]";
        }
    }

    public static final class Delivery {
        public final String protectionType;
        public final String hlsKeyID;
        public final String hlsKeyPath;
        public final Access access;
        public final List<SelectedTrack> selectedTracks;
        public final OriginalAudio originalAudio;
        public final String manifestUrl;
        public final Map<String, String> cookies;
        public final String licensePath;
        public final String certificateBase64;
        public final String expiresAt;
        public final long expiresAtMillis;

        /**
         * Shortest of four chained constructors: each shorter one forwards to the next with null
         * for the fields it omits, so a six-argument call ends in the twelve-argument constructor
         * with originalAudio, access, selectedTracks, protectionType, hlsKeyID and hlsKeyPath all
         * null.
         */
        Delivery(String url, Map<String, String> cookies, String path, String certificate, String expires,
                 long expiresAtMillis) {
            this(url, cookies, path, certificate, expires, expiresAtMillis, null);
        }

        Delivery(String url, Map<String, String> cookies, String path, String certificate, String expires,
                 long expiresAtMillis, OriginalAudio originalAudio) {
            this(url, cookies, path, certificate, expires, expiresAtMillis, originalAudio, null, null);
        }

        /**
         * Null is accepted for access and selectedTracks and leaves those fields null rather than
         * empty.
         */
        Delivery(String url, Map<String, String> cookies, String path, String certificate, String expires,
                 long expiresAtMillis, OriginalAudio originalAudio, Access access,
                 List<SelectedTrack> selectedTracks) {
            this(url, cookies, path, certificate, expires, expiresAtMillis, originalAudio, access, selectedTracks,
                    null, null, null);
        }

        Delivery(String url, Map<String, String> cookies, String path, String certificate, String expires,
                 long expiresAtMillis, OriginalAudio originalAudio, Access access,
                 List<SelectedTrack> selectedTracks, String protectionType, String hlsKeyID, String hlsKeyPath) {
            this.protectionType = protectionType;
            this.hlsKeyID = hlsKeyID;
            this.hlsKeyPath = hlsKeyPath;
            this.access = access;
            // A null track list stays null, so readers can tell a missing list from an empty one;
            // a non-null list is copied first, so the caller's later edits do not show through the
            // unmodifiable wrapper.
            this.selectedTracks = selectedTracks == null
                    ? null
                    : Collections.unmodifiableList(new ArrayList<>(selectedTracks));
            this.originalAudio = originalAudio;
            manifestUrl = url;
            // Unlike selectedTracks, cookies has no null branch: a null map makes the
            // LinkedHashMap copy throw NullPointerException. The copy keeps the caller's iteration
            // order, so a map that iterates a then b still iterates a then b here.
            this.cookies = Collections.unmodifiableMap(new LinkedHashMap<>(cookies));
            licensePath = path;
            certificateBase64 = certificate;
            this.expiresAt = expires;
            this.expiresAtMillis = expiresAtMillis;
        }

        @Override
        public String toString() {
            return "PlaybackDelivery[redacted]";
        }
    }

    /**
     * Identifies one chosen track; instances with equal field values are equal, so they work as
     * set members or map keys.
     */
    public static final class SelectedTrack {
        public final String kind;
        public final String assetID;
        public final String sha256;
        public final String language;
        public final String formatID;

        SelectedTrack(String kind, String assetID, String sha256, String language, String formatID) {
            this.kind = kind;
            this.assetID = assetID;
            this.sha256 = sha256;
            this.language = language;
            this.formatID = formatID;
        }

        @Override
        public boolean equals(Object candidateObject) {
            if (!(candidateObject instanceof SelectedTrack)) return false;
            SelectedTrack candidate = (SelectedTrack) candidateObject;
            // Calls equals on this instance's fields, so a null field here throws
            // NullPointerException, while a null field only on the candidate yields false; a null
            // candidate fails the instanceof test and returns false.
            return kind.equals(candidate.kind) && assetID.equals(candidate.assetID)
                    && sha256.equals(candidate.sha256) && language.equals(candidate.language)
                    && formatID.equals(candidate.formatID);
        }

        @Override
        public int hashCode() {
            // Objects.hash tolerates null fields, and it hashes the same five fields that equals
            // compares, so equal tracks get equal hash codes.
            return Objects.hash(kind, assetID, sha256, language, formatID);
        }

        @Override
        public String toString() {
            return "SelectedTrack[redacted]";
        }
    }

    /**
     * Carries the playback and license-request tokens with three millisecond timestamps, kept as
     * given with no ordering check among issuedAtMillis, expiresAtMillis and
     * licenseExpiresAtMillis.
     */
    public static final class Access {
        public final String playbackToken;
        public final String licenseRequestToken;
        public final long issuedAtMillis;
        public final long expiresAtMillis;
        public final long licenseExpiresAtMillis;

        Access(String playbackToken, String licenseRequestToken, long issuedAtMillis, long expiresAtMillis,
               long licenseExpiresAtMillis) {
            this.playbackToken = playbackToken;
            this.licenseRequestToken = licenseRequestToken;
            this.issuedAtMillis = issuedAtMillis;
            this.expiresAtMillis = expiresAtMillis;
            this.licenseExpiresAtMillis = licenseExpiresAtMillis;
        }

        @Override
        public String toString() {
            return "PlaybackAccess[redacted]";
        }
    }

    public static final class OriginalAudio {
        public final String formatID;
        public final String language;

        public OriginalAudio(String formatID, String language) {
            // The constructor is public and rejects a null formatID or language, which lets equals
            // and hashCode below use both fields without null handling.
            if (formatID == null || language == null) {
                throw new IllegalArgumentException("Missing original audio identity");
            }
            this.formatID = formatID;
            this.language = language;
        }

        @Override
        public boolean equals(Object candidateObject) {
            if (!(candidateObject instanceof OriginalAudio)) return false;
            OriginalAudio candidate = (OriginalAudio) candidateObject;
            return formatID.equals(candidate.formatID) && language.equals(candidate.language);
        }

        @Override
        public int hashCode() {
            return Objects.hash(formatID, language);
        }

        @Override
        public String toString() {
            return "OriginalAudio[redacted]";
        }
    }

}
