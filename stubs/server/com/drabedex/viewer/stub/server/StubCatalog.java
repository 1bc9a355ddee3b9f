/*
 * Part of the viewer backend stand-in (see ViewerStubServer): the catalog from stubs/server/catalog.json
 * (markets, languages, dramas, episodes and which are free, coin prices, VIP), and the posters and
 * HLS media made from it.
 */
package com.drabedex.viewer.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StubCatalog {
    /** Media segments are this long; an episode has ceil(duration / segment) of them. */
    public static final long SEGMENT_MS = 10_000L;

    /** The whole file as read (coin_packs, vip, languages, markets...). */
    public final JsonObject json;
    private final Map<String, Drama> dramas = new LinkedHashMap<>();
    private final Map<String, Episode> episodes = new LinkedHashMap<>();

    public static final class Drama {
        public final String dramaId;
        public final String marketCode;
        public final String title;
        /** The drama's entry of the data file. */
        public final JsonObject json;
        public final List<Episode> episodes = new ArrayList<>();

        Drama(JsonObject json) {
            this.json = json;
            dramaId = json.get("drama_id").getAsString();
            marketCode = json.get("market_code").getAsString();
            title = json.get("title").getAsString();
        }
    }

    public static final class Episode {
        public final String episodeId;
        public final Drama drama;
        /** 1-based. */
        public final int number;
        public final boolean free;
        /** Coins to unlock; 0 for a free episode. */
        public final int coins;
        public final long durationMs;

        Episode(Drama drama, int number) {
            this.drama = drama;
            this.number = number;
            episodeId = drama.dramaId + "_e" + String.format("%03d", number);
            free = number <= drama.json.get("free_episodes").getAsInt();
            coins = free ? 0 : drama.json.get("episode_coins").getAsInt();
            durationMs = drama.json.get("episode_duration_ms").getAsLong();
        }

        public int segments() {
            return (int) ((durationMs + SEGMENT_MS - 1) / SEGMENT_MS);
        }
    }

    private StubCatalog(JsonObject json) {
        this.json = json;
        for (JsonElement entry : json.getAsJsonArray("dramas")) {
            Drama drama = new Drama(entry.getAsJsonObject());
            dramas.put(drama.dramaId, drama);
            int count = drama.json.get("episodes").getAsInt();
            for (int number = 1; number <= count; number++) {
                Episode episode = new Episode(drama, number);
                drama.episodes.add(episode);
                episodes.put(episode.episodeId, episode);
            }
        }
    }

    static StubCatalog load() throws IOException {
        Path file = Path.of(System.getProperty("viewer.stub.catalog", "stubs/server/catalog.json"));
        return new StubCatalog(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    public List<Drama> dramas() {
        return Collections.unmodifiableList(new ArrayList<>(dramas.values()));
    }

    /** The dramas of one market, newest first. */
    public List<Drama> dramas(String marketCode) {
        List<Drama> out = new ArrayList<>();
        for (Drama drama : dramas.values()) if (drama.marketCode.equals(marketCode)) out.add(drama);
        out.sort((a, b) -> b.json.get("published_at").getAsString().compareTo(a.json.get("published_at").getAsString()));
        return out;
    }

    public Drama drama(String dramaId) {
        return dramaId == null ? null : dramas.get(dramaId);
    }

    public Episode episode(String episodeId) {
        return episodeId == null ? null : episodes.get(episodeId);
    }

    public JsonArray markets() {
        return json.getAsJsonArray("markets").deepCopy();
    }

    public boolean market(String code) {
        for (JsonElement market : json.getAsJsonArray("markets")) {
            if (market.getAsJsonObject().get("code").getAsString().equals(code)) return true;
        }
        return false;
    }

    /** A solid poster of the drama's colour, 240 x 320, as PNG. */
    public byte[] poster(Drama drama) {
        int rgb = Integer.parseInt(drama.json.get("poster_color").getAsString().substring(1), 16);
        return png(240, 320, rgb);
    }

    static byte[] png(int width, int height, int rgb) {
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < height; y++) pixels.writeBytes(row);
        Deflater deflater = new Deflater();
        deflater.setInput(pixels.toByteArray());
        deflater.finish();
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) packed.write(buffer, 0, deflater.deflate(buffer));
        deflater.end();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteBuffer header = ByteBuffer.allocate(13).putInt(width).putInt(height)
                    .put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0);
            chunk(out, "IHDR", header.array());
            chunk(out, "IDAT", packed.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream stream = new DataOutputStream(out);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        stream.writeInt(data.length);
        stream.write(name);
        stream.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        stream.writeInt((int) crc.getValue());
    }

    /**
     * The episode's HLS media playlist: AES-128 with the key at {@code keyUri}, segments named
     * {@code seg<index>.ts} under {@code segmentPrefix} (either may be relative).
     */
    public String playlist(Episode episode, String keyUri, String segmentPrefix) {
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:")
                .append(SEGMENT_MS / 1000).append("\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
                .append("#EXT-X-KEY:METHOD=AES-128,URI=\"").append(keyUri).append("\"\n");
        for (int index = 0; index < episode.segments(); index++) {
            long length = Math.min(SEGMENT_MS, episode.durationMs - index * SEGMENT_MS);
            out.append(String.format(java.util.Locale.ROOT, "#EXTINF:%.3f,\n", length / 1000.0))
                    .append(segmentPrefix).append("seg").append(index).append(".ts\n");
        }
        return out.append("#EXT-X-ENDLIST\n").toString();
    }

    /** The episode's 16-byte AES-128 media key. */
    public byte[] mediaKey(Episode episode) {
        return Arrays.copyOf(StubState.sha256("viewer-stub-media-key:" + episode.episodeId), 16);
    }

    /**
     * Segment {@code index}: two MPEG-TS null packets, AES-128-CBC encrypted with the media key and
     * the segment's sequence number as IV (the HLS default).
     */
    public byte[] segment(Episode episode, int index) {
        if (index < 0 || index >= episode.segments()) return null;
        byte[] plain = new byte[188 * 2];
        Arrays.fill(plain, (byte) 0xff);
        for (int at = 0; at < plain.length; at += 188) {
            plain[at] = 0x47;
            plain[at + 1] = 0x1f;
            plain[at + 2] = (byte) 0xff;
            plain[at + 3] = 0x10;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = ByteBuffer.allocate(16).putLong(8, index).array();
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mediaKey(episode), "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(plain);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
