/*
 * Normalizes raw search text. Null gives an empty string, malformed UTF-16 is rejected, goSpace
 * characters are trimmed from both ends, and the trimmed text is limited in length. Every failure
 * throws IllegalArgumentException.
 */
package com.drabedex.viewer.data;

public final class CatalogSearchInput {
  private CatalogSearchInput(){}

  public static String normalize(String raw){
    if(raw==null) return "";
    // A high surrogate must be followed by a low one, and a low surrogate on its own is rejected.
    for(int i=0;i<raw.length();i++){
      char c=raw.charAt(i);
      if(Character.isHighSurrogate(c)){
        if(++i>=raw.length()||!Character.isLowSurrogate(raw.charAt(i))) throw new IllegalArgumentException("invalid search");
      }else if(Character.isLowSurrogate(c)){
        throw new IllegalArgumentException("invalid search");
      }
    }
    int start=0;
    int end=raw.length();
    while(start<end&&goSpace(raw.charAt(start))) start++;
    while(end>start&&goSpace(raw.charAt(end-1))) end--;
    int runes=0,bytes=0;
    for(int i=start;i<end;){
      int scalar=raw.codePointAt(i);
      // NUL, CR and LF fail only inside the trimmed text, because CR and LF at either edge fall
      // within 9..13 and were trimmed already.
      if(scalar==0||scalar==13||scalar==10) throw new IllegalArgumentException("invalid search");
      runes++;
      // Adds each scalar's UTF-8 length, so 54 three-byte characters make 162 bytes and fail,
      // although 54 is under the 80-scalar limit.
      bytes+=scalar<=0x7f?1:scalar<=0x7ff?2:scalar<=0xffff?3:4;
      if(runes>80||bytes>160) throw new IllegalArgumentException("invalid search");
      i+=Character.charCount(scalar);
    }
    return raw.substring(start,end);
  }

  private static boolean goSpace(char c){
    return (c>=9&&c<=13)||c==32||c==0x85||c==0xa0||c==0x1680||(c>=0x2000&&c<=0x200a)||
        c==0x2028||c==0x2029||c==0x202f||c==0x205f||c==0x3000;
  }
}
