/*
 * Checks a downloaded encrypted HLS media playlist line by line against a strict layout, checks
 * master-playlist stream lists, and reads per-segment durations for prefetching. mediaBase pins
 * the API origin. validateMedia builds from that origin and the expected key ID the only key URI a
 * playlist may reference, and returns it. The public validate forms and validateVariant differ
 * only in the segment-name prefix they require. verifiedSegments does no checking of its own and
 * reads a playlist already in the accepted form.
 */
package com.drabedex.viewer.playback;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsAesPlaylist {
    /**
     * Capture group shared by the variant and video segment patterns, so "variant-720.m3u8" and
     * "segment-720-00012.ts" use the same rung names.
     */
    private static final String RUNG = "(360|480|720|1080|source)";
    /**
     * The IV must be exactly 32 hex digits, that is 16 bytes; the URI is captured for an exact
     * string comparison later.
     */
    private static final Pattern KEY =
            Pattern.compile("#EXT-X-KEY:METHOD=AES-128,URI=\"([^\"]+)\",IV=0x([0-9a-fA-F]{32})");
    private static final Pattern SEGMENT = Pattern.compile("[A-Za-z0-9_-]+\\.ts");
    private static final Pattern VARIANT =
            Pattern.compile("variant-" + RUNG + "\\.m3u8");
    private static final Pattern VIDEO_SEGMENT =
            Pattern.compile("segment-(?:" + RUNG + "-)?[0-9]{5}\\.ts");
    private static final Pattern STREAM = Pattern.compile(
            "#EXT-X-STREAM-INF:BANDWIDTH=([1-9][0-9]{0,8}),RESOLUTION="
                    + "([1-9][0-9]{0,4})x([1-9][0-9]{0,4})");

    private HlsAesPlaylist() {}

    static String mediaBase(String apiBase) throws IOException {
        if (apiBase == null) throw bad();
        try {
            URI base = new URI(apiBase);
            String path = base.getRawPath();
            if (!"https".equals(base.getScheme()) || base.getHost() == null
                    || base.getRawUserInfo() != null || base.getRawQuery() != null
                    || base.getRawFragment() != null
                    || !base.normalize().equals(base)
                    || !("".equals(path) || "/".equals(path)
                    || "/api".equals(path) || "/api/".equals(path)))
                throw bad();
            return "https://" + base.getRawAuthority() + "/api";
        } catch (URISyntaxException ignored) {
            throw bad();
        }
    }

    public static String validate(byte[] bytes, String apiBase, String expectedKeyID)
            throws IOException {
        return validate(bytes, apiBase, expectedKeyID, false);
    }

    /**
     * The audio form requires "audio-00000-00000.ts", "audio-00000-00001.ts" and so on; the video
     * form requires "segment-00000.ts" onwards.
     */
    public static String validate(byte[] bytes, String apiBase, String expectedKeyID, boolean audio)
            throws IOException {
        return validateMedia(bytes, apiBase, expectedKeyID, audio ? "audio-00000-" : "segment-");
    }

    public static boolean isVariant(String name) {
        return name != null && VARIANT.matcher(name).matches();
    }

    public static boolean isVideoSegment(String name) {
        return name != null && VIDEO_SEGMENT.matcher(name).matches();
    }

    static final class Segment {
        final String name;
        final long durationMs;
        /**
         * Kept separately because the millisecond value is rounded and clamped, so it cannot be
         * turned back into the exact microsecond value.
         */
        final long durationUs;

        /**
         * Derives microseconds from whole milliseconds, for example 6006 ms gives 6006000 us.
         */
        Segment(String name, long durationMs) {
            this(name, durationMs, durationMs * 1000);
        }

        private Segment(String name, long durationMs, long durationUs) {
            this.name = name;
            this.durationMs = durationMs;
            this.durationUs = durationUs;
        }
    }

    /**
     * Each #EXTINF value applies to the next video segment name; other lines are ignored.
     * "#EXTINF:6.006," parses "6.006" into 6006000 us, and (500 + 6006000) / 1000 rounds this to
     * 6006 ms; anything under half a millisecond still yields 1 ms. A malformed value is not
     * caught and surfaces as an unchecked exception.
     */
    static List<Segment> verifiedSegments(byte[] playlist) {
        List<Segment> segments = new ArrayList<>();
        long durationUs = 0;
        for (String line : new String(playlist, StandardCharsets.UTF_8).split("\n")) {
            if (line.startsWith("#EXTINF:")) {
                durationUs = new BigDecimal(line.substring(8, line.length() - 1))
                        .movePointRight(6).longValueExact();
            } else if (isVideoSegment(line)) {
                segments.add(new Segment(line, Math.max(1, (500 + durationUs) / 1000), durationUs));
            }
        }
        return segments;
    }

    /**
     * "variant-720.m3u8" makes the media playlist require "segment-720-00000.ts" onwards; a name
     * outside the variant pattern is rejected before any parsing.
     */
    static void validateVariant(
            byte[] bytes, String apiBase, String expectedKeyID, String name)
            throws IOException {
        Matcher variant = VARIANT.matcher(name);
        if (!variant.matches()) throw bad();
        validateMedia(bytes, apiBase, expectedKeyID, "segment-" + variant.group(1) + "-");
    }

    /**
     * streams holds newline-separated pairs: an info line ending in the exact groups suffix, then
     * a variant name. One to four pairs are allowed. Bandwidth and rung must rise strictly, and
     * the shorter resolution edge must equal the rung, so "BANDWIDTH=800000,RESOLUTION=1280x720"
     * must pair with variant-720. An overlay list may instead be exactly the fixed single
     * video.m3u8 entry.
     */
    static void validateStreams(String streams, String groups, boolean overlay)
            throws IOException {
        if (overlay && streams.equals("#EXT-X-STREAM-INF:BANDWIDTH=10000000" + groups
                + "\nvideo.m3u8")) return;
        String[] lines = streams.split("\n", -1);
        // The -1 limit keeps a trailing empty line, which makes the count odd and fails this
        // check.
        if (lines.length < 2 || lines.length > 8 || lines.length % 2 != 0) throw bad();
        int previousRung = 0;
        int previousBandwidth = 0;
        for (int i = 0; i < lines.length; i += 2) {
            String info = lines[i];
            if (!info.endsWith(groups)) throw bad();
            Matcher stream = STREAM.matcher(info.substring(0, info.length() - groups.length()));
            Matcher variant = VARIANT.matcher(lines[i + 1]);
            if (!stream.matches() || !variant.matches()) throw bad();
            int bandwidth = Integer.parseInt(stream.group(1));
            int shortEdge = Math.min(
                    Integer.parseInt(stream.group(2)), Integer.parseInt(stream.group(3)));
            String name = variant.group(1);
            // A source variant takes its rung from its own resolution and is allowed only alone
            // and below 360; for example, 640x340 gives rung 340.
            int rung = "source".equals(name) ? shortEdge : Integer.parseInt(name);
            if (rung <= previousRung || bandwidth <= previousBandwidth || shortEdge != rung
                    || ("source".equals(name) && (shortEdge >= 360 || lines.length != 2)))
                throw bad();
            previousRung = rung;
            previousBandwidth = bandwidth;
        }
    }

    /**
     * Enforces this layout: #EXTM3U first, then each header tag at most once before any segment.
     * Next come repeating KEY, EXTINF, name groups, each key with a fresh IV and the names
     * numbered from 00000. Last comes #EXT-X-ENDLIST, followed by nothing except one final empty
     * line. TARGETDURATION is mandatory.
     */
    private static String validateMedia(byte[] bytes, String apiBase, String expectedKeyID,
                                        String segmentPrefix) throws IOException {
        try {
            if (bytes == null || bytes.length == 0 || bytes.length > 256 * 1024
                    || expectedKeyID == null || !expectedKeyID.matches("HKI-[0-9a-f]{32}")) throw bad();
            String text = new String(bytes, StandardCharsets.UTF_8);
            // Re-encoding the decoded text must give back the same bytes, which rejects malformed
            // UTF-8 that decoding would otherwise replace silently.
            if (!Arrays.equals(bytes, text.getBytes(StandardCharsets.UTF_8)) || text.indexOf('\r') >= 0) throw bad();
            String expected = mediaBase(apiBase) + "/v1/viewer/playback/hls-key/" + expectedKeyID;
            String[] lines = text.split("\n", -1);
            if (lines.length < 5 || !"#EXTM3U".equals(lines[0])) throw bad();

            boolean ended = false, keyed = false, duration = false, target = false;
            int count = 0;
            Set<String> metadata = new HashSet<>(), ivs = new HashSet<>(), segments = new HashSet<>();
            for (int i = 1; i < lines.length; i++) {
                String line = lines[i];
                // Only a single trailing newline is tolerated; an empty line anywhere else fails
                // on the next check.
                if (line.isEmpty() && i == lines.length - 1) continue;
                if (ended || line.isEmpty() || !line.equals(line.trim())) throw bad();
                Matcher m = KEY.matcher(line);
                if (m.matches()) {
                    // IVs are compared lower-cased, so the same IV in a different letter case
                    // counts as a repeat.
                    if (keyed || duration || !expected.equals(m.group(1))
                            || !ivs.add(m.group(2).toLowerCase(Locale.ROOT))) throw bad();
                    keyed = true;
                    continue;
                }
                if (line.startsWith("#EXTINF:")) {
                    if (!keyed || duration || !line.matches("#EXTINF:[0-9]{1,6}(?:\\.[0-9]{1,6})?,")) throw bad();
                    duration = true;
                    continue;
                }
                if (SEGMENT.matcher(line).matches()) {
                    // The name must equal the prefix plus the zero-padded running count, so the
                    // first segment is 00000; count is raised after the format check, which allows
                    // at most 10000 segments.
                    if (!line.equals(String.format(Locale.ROOT, segmentPrefix + "%05d.ts", count)) || !keyed
                            || !duration || !segments.add(line) || ++count > 10000) throw bad();
                    keyed = duration = false;
                    continue;
                }
                if ("#EXT-X-ENDLIST".equals(line)) {
                    if (keyed || duration || count == 0) throw bad();
                    ended = true;
                    continue;
                }
                if (!(line.matches("#EXT-X-VERSION:[1-7]")
                        || line.matches("#EXT-X-TARGETDURATION:[1-9][0-9]{0,5}")
                        || line.matches("#EXT-X-MEDIA-SEQUENCE:0")
                        || "#EXT-X-PLAYLIST-TYPE:VOD".equals(line)
                        || "#EXT-X-INDEPENDENT-SEGMENTS".equals(line))) throw bad();
                String tag = line.split(":", 2)[0];
                // Header tags are compared by the text before the first colon, so a second
                // #EXT-X-VERSION fails even with a different value.
                if (count != 0 || keyed || duration || !metadata.add(tag)) throw bad();
                if ("#EXT-X-TARGETDURATION".equals(tag)) target = true;
            }
            if (!ended || !target) throw bad();
            return expected;
        } catch (IOException exception) {
            throw exception;
        } catch (Exception ignored) {
            // Unchecked failures from parsing or matching are reported as the same generic
            // IOException.
            throw bad();
        }
    }

    private static IOException bad() {
        return new IOException("Invalid encrypted HLS playlist");
    }
}
