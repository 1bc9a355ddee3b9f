/*
 * Immutable trailer reference. Creative ID, asset ID and creative type default to empty when null,
 * while language and market codes are stored as given and may be null.
 */
package com.drabedex.viewer.data;

public final class CatalogTrailer {
  public final String creativeID;
  public final String assetID;
  public final String creativeType;
  public final String languageCode;
  public final String marketCode;

  public CatalogTrailer(String creativeID,String assetID,String creativeType,String languageCode,String marketCode){
    this.creativeID=creativeID==null?"":creativeID;
    this.assetID=assetID==null?"":assetID;
    this.creativeType=creativeType==null?"":creativeType;
    this.languageCode=languageCode;
    this.marketCode=marketCode;
  }
}
