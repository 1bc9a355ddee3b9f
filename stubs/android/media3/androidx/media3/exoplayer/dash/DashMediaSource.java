/*
 * Stand-in for AndroidX media3's androidx.media3.exoplayer.dash.DashMediaSource. When the player
 * loads it, it reads the MPD through the app's manifest data source, asks the DRM session manager
 * for a licence when an adaptation set declares its scheme (ContentProtection with cenc:pssh), and
 * reads the first representation's initialization and first media segment through the app's
 * segment data source. Each AdaptationSet is one track group of its Representations (id, bandwidth,
 * size, lang, Role "main"/"dub", protection schemes); the duration is the MPD's
 * mediaPresentationDuration.
 */
package androidx.media3.exoplayer.dash;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.DrmInitData;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.TrackGroup;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSourceUtil;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public final class DashMediaSource implements MediaSource {
    private static final Pattern TEMPLATE = Pattern.compile("\\$(RepresentationID|Number|Bandwidth|Time)(%0([0-9]+)d)?\\$");

    private final DataSource.Factory segments;
    private final DataSource.Factory manifests;
    private final DrmSessionManagerProvider drm;
    private final MediaItem mediaItem;

    private DashMediaSource(Factory factory, MediaItem mediaItem) {
        this.segments = factory.chunkSourceFactory.dataSourceFactory;
        this.manifests = factory.manifestDataSourceFactory;
        this.drm = factory.drmSessionManagerProvider;
        this.mediaItem = mediaItem;
    }

    public static final class Factory {
        private final DefaultDashChunkSource.Factory chunkSourceFactory;
        private final DataSource.Factory manifestDataSourceFactory;
        private DrmSessionManagerProvider drmSessionManagerProvider;

        public Factory(DefaultDashChunkSource.Factory chunkSourceFactory,
                DataSource.Factory manifestDataSourceFactory) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
            drmSessionManagerProvider = provider;
            return this;
        }

        public Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
            return this;
        }

        public DashMediaSource createMediaSource(MediaItem mediaItem) {
            return new DashMediaSource(this, mediaItem);
        }
    }

    @Override
    public Content load() throws IOException {
        Element mpd;
        try {
            DocumentBuilderFactory documents = DocumentBuilderFactory.newInstance();
            documents.setNamespaceAware(true);
            mpd = documents.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(read(manifests, mediaItem.uri))).getDocumentElement();
        } catch (IOException failure) {
            throw failure;
        } catch (Exception malformed) {
            throw new IOException("Malformed MPD", malformed);
        }
        long durationMs;
        try {
            durationMs = Duration.parse(mpd.getAttribute("mediaPresentationDuration")).toMillis();
        } catch (RuntimeException missing) {
            durationMs = C.TIME_UNSET;
        }
        Element period = child(mpd, "Period");
        if (period == null) throw new IOException("MPD without a Period");
        Uri base = base(period, base(mpd, mediaItem.uri));
        List<TrackGroup> groups = new ArrayList<>();
        byte[] pssh = null;
        boolean protectedContent = false;
        Uri[] firstSegments = null;
        for (Element set : children(period, "AdaptationSet")) {
            Uri setBase = base(set, base);
            List<DrmInitData.SchemeData> setSchemes = schemes(set);
            String role = "";
            for (Element descriptor : children(set, "Role")) role += " " + descriptor.getAttribute("value");
            List<Format> formats = new ArrayList<>();
            for (Element representation : children(set, "Representation")) {
                List<DrmInitData.SchemeData> schemes = new ArrayList<>(setSchemes);
                schemes.addAll(schemes(representation));
                for (DrmInitData.SchemeData scheme : schemes) {
                    protectedContent = true;
                    if (pssh == null) pssh = scheme.data;
                }
                String mime = attribute(representation, set, "mimeType");
                String codecs = attribute(representation, set, "codecs");
                String contentType = set.getAttribute("contentType");
                String sampleMime = mime.startsWith("video/") || mime.startsWith("audio/") || mime.startsWith("text/")
                        ? mime : "video".equals(contentType) || "audio".equals(contentType) ? contentType + "/mp4"
                        : codecs.startsWith("wvtt") || codecs.startsWith("stpp") || "text".equals(contentType)
                        ? "text/" + (codecs.isEmpty() ? "vtt" : codecs) : mime;
                formats.add(new Format.Builder()
                        .setId(representation.getAttribute("id"))
                        .setLabel(set.getAttribute("label").isEmpty() ? null : set.getAttribute("label"))
                        .setLanguage(set.getAttribute("lang").isEmpty() ? null : set.getAttribute("lang"))
                        .setRoleFlags(role.contains(" dub") ? C.ROLE_FLAG_DUB : 0)
                        .setSelectionFlags(role.contains(" main") ? C.SELECTION_FLAG_DEFAULT : 0)
                        .setPeakBitrate(number(representation.getAttribute("bandwidth")))
                        .setWidth(number(attribute(representation, set, "width")))
                        .setHeight(number(attribute(representation, set, "height")))
                        .setSampleMimeType(sampleMime)
                        .setDrmInitData(schemes.isEmpty() ? null : new DrmInitData(schemes))
                        .build());
                if (firstSegments == null) firstSegments = firstSegments(period, set, representation, base(representation, setBase));
            }
            if (!formats.isEmpty()) {
                String id = set.getAttribute("id");
                groups.add(new TrackGroup(id.isEmpty() ? String.valueOf(groups.size()) : id, formats.toArray(new Format[0])));
            }
        }
        if (firstSegments == null) throw new IOException("MPD without a Representation");
        if (protectedContent) {
            DefaultDrmSessionManager manager = drm == null ? null : drm.get(mediaItem);
            if (manager == null) throw new IOException("Protected content without a DRM session manager");
            manager.acquireLicense(pssh);
        }
        for (Uri segment : firstSegments) {
            if (segment != null) read(segments, segment);
        }
        return new Content(mediaItem, groups, durationMs);
    }

    /** The initialization and first media segment of a representation, by template, list or base URL. */
    private static Uri[] firstSegments(Element period, Element set, Element representation, Uri base) {
        Element template = child(representation, "SegmentTemplate");
        if (template == null) template = child(set, "SegmentTemplate");
        if (template == null) template = child(period, "SegmentTemplate");
        if (template != null) {
            long number = template.getAttribute("startNumber").isEmpty() ? 1 : Long.parseLong(template.getAttribute("startNumber"));
            Element timeline = child(template, "SegmentTimeline");
            Element first = timeline == null ? null : child(timeline, "S");
            long time = first == null || first.getAttribute("t").isEmpty() ? 0 : Long.parseLong(first.getAttribute("t"));
            String initialization = template.getAttribute("initialization");
            return new Uri[] {
                    initialization.isEmpty() ? null : resolve(base, fill(initialization, representation, number, time)),
                    resolve(base, fill(template.getAttribute("media"), representation, number, time))};
        }
        Element list = child(representation, "SegmentList");
        if (list == null) list = child(set, "SegmentList");
        if (list != null) {
            Element initialization = child(list, "Initialization");
            Element first = child(list, "SegmentURL");
            return new Uri[] {
                    initialization == null ? null : resolve(base, initialization.getAttribute("sourceURL")),
                    first == null ? null : resolve(base, first.getAttribute("media"))};
        }
        return new Uri[] {null, base};
    }

    private static String fill(String template, Element representation, long number, long time) {
        Matcher matcher = TEMPLATE.matcher(template.replace("$$", "\u0000"));
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            Object value = "RepresentationID".equals(name) ? representation.getAttribute("id")
                    : "Bandwidth".equals(name) ? Long.valueOf(representation.getAttribute("bandwidth"))
                    : "Number".equals(name) ? number : time;
            String text = matcher.group(3) == null || value instanceof String ? String.valueOf(value)
                    : String.format(Locale.ROOT, "%0" + matcher.group(3) + "d", value);
            matcher.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        matcher.appendTail(out);
        return out.toString().replace('\u0000', '$');
    }

    private static List<DrmInitData.SchemeData> schemes(Element element) {
        List<DrmInitData.SchemeData> schemes = new ArrayList<>();
        for (Element protection : children(element, "ContentProtection")) {
            String scheme = protection.getAttribute("schemeIdUri").toLowerCase(Locale.ROOT);
            if (!scheme.startsWith("urn:uuid:")) continue;
            Element pssh = child(protection, "pssh");
            byte[] data = pssh == null ? null : Base64.getMimeDecoder().decode(pssh.getTextContent().trim());
            schemes.add(new DrmInitData.SchemeData(UUID.fromString(scheme.substring("urn:uuid:".length())), "video/mp4", data));
        }
        return schemes;
    }

    private static byte[] read(DataSource.Factory factory, Uri uri) throws IOException {
        DataSource source = factory.createDataSource();
        try {
            source.open(new DataSpec(uri));
            return DataSourceUtil.readToEnd(source);
        } finally {
            DataSourceUtil.closeQuietly(source);
        }
    }

    private static Uri base(Element element, Uri parent) {
        Element base = child(element, "BaseURL");
        return base == null ? parent : resolve(parent, base.getTextContent().trim());
    }

    private static Uri resolve(Uri base, String reference) {
        return Uri.parse(URI.create(base.toString()).resolve(reference).toString());
    }

    private static String attribute(Element representation, Element set, String name) {
        return representation.hasAttribute(name) ? representation.getAttribute(name) : set.getAttribute(name);
    }

    private static int number(String value) {
        try {
            return value.isEmpty() ? Format.NO_VALUE : Integer.parseInt(value);
        } catch (NumberFormatException malformed) {
            return Format.NO_VALUE;
        }
    }

    private static Element child(Element parent, String localName) {
        List<Element> found = children(parent, localName);
        return found.isEmpty() ? null : found.get(0);
    }

    private static List<Element> children(Element parent, String localName) {
        List<Element> found = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) found.add((Element) node);
        }
        return found;
    }
}
