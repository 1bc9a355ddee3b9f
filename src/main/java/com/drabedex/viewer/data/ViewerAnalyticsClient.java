/*
 * Records, at most once per instance, that a coin paywall was shown for a fresh offer. It POSTs
 * the offer's ids to the analytics endpoint and accepts only a tightly checked JSON reply, which
 * becomes a Receipt. paywallShown calls guard before and after nearly every step; guard fails if
 * the client is closed, the session revision has moved, the visibility supplier says no, or the
 * token pair differs from the first one captured. A ViewerCoinUnlockClient reads the owner
 * identity before and after the request, and a different user, session or device gives
 * SESSION_CHANGED. Session pair changes call close, which cancels the in-flight call held in
 * active.
 */
package com.drabedex.viewer.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.security.SessionPairChanges;
import com.drabedex.viewer.security.ViewerApiAddress;
import com.drabedex.viewer.security.ViewerSessionOwner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Each instance serves one paywallShown call; close should run afterwards to drop the
 * session-change observation.
 */
public final class ViewerAnalyticsClient implements AutoCloseable {
    /** Dedicated analytics HTTP client: no cookies, authenticators, redirects, retries or cache, and short timeouts. */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE).followRedirects(false).followSslRedirects(false)
            .retryOnConnectionFailure(false).cache(null)
            .connectTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS).callTimeout(5, TimeUnit.SECONDS).build();
    /**
     * base is the normalized API root, or null when base() rejects the input, which makes every
     * call fail with CONFIG.
     */
    private final String base; private final FavoriteAccountPager.SessionSource sessions; private final BooleanSupplier visible;
    /**
     * Session revision captured at construction; any later difference means the token pair changed
     * under this client.
     */
    private final AutoCloseable observation; private final long revision = SessionPairChanges.revision();
    /**
     * closed and active are volatile because close can run from the session-change observer while
     * a request is executing on another thread.
     */
    private final AtomicBoolean used = new AtomicBoolean(); private volatile boolean closed; private volatile Call active;
    /**
     * First token pair returned by guard; every later guard must see exactly the same access and
     * refresh strings.
     */
    private FavoriteAccountPager.Tokens captured;

    /**
     * CONFIG covers bad input, reuse or bad base; UNKNOWN covers any response that breaks the
     * expected shape.
     */
    public enum Kind { CONFIG, UNAUTHENTICATED, SESSION_CHANGED, REJECTED, UNKNOWN }
    public static final class Failure extends Exception { public final Kind kind; Failure(Kind k){super("Analytics observation: "+k);kind=k;}}
    public static final class Receipt { public final String recordID, recordedAt; public final boolean alreadyRecorded; Receipt(String i,String a,boolean r){recordID=i;recordedAt=a;alreadyRecorded=r;}}

    /**
     * The revision is compared again after registering the observer, so a change between field
     * initialization and registration still closes the client.
     */
    public ViewerAnalyticsClient(String apiBase, FavoriteAccountPager.SessionSource source, BooleanSupplier admitted) {
        base=base(apiBase); sessions=source; visible=admitted; observation=SessionPairChanges.observe(this::close);
        if(revision!=SessionPairChanges.revision()) close();
    }

    /**
     * Any offer that fails a format or freshness check, or a null base, gives CONFIG before any
     * network work.
     */
    public synchronized Receipt paywallShown(ViewerCoinUnlock.Offer offer) throws Failure {
        if(offer==null || !"COIN_REQUIRED".equals(offer.state) || !offer.fresh() || offer.offerID==null ||
                !offer.offerID.matches("COF-[a-f0-9]{32}") || offer.offerSHA256==null || !offer.offerSHA256.matches("[a-f0-9]{64}") ||
                offer.episodeID==null || !offer.episodeID.matches("[A-Za-z0-9_-]{1,48}") || base==null) throw new Failure(Kind.CONFIG);
        FavoriteAccountPager.Tokens pair=guard();
        // Only the first call gets past this; a second call on the same instance throws CONFIG.
        if(!used.compareAndSet(false,true)) throw new Failure(Kind.CONFIG);
        ViewerCoinUnlock.Identity before; Failure pending = null;
        try (ViewerCoinUnlockClient authority=new ViewerCoinUnlockClient(base, sessions, visible)) {
            // guard runs before mapping the verify failure, so a session change is reported as
            // SESSION_CHANGED rather than UNAUTHENTICATED.
            try { before=authority.verify(); } catch(Exception e) { guard(); throw new Failure(Kind.UNAUTHENTICATED); }
            // Freshness is checked again because verify may have used up part of the offer's
            // lease.
            guard(); if(!offer.fresh()) throw new Failure(Kind.REJECTED);
            JsonObject body=new JsonObject(); body.addProperty("offer_id",offer.offerID); body.addProperty("episode_id",offer.episodeID);
            body.addProperty("offer_sha256",offer.offerSHA256); String requestID="VAN-"+UUID.randomUUID();
            Request request=new Request.Builder().url(base+"/v1/viewer/analytics/paywall/shown")
                    .header("Authorization","Bearer "+pair.access).header("X-Request-ID",requestID).header("Cache-Control","no-store").header("Pragma","no-cache")
                    .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"),body.toString().getBytes(StandardCharsets.UTF_8))).build();
            Receipt result=null;
            try {
                // active is published before execute so close can cancel it; the guard after
                // publishing catches a close that ran just before active was set.
                guard(); Call call=HTTP.newCall(request); active=call; guard();
                try(Response response=call.execute()) {
                    guard();
                    ResponseBody raw=response.body();
                    if(raw==null || raw.contentType()==null || !"application".equals(raw.contentType().type()) ||
                            !"json".equals(raw.contentType().subtype()) || !single(response,"Cache-Control","no-store") ||
                            !single(response,"Pragma","no-cache") || !single(response,"X-Request-ID",requestID) || raw.contentLength()>8192)
                        throw new Failure(Kind.UNKNOWN);
                    ByteArrayOutputStream out=new ByteArrayOutputStream(); byte[] buffer=new byte[1024]; int read;
                    // The 8192-byte cap is also enforced while reading, since contentLength is -1
                    // when the length is unknown.
                    try(InputStream input=raw.byteStream()) { while((read=input.read(buffer))!=-1) { if(out.size()+read>8192) throw new Failure(Kind.UNKNOWN); out.write(buffer,0,read); } }
                    // exact requires these seven keys and no others.
                    JsonObject envelope=object(parse(out.toByteArray())); exact(envelope,"success","code","message","message_key","timestamp","request_id","data");
                    if(!requestID.equals(text(envelope,"request_id"))) throw new Failure(Kind.UNKNOWN); ViewerCoinUnlockClient.utc(text(envelope,"timestamp"),false);
                    // With success false and null data, a 401 gives UNAUTHENTICATED, a 400 or 403
                    // gives REJECTED, and any other status gives UNKNOWN; non-null data always
                    // gives UNKNOWN.
                    if(!bool(envelope,"success")) throw envelope.get("data").isJsonNull()? response.code()==401? new Failure(Kind.UNAUTHENTICATED): response.code()==400||response.code()==403? new Failure(Kind.REJECTED): new Failure(Kind.UNKNOWN): new Failure(Kind.UNKNOWN);
                    // code must be the JSON number 10000, because toString on a string primitive
                    // would include the quotes and not match.
                    if(response.code()!=200||!"10000".equals(envelope.get("code").toString())||!"Success".equals(text(envelope,"message"))||!"SUCCESS".equals(text(envelope,"message_key"))) throw new Failure(Kind.UNKNOWN);
                    JsonObject data=object(envelope.get("data")); exact(data,"kind","record_id","already_recorded","recorded_at"); String id=text(data,"record_id"),at=text(data,"recorded_at");
                    if(!"PAYWALL_VISIBLE".equals(text(data,"kind"))||!id.matches("ABF-[a-f0-9]{32}")||!utc(at)) throw new Failure(Kind.UNKNOWN);
                    result=new Receipt(id,at,bool(data,"already_recorded")); guard();
                }
            } catch(Failure e) { guard(); pending=e; } catch(Exception e) { guard(); pending=new Failure(Kind.UNKNOWN); } finally { active=null; }
            // Thrown only after active has been cleared in the finally block.
            if(pending!=null) throw pending;
            try {
                // A second identity read after the request detects an account switch that happened
                // while the POST was in flight.
                ViewerCoinUnlock.Identity after=authority.verify();
                if(!before.userID.equals(after.userID)||!before.sessionID.equals(after.sessionID)||!before.deviceID.equals(after.deviceID)) throw new Failure(Kind.SESSION_CHANGED);
            } catch(Failure e) { throw e; } catch(Exception e) { guard(); throw new Failure(Kind.UNAUTHENTICATED); }
            // result is non-null here, because pending is null only when the response path reached
            // the Receipt assignment.
            guard(); return result;
        }
    }

    /**
     * Returns the current token pair and closes the client on any failure, so after the first
     * failed guard every later call fails too.
     */
    private FavoriteAccountPager.Tokens guard() throws Failure {
        if(closed||revision!=SessionPairChanges.revision()||!currentScope()) { close(); throw new Failure(Kind.SESSION_CHANGED); }
        try {
            FavoriteAccountPager.Tokens pair=sessions==null?null:sessions.current();
            if(pair==null) { close(); throw new Failure(Kind.UNAUTHENTICATED); }
            // The result is discarded; any exception from this constructor becomes UNAUTHENTICATED
            // through the catch below.
            new ViewerSessionOwner.Pair(pair.access,pair.refresh);
            // Same checks again after sessions.current(), since the revision or visibility may
            // change while tokens are fetched.
            if(closed||revision!=SessionPairChanges.revision()||!currentScope()||(captured!=null&&(!captured.access.equals(pair.access)||!captured.refresh.equals(pair.refresh)))) { close(); throw new Failure(Kind.SESSION_CHANGED); }
            if(captured==null) captured=pair; return pair;
        } catch(Failure e) { throw e; } catch(Exception e) { close(); throw new Failure(Kind.UNAUTHENTICATED); }
    }
    /**
     * A null supplier or one that throws counts as not visible.
     */
    private boolean currentScope() { try { return visible!=null&&visible.getAsBoolean(); } catch(Exception ignored) { return false; } }
    /**
     * Safe to call repeatedly; errors from closing the observation are ignored.
     */
    @Override public void close() { closed=true; Call call=active; if(call!=null) call.cancel(); try { observation.close(); } catch(Exception ignored) {} }
    /**
     * Fails on a missing header, a repeated header or a different value.
     */
    private static boolean single(Response r,String n,String v){ return r.headers(n).size()==1 && v.equals(r.header(n)); }
    private static String base(String raw){ try { URI u=URI.create(raw); if(u.getUserInfo()!=null||u.getQuery()!=null||u.getFragment()!=null||u.getHost()==null||!("https".equals(u.getScheme())||("http".equals(u.getScheme())&&("127.0.0.1".equals(u.getHost())||"localhost".equals(u.getHost())))) || !ViewerApiAddress.validBasePath(u)) return null; return raw.endsWith("/")? raw.substring(0,raw.length()-1):raw; } catch(Exception ignored){return null;} }
    /**
     * Helpers that turn a missing key, wrong JSON type or extra key into UNKNOWN; text accepts
     * only JSON strings, bool only JSON booleans.
     */
    private static JsonObject object(JsonElement v)throws Failure{if(v==null||!v.isJsonObject())throw new Failure(Kind.UNKNOWN);return v.getAsJsonObject();}private static void exact(JsonObject o,String...k)throws Failure{if(o.size()!=k.length)throw new Failure(Kind.UNKNOWN);for(String x:k)if(!o.has(x))throw new Failure(Kind.UNKNOWN);}private static String text(JsonObject o,String k)throws Failure{JsonElement v=o.get(k);if(v==null||!v.isJsonPrimitive()||!v.getAsJsonPrimitive().isString())throw new Failure(Kind.UNKNOWN);return v.getAsString();}private static boolean bool(JsonObject o,String k)throws Failure{JsonElement v=o.get(k);if(v==null||!v.isJsonPrimitive()||!v.getAsJsonPrimitive().isBoolean())throw new Failure(Kind.UNKNOWN);return v.getAsBoolean();}
    /**
     * Pads the fraction to three digits (.5 becomes .500, none becomes .000), then formats the
     * non-lenient parse and compares, so impossible fields such as month 13 fail.
     */
    private static boolean utc(String s){if(s==null||!s.matches("[1-9][0-9]{3}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,3})?Z"))return false;try{int p=s.indexOf('.');String m=p<0?s.substring(0,s.length()-1)+".000Z":s.substring(0,p)+"."+((s.substring(p+1,s.length()-1)+"000").substring(0,3))+"Z";SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.ROOT);f.setTimeZone(TimeZone.getTimeZone("UTC"));f.setLenient(false);return m.equals(f.format(f.parse(m)));}catch(Exception ignored){return false;}}
    /**
     * Bytes that are not valid UTF-8 and any content after the first value are rejected.
     */
    private static JsonElement parse(byte[] bytes)throws Exception{String text=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();try(JsonReader r=new JsonReader(new StringReader(text))){r.setLenient(false);JsonElement out=read(r,0);if(r.peek()!=JsonToken.END_DOCUMENT)throw new Failure(Kind.UNKNOWN);return out;}}
    /**
     * Depth above 4, duplicate names, more than 16 names in an object, arrays, and numbers other
     * than non-negative integers of up to ten digits all fail with UNKNOWN.
     */
    private static JsonElement read(JsonReader r,int d)throws Exception{if(d>4)throw new Failure(Kind.UNKNOWN);switch(r.peek()){case BEGIN_OBJECT:r.beginObject();JsonObject o=new JsonObject();HashSet<String> names=new HashSet<>();while(r.hasNext()){String name=r.nextName();if(!names.add(name)||names.size()>16)throw new Failure(Kind.UNKNOWN);o.add(name,read(r,d+1));}r.endObject();return o;case STRING:return new JsonPrimitive(r.nextString());case NUMBER:String n=r.nextString();if(!n.matches("0|[1-9][0-9]{0,9}"))throw new Failure(Kind.UNKNOWN);return new JsonPrimitive(new BigDecimal(n));case BOOLEAN:return new JsonPrimitive(r.nextBoolean());case NULL:r.nextNull();return JsonNull.INSTANCE;default:throw new Failure(Kind.UNKNOWN);}}
}
