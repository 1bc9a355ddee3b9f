/*
 * Immutable poster reference. Asset ID and usage type default to empty when null, but locale and
 * market code are stored as given and may stay null.
 */
package com.drabedex.viewer.data;

public final class CatalogPoster {
  public final String assetID;
  public final String usageType;
  public final int versionNo;
  public final String locale;
  public final String marketCode;

  public CatalogPoster(String assetID,String usageType,int versionNo,String locale,String marketCode){
    this.assetID=assetID==null?"":assetID;
    this.usageType=usageType==null?"":usageType;
    this.versionNo=versionNo;
    this.locale=locale;
    this.marketCode=marketCode;
  }
}
