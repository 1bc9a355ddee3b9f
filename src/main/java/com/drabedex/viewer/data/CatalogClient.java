/*
 * Wraps the viewer catalog HTTP API. Each public call validates its arguments, builds a JSON
 * request body, sends it through post, and turns the returned data object into catalog models,
 * rejecting anything out of shape. post only allows https, or plain http to two local hosts in the
 * dev flavor. For the three metadata paths it adds identity headers, taken from an injected
 * HeaderProvider or from a GuestIdentityRuntime built on the Context, then checks the response
 * status, envelope, provenance header and request id echo. Every JSONException becomes
 * CatalogException with INVALID_RESPONSE, so callers only ever see Failure categories.
 */
package com.drabedex.viewer.data;

import android.content.Context;

import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.playbackworkspace.CatalogMetadataLocalization;
import com.drabedex.viewer.security.GuestIdentityRuntime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CatalogClient {
    public enum Failure {CONFIGURATION, CONNECTION, UNAVAILABLE, NOT_FOUND, INVALID_RESPONSE, INVALID_INPUT}
    public static final class Page {
        /**
         * A null nextCursor means there is no further page; a non-null one is never empty and
         * never equal to the cursor that was sent.
         */
        public final List<CatalogDrama> items; public final String nextCursor;
        /**
         * Stays null unless the query asked for filter options.
         */
        public final List<CatalogContentTag> availableGenres;
        Page(List<CatalogDrama> i, String c){this(i,c,null);}
        Page(List<CatalogDrama> i,String c,List<CatalogContentTag> g){items=i;nextCursor=c;availableGenres=g;}
    }
    public static final class EpisodePage {
        /**
         * When non-null, equals the number of the last episode in items and is passed back as
         * afterEpisodeNumber to fetch the following page.
         */
        public final List<CatalogEpisode> items; public final Integer nextAfterEpisodeNumber;
        EpisodePage(List<CatalogEpisode> i,Integer c){items=i;nextAfterEpisodeNumber=c;}
    }
    public static final class CatalogException extends Exception {
        public final Failure failure;
        CatalogException(Failure f){super(f.name());failure=f;}
    }
    /**
     * One mebibyte (1048576 bytes). Both the declared Content-Length and the bytes actually read
     * are held to this cap.
     */
    private static final int MAX_RESPONSE_BYTES=1024*1024;
    private final String baseUrl; private final Context context;
    private final HeaderProvider testHeaders;
    /**
     * Lets a caller supply request headers directly instead of deriving them from a Context; it is
     * used only for the metadata paths.
     */
    interface HeaderProvider {Map<String,String> headers(String path, JSONObject body) throws Exception;}
    public CatalogClient(String baseUrl){this(baseUrl,(Context)null);}
    public CatalogClient(String baseUrl,Context context){this.baseUrl=baseUrl==null?"":baseUrl.replaceAll("/+$","");this.context=context;this.testHeaders=null;}
    CatalogClient(String baseUrl,HeaderProvider h){this.baseUrl=baseUrl==null?"":baseUrl.replaceAll("/+$","");this.context=null;this.testHeaders=h;}
    public Page query(String m,String l,String s,String c) throws CatalogException { return query(m,l,s,c,CatalogSearchFilters.empty(),false); }
    public Page query(String m,String l,String s,String c,CatalogSearchFilters f,boolean availableGenres) throws CatalogException {
        // Any IllegalArgumentException from normalization becomes INVALID_INPUT before a request
        // is sent.
        String normalized; try{normalized=CatalogSearchInput.normalize(s);}catch(IllegalArgumentException e){throw new CatalogException(Failure.INVALID_INPUT);}
        if(f==null)throw new CatalogException(Failure.INVALID_INPUT);
        try{
            // The page size is fixed at 20, and the item count check below relies on that number.
            JSONObject body=new JSONObject().put("market_code",m).put("locale",l).put("search",normalized).put("page_size",20).put("cursor",c);
            if(!f.genres.isEmpty())body.put("genres",new JSONArray(f.genres));
            if(!f.originalLanguage.isEmpty())body.put("original_language",f.originalLanguage);
            // The default sort is left out of the body, so only non-default orders are sent.
            if(!"published_at_desc".equals(f.sort))body.put("sort",f.sort);
            if(availableGenres)body.put("include_filter_options",true);
            JSONObject resp=post("/v1/viewer/dramas/query",body);
            JSONArray values=resp.getJSONArray("items");
            // More items than the requested 20 means the server ignored page_size, so the whole
            // page is rejected.
            if(values.length()>20)throw new JSONException("unexpected item count");
            List<CatalogDrama>out=new ArrayList<>(values.length());
            for(int i=0;i<values.length();i++){
                JSONObject raw=values.getJSONObject(i); CatalogDrama drama=parseDrama(raw,1);
                // Every drama must belong to the requested market and locale, otherwise the page
                // is treated as invalid.
                if(!m.equals(drama.marketCode)||!l.equals(drama.locale))throw new JSONException("scope mismatch");
                out.add(drama);
            }
            // The key must be present even when its value is null, so a dropped field is not
            // mistaken for the end of paging.
            if(!resp.has("next_cursor"))throw new JSONException("missing cursor");
            String next=resp.isNull("next_cursor")?null:requiredString(resp,"next_cursor");
            // An empty or repeated cursor would make a caller fetch the same page forever. For
            // example, sending "abc" and receiving "abc" is rejected.
            if(next!=null&&(next.isEmpty()||next.equals(c)))throw new JSONException("non-advancing cursor");
            List<CatalogContentTag>options=null;
            if(availableGenres){
                JSONArray genres=resp.getJSONObject("filter_options").getJSONArray("genres");
                options=new ArrayList<>(genres.length());
                HashSet<String>codes=new HashSet<>();
                for(int i=0;i<genres.length();i++){
                    JSONObject raw=genres.getJSONObject(i); String code=requiredString(raw,"code"), key=requiredString(raw,"name_key");
                    // The HashSet rejects a repeated code. With codes "a","b","a", the third add
                    // returns false and the dictionary is refused.
                    if(!CatalogSearchFilters.validGenreCode(code)||key.isEmpty()||!codes.add(code))throw new JSONException("invalid genre dictionary");
                    options.add(new CatalogContentTag(code,key));
                }
            }
            return new Page(out,next,options);
        }catch(JSONException e){throw new CatalogException(Failure.INVALID_RESPONSE);}
    }
    public CatalogDrama detail(String id,String m,String l) throws CatalogException { return detail(id,m,l,null); }
    public CatalogDrama detail(String id,String m,String l,String language) throws CatalogException {
        try{JSONObject body=new JSONObject().put("drama_id",id).put("market_code",m).put("locale",l);if(language!=null)body.put("release_language",language);
            // A minimum of 0 lets a detail response report zero published episodes, while list
            // entries from query need at least 1.
            CatalogDrama drama=parseDrama(post("/v1/viewer/dramas/detail",body),0);
            // The response must echo the requested id, market and locale, and the release language
            // when one was asked for.
            if(!id.equals(drama.id)||!m.equals(drama.marketCode)||!l.equals(drama.locale)||(language!=null&&!language.equals(drama.releaseLanguage))){throw new JSONException("scope mismatch");}
            return drama;
        }catch(JSONException e){throw new CatalogException(Failure.INVALID_RESPONSE);}
    }
    public CatalogMedia media(String id,String m,String l) throws CatalogException { return media(id,m,l,null); }
    public CatalogMedia media(String id,String m,String l,String language) throws CatalogException {
        try{JSONObject body=new JSONObject().put("drama_id",id).put("market_code",m).put("locale",l);if(language!=null)body.put("release_language",language);
            // parseMedia checks id, market and locale itself; the release language is not compared
            // on this path.
            return parseMedia(post("/v1/viewer/dramas/media/query",body),id,m,l);
        }catch(JSONException e){throw new CatalogException(Failure.INVALID_RESPONSE);}
    }
    public EpisodePage episodes(String id,String marketCode,String locale,int afterEpisodeNumber,int pageSize) throws CatalogException { return episodes(id,marketCode,locale,null,afterEpisodeNumber,pageSize); }
    public EpisodePage episodes(String id,String marketCode,String locale,String releaseLanguage,int afterEpisodeNumber,int pageSize)
            throws CatalogException {
        // Episode numbers start at 1, so afterEpisodeNumber 0 means the start of the list. The
        // page size must lie in 1..30.
        if(afterEpisodeNumber<0||pageSize<1||pageSize>30)throw new CatalogException(Failure.INVALID_INPUT);
        try{
            JSONObject body=new JSONObject().put("drama_id",id).put("market_code",marketCode).put("locale",locale).put("after_episode_number",afterEpisodeNumber).put("page_size",pageSize);if(releaseLanguage!=null)body.put("release_language",releaseLanguage);
            JSONObject response=post("/v1/viewer/dramas/episodes/query",body);
            JSONArray values=response.getJSONArray("items");
            if(values.length()>pageSize)throw new JSONException("unexpected episode count");
            List<CatalogEpisode>items=new ArrayList<>(values.length());
            // previous makes numbers strictly increase, starting above the cursor. After 10, the
            // sequence 11,13 passes, but 10, or 12 followed by 12, is rejected.
            int previous=afterEpisodeNumber;
            for(int i=0;i<values.length();i++){
                JSONObject o=values.getJSONObject(i);
                // duration_ms must be present, but it may be null for an unknown length. Otherwise
                // it must fit in an unsigned 32-bit range.
                if(!o.has("duration_ms"))throw new JSONException("missing episode duration");
                String episodeID=requiredString(o,"episode_id"); int number=(int)requiredUnsigned(o,"episode_number",1,Integer.MAX_VALUE); String title=requiredString(o,"title");
                Long duration=o.isNull("duration_ms")?null:requiredUnsigned(o,"duration_ms",0,0xffff_ffffL);
                if(episodeID.isEmpty()||episodeID.length()>48||number<=previous)throw new JSONException("invalid episode metadata");
                // offline is optional, but when present it must be a real JSON boolean, not a
                // string or a number.
                if(o.has("offline")&&!(o.get("offline") instanceof Boolean))throw new JSONException("invalid episode offline state");
                items.add(new CatalogEpisode(episodeID,number,title,duration,CatalogMetadataLocalization.parse(o.getJSONObject("metadata_localization"),locale,false),o.optBoolean("offline",false)));
                previous=number;
            }
            if(!response.has("next_after_episode_number"))throw new JSONException("missing episode cursor");
            Integer next=response.isNull("next_after_episode_number")?null:(int)requiredUnsigned(response,"next_after_episode_number",1,Integer.MAX_VALUE);
            // The next cursor must equal the last number on this page. For example, items 11..13
            // need next 13, and an empty page may only carry null.
            if(next!=null&&(items.isEmpty()||next!=previous))throw new JSONException("invalid episode cursor");
            return new EpisodePage(items,next);
        }catch(JSONException e){throw new CatalogException(Failure.INVALID_RESPONSE);}
    }
    /**
     * minimumEpisodes is the lowest accepted published_episode_count: 1 for query results and 0
     * for detail.
     */
    private static CatalogDrama parseDrama(JSONObject o,int minimumEpisodes) throws JSONException {
        String id=requiredString(o,"drama_id"),title=requiredString(o,"title"),synopsis=requiredString(o,"synopsis"),marketCode=requiredString(o,"market_code"),locale=requiredString(o,"locale");
        int count=(int)requiredUnsigned(o,"published_episode_count",minimumEpisodes,Integer.MAX_VALUE);
        if(id.isEmpty()||title.isEmpty())throw new JSONException("invalid drama metadata");
        // release_language is optional. When present it must be a string that passes
        // validReleaseLanguage.
        String selected=o.has("release_language")?requiredString(o,"release_language"):null;
        if(selected!=null&&!validReleaseLanguage(selected))throw new JSONException("invalid release language");
        List<String>languages=new ArrayList<>();
        if(o.has("release_languages")){
            JSONArray values=o.getJSONArray("release_languages");
            for(int i=0;i<values.length();i++){
                Object value=values.get(i);
                // Each entry must be a valid language string, and duplicates are refused.
                if(!(value instanceof String)||!validReleaseLanguage((String)value)||languages.contains(value))throw new JSONException("invalid release language list");
                languages.add((String)value);
            }
            // Whenever a list is present, the selected language must appear in it. A null
            // selection never matches, so a list without release_language is rejected.
            if(!languages.contains(selected))throw new JSONException("selected release language missing");
        }
        return new CatalogDrama(id,title,synopsis,marketCode,locale,count,CatalogMetadataLocalization.parse(o.getJSONObject("metadata_localization"),locale,true),selected,languages);
    }
    private static CatalogMedia parseMedia(JSONObject o,String expectedID,String expectedMarket,String expectedLocale) throws JSONException {
        String id=requiredString(o,"drama_id"),market=requiredString(o,"market_code"),locale=requiredString(o,"locale");
        if(!expectedID.equals(id)||!expectedMarket.equals(market)||!expectedLocale.equals(locale))throw new JSONException("scope mismatch");
        CatalogPoster poster=null;CatalogTrailer trailer=null;
        if(o.has("poster")&&!o.isNull("poster")){
            // The usage type must be exactly POSTER and the version at least 1. isNull is also
            // true for an absent key, so a missing locale or market becomes null.
            JSONObject p=o.getJSONObject("poster");String asset=requiredString(p,"asset_id"),type=requiredString(p,"usage_type");if(!"POSTER".equals(type))throw new JSONException("invalid poster usage");int version=(int)requiredUnsigned(p,"version_no",1,Integer.MAX_VALUE);
            poster=new CatalogPoster(asset,type,version,p.isNull("locale")?null:requiredString(p,"locale"),p.isNull("market_code")?null:requiredString(p,"market_code"));
        }
        // The trailer is optional, but when present its type must be TRAILER or VIDEO_CLIP, and
        // its language and market may be absent or null.
        if(o.has("trailer")&&!o.isNull("trailer")){JSONObject t=o.getJSONObject("trailer");String creative=requiredString(t,"creative_id"),asset=requiredString(t,"asset_id"),type=requiredString(t,"creative_type");if(!"TRAILER".equals(type)&&!"VIDEO_CLIP".equals(type))throw new JSONException("invalid creative type");trailer=new CatalogTrailer(creative,asset,type,t.isNull("language_code")?null:requiredString(t,"language_code"),t.isNull("market_code")?null:requiredString(t,"market_code"));}
        // The tags key is required, though the array may be empty. Each tag needs a non-empty code
        // and name key.
        if(!o.has("tags"))throw new JSONException("missing tags");
        JSONArray values=o.getJSONArray("tags");List<CatalogContentTag>tags=new ArrayList<>(values.length());
        for(int i=0;i<values.length();i++){JSONObject t=values.getJSONObject(i);String code=requiredString(t,"code"),key=requiredString(t,"name_key");if(code.isEmpty()||key.isEmpty())throw new JSONException("invalid tag");tags.add(new CatalogContentTag(code,key));}
        return new CatalogMedia(id,market,locale,poster,trailer,tags);
    }
    public static boolean validReleaseLanguage(String value){
        // Accepts 2 or 3 lowercase letters, then an optional four-letter script and an optional
        // two-letter or three-digit region. For example, "zh-Hant-TW" passes and "EN" fails.
        return value!=null&&value.length()<=16&&value.matches("[a-z]{2,3}(-[A-Z][a-z]{3})?(-[A-Z]{2}|-[0-9]{3})?");
    }
    /**
     * Only a real JSON string counts, so a numeric value is rejected. A missing key throws from
     * get.
     */
    private static String requiredString(JSONObject o,String k) throws JSONException {Object v=o.get(k);if(!(v instanceof String))throw new JSONException("expected string: "+k);return(String)v;}
    /**
     * Only Integer or Long values count, so a value parsed as a double, such as 1.0, is rejected.
     * Bounds are inclusive, so min 1 and max 1 accept only 1.
     */
    private static long requiredUnsigned(JSONObject o,String k,long minimum,long maximum) throws JSONException {Object v=o.get(k);if(!(v instanceof Integer||v instanceof Long))throw new JSONException("expected integer: "+k);long value=((Number)v).longValue();if(value<minimum||value>maximum)throw new JSONException("integer out of range: "+k);return value;}
    private JSONObject post(String path,JSONObject body) throws CatalogException {
        try{
            URL url=new URL(baseUrl+path);
            // Plain http is allowed only in the dev flavor and only to the two listed local hosts.
            // Any other scheme or host fails with CONFIGURATION before a connection opens.
            boolean secure="https".equals(url.getProtocol()),dev="dev".equals(BuildConfig.FLAVOR)&&"http".equals(url.getProtocol())&&("10.0.2.2".equals(url.getHost())||"127.0.0.1".equals(url.getHost()));
            if(!secure&&!dev)throw new CatalogException(Failure.CONFIGURATION);
            HttpURLConnection connection=null;
            GuestIdentityRuntime guestAuthority=null;
            String proofRequestID=null;
            try{
                // With redirects disabled, a 3xx status reaches the status check below and is
                // reported as UNAVAILABLE. Both timeouts are 5 seconds.
                connection=ViewerHttp.openConnection(url);connection.setInstanceFollowRedirects(false);connection.setRequestMethod("POST");connection.setConnectTimeout(5000);connection.setReadTimeout(5000);connection.setRequestProperty("Content-Type","application/json");connection.setRequestProperty("Accept","application/json");
                // The media path is not in this set, so it gets no provenance header, no identity
                // headers and no provenance check on the response.
                boolean metadataScope="/v1/viewer/dramas/query".equals(path)||"/v1/viewer/dramas/detail".equals(path)||"/v1/viewer/dramas/episodes/query".equals(path);
                if(metadataScope)connection.setRequestProperty("X-Viewer-Metadata-Provenance","1");
                // An injected HeaderProvider takes precedence over the Context. If neither is set,
                // the request is sent without identity headers and without a request id check.
                if(testHeaders!=null&&metadataScope){
                    try{
                        Map<String,String>h=testHeaders.headers(path,body);
                        for(Map.Entry<String,String>e:h.entrySet())connection.setRequestProperty(e.getKey(),e.getValue());
                        // The request id is kept so the response header and the envelope can both
                        // be matched against it.
                        proofRequestID=h.get("X-Request-ID");
                    }catch(Exception ignored){throw new CatalogException(Failure.UNAVAILABLE);}
                }else if(context!=null&&metadataScope){
                    try{
                        // The list query path builds its runtime with forCatalogRead, while detail
                        // and episodes use the plain constructor. Both stop when the thread is
                        // interrupted.
                        guestAuthority="/v1/viewer/dramas/query".equals(path)?GuestIdentityRuntime.forCatalogRead(context,()->!Thread.currentThread().isInterrupted()):new GuestIdentityRuntime(context,()->!Thread.currentThread().isInterrupted());
                        // The headers are computed from the body's serialized JSON, which is why
                        // the body must not change after this point.
                        JsonObject payload=GuestIdentityProtocol.parse(body.toString().getBytes(StandardCharsets.UTF_8));
                        Map<String,String>headers=guestAuthority.catalogHeaders(path,payload);
                        for(Map.Entry<String,String>e:headers.entrySet())connection.setRequestProperty(e.getKey(),e.getValue());
                        proofRequestID=headers.get("X-Request-ID");
                        // Confirm the guest identity is still usable before sending the request.
                        guestAuthority.currentCatalogRead(path);
                    }catch(Exception staleGuestIdentity){throw new CatalogException(Failure.UNAVAILABLE);}
                }
                // Output is enabled only after all headers are set, because headers cannot be
                // added once the body stream is opened.
                connection.setDoOutput(true);
                byte[] encoded=body.toString().getBytes(StandardCharsets.UTF_8);
                try(OutputStream out=connection.getOutputStream()){out.write(encoded);}
                int status=connection.getResponseCode();
                // 404 maps to NOT_FOUND, and every other non-200 status, redirects included, maps
                // to UNAVAILABLE.
                if(status==404)throw new CatalogException(Failure.NOT_FOUND);
                if(status!=200)throw new CatalogException(Failure.UNAVAILABLE);
                // A metadata response must echo the provenance marker, otherwise the response is
                // refused as INVALID_RESPONSE.
                if(metadataScope&&!"1".equals(connection.getHeaderField("X-Viewer-Metadata-Provenance")))throw new CatalogException(Failure.INVALID_RESPONSE);
                byte[] response=readResponseBody(connection);
                JSONObject envelope=new JSONObject(new String(response,StandardCharsets.UTF_8));
                // success must be the boolean true, and code must be exactly 10000, because the
                // range passed is 10000..10000.
                if(!Boolean.TRUE.equals(envelope.get("success"))||requiredUnsigned(envelope,"code",10000L,10000L)!=10000L)throw new CatalogException(Failure.INVALID_RESPONSE);
                // When a request id was sent, both the response header and the envelope's
                // request_id must equal it.
                if(proofRequestID!=null&&!proofRequestID.equals(connection.getHeaderField("X-Request-ID"))||proofRequestID!=null&&!proofRequestID.equals(requiredString(envelope,"request_id")))throw new CatalogException(Failure.INVALID_RESPONSE);
                // Confirm the guest identity is still usable before accepting the response.
                if(guestAuthority!=null){try{guestAuthority.currentCatalogRead(path);}catch(Exception stale){throw new CatalogException(Failure.UNAVAILABLE);}}
                return envelope.getJSONObject("data");
            }catch(JSONException e){throw new CatalogException(Failure.INVALID_RESPONSE);}
            catch(InvalidBody e){throw new CatalogException(Failure.INVALID_RESPONSE);}
            catch(IOException e){throw new CatalogException(Failure.CONNECTION);}
            finally{if(connection!=null)connection.disconnect();if(guestAuthority!=null)guestAuthority.close();}
        }catch(IOException e){throw new CatalogException(Failure.CONFIGURATION);}
    }
    /**
     * Extends IOException so the bounded reader can throw through IOException signatures. post
     * catches it before the generic IOException, so an oversized or short body maps to
     * INVALID_RESPONSE rather than CONNECTION.
     */
    static final class InvalidBody extends IOException {}
    static byte[] readResponseBody(HttpURLConnection c) throws IOException {
        // getContentLengthLong returns -1 when no length is declared. The stream check below still
        // applies in that case.
        long length=c.getContentLengthLong(); if(length>MAX_RESPONSE_BYTES)throw new InvalidBody();
        return readBounded(c.getInputStream(),length);
    }
    private static byte[] readBounded(InputStream input,long declaredLength) throws IOException {
        try(InputStream in=input;ByteArrayOutputStream out=new ByteArrayOutputStream()){
            byte[]chunk=new byte[8192];int count;
            // The cap is checked before each write. For example, 1048000 bytes already held plus
            // an 8192-byte chunk exceeds 1048576, so the read stops.
            while((count=in.read(chunk))!=-1){if(out.size()+count>MAX_RESPONSE_BYTES)throw new InvalidBody();out.write(chunk,0,count);}
            // When a length was declared, the body must match it exactly, so a truncated or
            // overlong stream is rejected.
            if(declaredLength>=0&&out.size()!=declaredLength)throw new InvalidBody();
            return out.toByteArray();
        }
    }
}
