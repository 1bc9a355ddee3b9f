/*
 * Stand-in for AndroidX media3's androidx.media3.exoplayer.hls.HlsMediaSource. When the player
 * loads it, it reads through the app's HlsDataSourceFactory what playback needs first: the
 * playlist (a master's first variant and its rendition playlists too), the EXT-X-KEY key and the
 * first segment. Its tracks are what the master declares: the EXT-X-STREAM-INF variants as one
 * video group (ids "0", "1", ...), an audio rendition without URI as the muxed audio of that
 * group (otherwise muxed audio with no id), and each EXT-X-MEDIA rendition with a URI as its own
 * group with id "GROUP-ID:NAME". Its duration is the sum of the media playlist's EXTINF.
 */
package androidx.media3.exoplayer.hls;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.TrackGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HlsMediaSource implements MediaSource {
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final HlsDataSourceFactory dataSourceFactory;
    private final MediaItem mediaItem;

    private HlsMediaSource(HlsDataSourceFactory dataSourceFactory, MediaItem mediaItem) {
        this.dataSourceFactory = dataSourceFactory;
        this.mediaItem = mediaItem;
    }

    public static final class Factory {
        private final HlsDataSourceFactory dataSourceFactory;

        public Factory(HlsDataSourceFactory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        /**
         * The policy is ignored in this stub, unlike media3, which uses it to decide how failed
         * playlist and segment loads are retried.
         */
        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            return this;
        }

        public HlsMediaSource createMediaSource(MediaItem mediaItem) {
            return new HlsMediaSource(dataSourceFactory, mediaItem);
        }
    }

    @Override
    public Content load() throws IOException {
        Uri mediaUri = mediaItem.uri;
        String playlist = read(C.DATA_TYPE_MANIFEST, mediaUri);
        List<TrackGroup> groups = new ArrayList<>();
        if (playlist.contains("#EXT-X-STREAM-INF:")) {
            List<Format> variants = new ArrayList<>();
            List<TrackGroup> renditions = new ArrayList<>();
            Format muxedAudio = null;
            boolean audioDeclared = false;
            boolean muxedAudioCodec = false;
            Uri firstVariant = null;
            String[] lines = playlist.split("\n");
            for (int index = 0; index < lines.length; index++) {
                String line = lines[index].trim();
                if (line.startsWith("#EXT-X-MEDIA:")) {
                    Map<String, String> attributes = attributes(line);
                    String type = attributes.get("TYPE");
                    // Only AUDIO and SUBTITLES renditions become tracks here, while media3 also
                    // parses VIDEO and CLOSED-CAPTIONS renditions.
                    if (!"AUDIO".equals(type) && !"SUBTITLES".equals(type)) continue;
                    Format format = new Format.Builder()
                            .setId(attributes.get("GROUP-ID") + ":" + attributes.get("NAME"))
                            .setLabel(attributes.get("NAME"))
                            .setLanguage(attributes.get("LANGUAGE"))
                            .setSelectionFlags(flags(attributes))
                            .setSampleMimeType("AUDIO".equals(type) ? MimeTypes.AUDIO_UNKNOWN : MimeTypes.TEXT_VTT)
                            .build();
                    audioDeclared |= "AUDIO".equals(type);
                    String uri = attributes.get("URI");
                    if (uri == null) {
                        if ("AUDIO".equals(type)) muxedAudio = format;
                    } else {
                        read(C.DATA_TYPE_MANIFEST, resolve(mediaUri, uri));
                        renditions.add(new TrackGroup(format.id, format));
                    }
                } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    Map<String, String> attributes = attributes(line);
                    String codecs = attributes.get("CODECS");
                    muxedAudioCodec |= codecs == null || codecs.matches(".*(mp4a|ac-3|ec-3|opus).*");
                    Format.Builder variant = new Format.Builder()
                            .setId(String.valueOf(variants.size()))
                            .setSampleMimeType(codecs != null && codecs.contains("hvc1") ? "video/hevc"
                                    : codecs == null || codecs.contains("avc1") ? "video/avc" : MimeTypes.VIDEO_UNKNOWN)
                            .setPeakBitrate(number(attributes.get("BANDWIDTH")));
                    String resolution = attributes.get("RESOLUTION");
                    if (resolution != null && resolution.matches("[0-9]+x[0-9]+")) {
                        variant.setWidth(number(resolution.substring(0, resolution.indexOf('x'))))
                                .setHeight(number(resolution.substring(resolution.indexOf('x') + 1)));
                    }
                    variants.add(variant.build());
                    while (++index < lines.length && (lines[index].trim().isEmpty() || lines[index].startsWith("#"))) {
                        // The variant's URI is the next line that is not a tag.
                    }
                    if (index < lines.length && firstVariant == null) firstVariant = resolve(mediaUri, lines[index].trim());
                }
            }
            if (firstVariant == null) throw new IOException("Master playlist without a variant URI");
            groups.add(new TrackGroup("main", variants.toArray(new Format[0])));
            if (muxedAudio != null) {
                groups.add(new TrackGroup("main:audio", muxedAudio));
            } else if (!audioDeclared && muxedAudioCodec) {
                groups.add(new TrackGroup("main:audio", new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_UNKNOWN).build()));
            }
            groups.addAll(renditions);
            mediaUri = firstVariant;
            playlist = read(C.DATA_TYPE_MANIFEST, mediaUri);
        } else {
            // A media playlist without a master gets fixed H.264 video and unknown audio tracks in
            // this stub, unlike media3, which learns a stream's tracks from its segments.
            groups.add(new TrackGroup("main", new Format.Builder().setId("0").setSampleMimeType("video/avc").build()));
            groups.add(new TrackGroup("main:audio", new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_UNKNOWN).build()));
        }
        double seconds = 0;
        Uri key = null;
        Uri firstSegment = null;
        for (String raw : playlist.split("\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF:")) {
                String value = line.substring("#EXTINF:".length());
                seconds += Double.parseDouble(value.contains(",") ? value.substring(0, value.indexOf(',')) : value);
            } else if (line.startsWith("#EXT-X-KEY:") && key == null) {
                Map<String, String> attributes = attributes(line);
                if (!"NONE".equals(attributes.get("METHOD")) && attributes.get("URI") != null) {
                    key = resolve(mediaUri, attributes.get("URI"));
                }
            } else if (!line.isEmpty() && !line.startsWith("#") && firstSegment == null) {
                firstSegment = resolve(mediaUri, line);
            }
        }
        if (firstSegment == null) throw new IOException("Media playlist without a segment");
        if (key != null) read(C.DATA_TYPE_DRM, key);
        read(C.DATA_TYPE_MEDIA, firstSegment);
        return new Content(mediaItem, groups, Math.round(seconds * 1000));
    }

    private String read(int dataType, Uri uri) throws IOException {
        DataSource source = dataSourceFactory.createDataSource(dataType);
        try {
            source.open(new DataSpec(uri));
            return new String(DataSourceUtil.readToEnd(source), StandardCharsets.UTF_8);
        } finally {
            DataSourceUtil.closeQuietly(source);
        }
    }

    private static Uri resolve(Uri base, String reference) {
        return Uri.parse(URI.create(base.toString()).resolve(reference).toString());
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (matcher.find()) {
            String value = matcher.group(2);
            attributes.put(matcher.group(1), value.startsWith("\"") ? value.substring(1, value.length() - 1) : value);
        }
        return attributes;
    }

    private static int flags(Map<String, String> attributes) {
        return ("YES".equals(attributes.get("DEFAULT")) ? C.SELECTION_FLAG_DEFAULT : 0)
                | ("YES".equals(attributes.get("FORCED")) ? C.SELECTION_FLAG_FORCED : 0)
                | ("YES".equals(attributes.get("AUTOSELECT")) ? C.SELECTION_FLAG_AUTOSELECT : 0);
    }

    private static int number(String value) {
        try {
            return value == null ? Format.NO_VALUE : Integer.parseInt(value);
        } catch (NumberFormatException malformed) {
            return Format.NO_VALUE;
        }
    }
}
