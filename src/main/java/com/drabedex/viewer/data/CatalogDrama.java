/*
 * Catalog drama record with final fields. The public constructors supply null for localization,
 * null for release language and an empty list for release languages, then reach the
 * package-private constructor that sets every field.
 */
package com.drabedex.viewer.data;

import com.drabedex.viewer.playbackworkspace.CatalogMetadataLocalization;

import java.util.List;

public final class CatalogDrama {
    public final String id, title, synopsis, marketCode, locale;
    public final int publishedEpisodeCount;
    public final CatalogMetadataLocalization metadataLocalization;
    public final String releaseLanguage;
    public final List<String> releaseLanguages;

    public CatalogDrama(String id, String title, String synopsis,
                        String marketCode, String locale, int publishedEpisodeCount) {
        this(id, title, synopsis, marketCode, locale, publishedEpisodeCount, null);
    }

    public CatalogDrama(String id, String title, String synopsis,
                        String marketCode, String locale, int publishedEpisodeCount,
                        CatalogMetadataLocalization metadataLocalization) {
        this(id, title, synopsis, marketCode, locale, publishedEpisodeCount,
                metadataLocalization, null, java.util.Collections.emptyList());
    }

    CatalogDrama(String id, String title, String synopsis,
                 String marketCode, String locale, int publishedEpisodeCount,
                 CatalogMetadataLocalization metadataLocalization,
                 String releaseLanguage, List<String> releaseLanguages) {
        this.metadataLocalization = metadataLocalization; this.releaseLanguage = releaseLanguage;
        // Copying before wrapping keeps later changes to the caller's list out of this record. A
        // null list throws NullPointerException from the ArrayList copy, which the public
        // constructors avoid by passing an empty list.
        this.releaseLanguages = java.util.Collections.unmodifiableList(new java.util.ArrayList<>(releaseLanguages));
        this.id = id; this.title = title; this.synopsis = synopsis;
        this.marketCode = marketCode; this.locale = locale;
        this.publishedEpisodeCount = publishedEpisodeCount;
    }
}
