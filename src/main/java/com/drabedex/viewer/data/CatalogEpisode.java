/*
 * Immutable episode record holding an ID, episode number, title, optional duration, localization
 * and an offline flag. The two shorter constructors chain into the full one, which defaults
 * localization to null and offline to false, so the last constructor builds every instance.
 */
package com.drabedex.viewer.data;

import com.drabedex.viewer.playbackworkspace.CatalogMetadataLocalization;

public final class CatalogEpisode {
  public final String id;
  public final int number;
  public final String title;
  /**
   * Boxed type, so it can hold null; no constructor checks it.
   */
  public final Long durationMs;
  public final CatalogMetadataLocalization metadataLocalization;
  public final boolean offline;

  public CatalogEpisode(String id, int number, String title, Long durationMs){
    this(id, number, title, durationMs, null);
  }
  public CatalogEpisode(String id, int number, String title, Long durationMs,
      CatalogMetadataLocalization metadataLocalization){
    this(id, number, title, durationMs, metadataLocalization, false);
  }
  public CatalogEpisode(String id, int number, String title, Long durationMs,
      CatalogMetadataLocalization metadataLocalization,
      boolean offline){
    this.id=id; this.number=number; this.title=title; this.durationMs=durationMs;
    this.metadataLocalization=metadataLocalization; this.offline=offline;
  }
}
