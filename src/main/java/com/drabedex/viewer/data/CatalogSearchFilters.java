/*
 * Validates and canonicalizes search filters in the constructor, so every instance holds at most
 * eight distinct, sorted, well-formed genre codes. The original language is either empty or one of
 * four allowed tags, and the sort is one of the two constants. Bad input throws
 * IllegalArgumentException rather than being corrected.
 */
package com.drabedex.viewer.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CatalogSearchFilters {
  public static final String NEWEST = "published_at_desc";
  public static final String OLDEST = "published_at_asc";

  public final List<String> genres;
  public final String originalLanguage;
  public final String sort;

  public CatalogSearchFilters(List<String> genres,String originalLanguage,String sort){
    List<String> canonical=new ArrayList<>(genres==null?Collections.emptyList():genres);
    if(canonical.size()>8) throw new IllegalArgumentException("invalid genres");
    for(String code:canonical) if(!validGenreCode(code)) throw new IllegalArgumentException("invalid genre");
    // Sorting fixes a canonical order and puts duplicates next to each other, so the next loop
    // only compares neighbours: [b, a, b] sorts to [a, b, b] and fails.
    Collections.sort(canonical);
    for(int i=1;i<canonical.size();i++) if(canonical.get(i-1).equals(canonical.get(i))) throw new IllegalArgumentException("duplicate genre");
    String language=originalLanguage==null?"":originalLanguage;
    if(!language.isEmpty()&&!"en-US".equals(language)&&!"zh-CN".equals(language)&&!"es".equals(language)&&!"pt-BR".equals(language)) throw new IllegalArgumentException("invalid language");
    // A null or empty sort falls back to NEWEST; any other value must equal one constant exactly.
    String ordering=sort==null||sort.isEmpty()?NEWEST:sort;
    if(!NEWEST.equals(ordering)&&!OLDEST.equals(ordering)) throw new IllegalArgumentException("invalid sort");
    this.genres=Collections.unmodifiableList(canonical);
    this.originalLanguage=language;
    this.sort=ordering;
  }

  public static CatalogSearchFilters empty(){
    return new CatalogSearchFilters(Collections.emptyList(),"",NEWEST);
  }

  public static boolean validGenreCode(String code){
    // A code must be 1 to 128 UTF-16 units long, and its first and last code points must be
    // outside the goSpace set. The same characters are allowed inside the code.
    if(code==null||code.isEmpty()||code.length()>128||goSpace(code.codePointAt(0))||goSpace(code.codePointBefore(code.length()))) return false;
    return validFullGenreCode(code);
  }

  private static boolean validFullGenreCode(String code){
    int count=0;
    for(int i=0;i<code.length();){
      int scalar=code.codePointAt(i);
      // Rejects ISO control characters and unpaired surrogates; codePointAt returns a lone
      // surrogate as itself, which falls in 0xd800..0xdfff.
      if(Character.isISOControl(scalar)||(scalar>=0xd800&&scalar<=0xdfff)) return false;
      // Counts code points rather than chars, so at most 64 scalars pass even though the earlier
      // check allows 128 UTF-16 units.
      if(++count>64) return false;
      i+=Character.charCount(scalar);
    }
    return true;
  }

  private static boolean goSpace(int c){
    return (c>=9&&c<=13)||c==32||c==0x85||c==0xa0||c==0x1680||(c>=0x2000&&c<=0x200a)||
        c==0x2028||c==0x2029||c==0x202f||c==0x205f||c==0x3000;
  }
}
