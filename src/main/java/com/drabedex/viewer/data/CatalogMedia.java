/*
 * Immutable media bundle for one drama in one market and locale: an optional poster, an optional
 * trailer and the content tags.
 */
package com.drabedex.viewer.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CatalogMedia {
  public final String dramaID;
  public final String marketCode;
  public final String locale;
  public final CatalogPoster poster;
  public final CatalogTrailer trailer;
  public final List<CatalogContentTag> tags;

  public CatalogMedia(String dramaID,String marketCode,String locale,CatalogPoster poster,CatalogTrailer trailer,List<CatalogContentTag> tags){
    // Null strings become empty strings, while poster and trailer keep null.
    this.dramaID=dramaID==null?"":dramaID; this.marketCode=marketCode==null?"":marketCode; this.locale=locale==null?"":locale;
    this.poster=poster; this.trailer=trailer;
    // Copies the tags before wrapping them as unmodifiable, so later edits to the caller's list
    // don't show through; null gives an empty list.
    this.tags=tags==null?Collections.emptyList():Collections.unmodifiableList(new ArrayList<>(tags));
  }
}
