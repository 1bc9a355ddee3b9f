/*
 * Holds a tag's code and name key, storing an empty string in place of either null.
 */
package com.drabedex.viewer.data;

public final class CatalogContentTag {
    public final String code;
    public final String nameKey;

    public CatalogContentTag(String code, String nameKey) {
        this.code = code == null ? "" : code;
        this.nameKey = nameKey != null ? nameKey : "";
    }
}
