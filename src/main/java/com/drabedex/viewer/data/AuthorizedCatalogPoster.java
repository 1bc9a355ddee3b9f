/*
 * Fetches one small PNG poster for a drama, market and locale by POSTing a JSON query to the
 * catalog API with headers from a GuestIdentityRuntime, then checks every layer of the reply
 * before decoding a Bitmap. Each read first binds a fresh runtime and closes the one it replaces.
 * readImage publishes its open connection so that close() on another thread can cut off an
 * in-flight request. A successful read starts a 30-second freshness window, and current() and
 * expiredWithCurrentIdentity() report on that window together with whether the bound identity is
 * still valid.
 */
package com.drabedex.viewer.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;

import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.security.GuestIdentityRuntime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import okio.ByteString;

public final class AuthorizedCatalogPoster implements AutoCloseable {
 private static final String PATH="/v1/viewer/dramas/poster/query", ORIGIN=BuildConfig.CATALOG_API_BASE_URL;
 /**
  * active turns false only in close(), and the runtime reads it through active::get. deadline is
  * an elapsedRealtime instant. playbackAdmissionExpiresAt is a wall-clock millisecond value that
  * stays zero until a playback read succeeds.
  */
 private final AtomicBoolean active=new AtomicBoolean(true); private volatile GuestIdentityRuntime authority; private volatile HttpURLConnection connection; private volatile long deadline, playbackAdmissionExpiresAt;
 public Bitmap read(Context context,String drama,String market,String locale)throws Exception{ return readImage(bind(context,false),drama,market,locale,false); }
 public Bitmap readForPlayback(Context context,String drama,String market,String locale)throws Exception{
  // Each listed market maps to a fixed default locale, so market "BR" asks for "pt-BR" first. Any
  // other market uses the caller's locale directly, which makes the equality test below rethrow
  // instead of retrying.
  GuestIdentityRuntime runtime=bind(context,true); String fallback; switch(market){ case"US":fallback="en-US";break; case"BR":fallback="pt-BR";break; case"ES":fallback="es";break; case"CN":fallback="zh-CN";break; default:fallback=locale; }
  // Retry with the caller's locale when the market's default locale has no poster.
  try{return readImage(runtime,drama,market,fallback,true);}catch(PosterUnavailable missing){if(locale.equals(fallback))throw missing;return readImage(runtime,drama,market,locale,true);}
 }
 /**
  * The new runtime is published before active is checked, so a close() racing with this call
  * either closes it through authority or is caught here; the previous runtime is closed only after
  * it has been replaced.
  */
 private GuestIdentityRuntime bind(Context context,boolean playback)throws Exception{ GuestIdentityRuntime value=playback?GuestIdentityRuntime.forHome(context,active::get):new GuestIdentityRuntime(context,active::get); GuestIdentityRuntime previous=authority; authority=value; if(previous!=null)previous.close(); if(!active.get()){value.close();throw new IOException("retired");} return value; }
 private Bitmap readImage(GuestIdentityRuntime runtime,String drama,String market,String locale,boolean playback)throws Exception{
  // Inputs must be a two-letter upper-case market, a drama id of 1 to 48 characters and a locale
  // of 1 to 35 characters. Playback reads use poster-specific headers, while other reads use
  // catalog headers for PATH. Trailing slashes are stripped from the origin so that joining it
  // with PATH leaves a single slash.
  if(!active.get()||!market.matches("[A-Z]{2}")||drama.isEmpty()||drama.length()>48||locale.isEmpty()||locale.length()>35)throw new IllegalArgumentException(); JsonObject body=GuestIdentityProtocol.object("drama_id",drama,"market_code",market,"locale",locale); Map<String,String> headers=playback?runtime.playbackPosterHeaders(body):runtime.catalogHeaders(PATH,body); URL requestUrl=new URL(ORIGIN.replaceAll("/+$","")+PATH); if(!"https".equals(requestUrl.getProtocol()))throw new IOException("https required");
  HttpURLConnection target=ViewerHttp.openConnection(requestUrl);
  // Publishing the connection before re-checking active lets close() disconnect it; a close that
  // landed earlier is caught by the next line.
  connection=target; try{
   if(!active.get())throw new IOException("retired");
   // Redirects are not followed, so a 3xx reply falls into the non-200 failure below.
   target.setInstanceFollowRedirects(false); target.setRequestMethod("POST"); target.setConnectTimeout(5_000); target.setReadTimeout(5_000); target.setRequestProperty("Content-Type","application/json"); target.setRequestProperty("Accept","application/json"); for(Map.Entry<String,String> header:headers.entrySet()) target.setRequestProperty(header.getKey(),header.getValue()); target.setDoOutput(true);
   try(OutputStream output=target.getOutputStream()){output.write(body.toString().getBytes(StandardCharsets.UTF_8));}
   // 404 and 503 become PosterUnavailable, which is the only failure readForPlayback retries. Any
   // other status, a Cache-Control other than no-store, a non-JSON type or a declared length over
   // 350,000 bytes fails outright, and the read loop applies the same cap to undeclared lengths.
   int status=target.getResponseCode(); if(status==404||status==503)throw new PosterUnavailable(); if(status!=200||!"no-store".equalsIgnoreCase(target.getHeaderField("Cache-Control"))||target.getContentType()==null||!target.getContentType().toLowerCase(Locale.ROOT).startsWith("application/json"))throw new IOException("poster unavailable"); if(target.getContentLengthLong()>350_000L)throw new IOException("poster too large");
   ByteArrayOutputStream captured=new ByteArrayOutputStream(); try(InputStream input=target.getInputStream()){byte[] readBuffer=new byte[4096]; int count; while((count=input.read(readBuffer))!=-1){if(captured.size()+count>350_000)throw new IOException("poster too large");captured.write(readBuffer,0,count);}} if(playback) runtime.currentPlaybackPosterExpiresAt(); else runtime.current();
   // The envelope must carry exactly these keys, with success true and code 10000, and must echo
   // X-Request-ID whenever the headers included one.
   JsonObject envelope=GuestIdentityProtocol.parse(captured.toByteArray()); GuestIdentityProtocol.exact(envelope,"success","code","message","message_key","timestamp","request_id","data"); if(!GuestIdentityProtocol.bool(envelope,"success")||GuestIdentityProtocol.uint(envelope,"code")!=10000L||(headers.containsKey("X-Request-ID")&&!headers.get("X-Request-ID").equals(GuestIdentityProtocol.text(envelope,"request_id"))))throw new IOException("poster failed");
   JsonObject itemData=envelope.getAsJsonObject("data"); GuestIdentityProtocol.exact(itemData,"drama_id","market_code","locale","asset_id","version_no","image_png"); if(!drama.equals(GuestIdentityProtocol.text(itemData,"drama_id"))||!market.equals(GuestIdentityProtocol.text(itemData,"market_code"))||!locale.equals(GuestIdentityProtocol.text(itemData,"locale"))||GuestIdentityProtocol.text(itemData,"asset_id").isEmpty()||GuestIdentityProtocol.uint(itemData,"version_no")<1)throw new IOException("poster scope mismatch");
   // 349,528 is the base64 length of 262,144 bytes (4 × ceil(262144 / 3) = 4 × 87,382), so
   // oversized text is refused before decoding, and re-encoding must reproduce the input exactly.
   // Bounds are read first so that only a PNG of at most 160 × 240 pixels is fully decoded, and
   // the raw bytes are zeroed afterwards.
   String encoded=GuestIdentityProtocol.text(itemData,"image_png"); if(encoded.length()>349_528)throw new IOException("poster too large"); ByteString decoded=ByteString.decodeBase64(encoded); if(decoded==null||!decoded.base64().equals(encoded)||decoded.size()>262_144)throw new IOException("poster encoding"); byte[] image=decoded.toByteArray(); BitmapFactory.Options bounds=new BitmapFactory.Options(); bounds.inJustDecodeBounds=true; BitmapFactory.decodeByteArray(image,0,image.length,bounds); if(!"image/png".equals(bounds.outMimeType)||bounds.outWidth<1||bounds.outWidth>160||bounds.outHeight<1||bounds.outHeight>240)throw new IOException("poster bounds"); Bitmap result=BitmapFactory.decodeByteArray(image,0,image.length); Arrays.fill(image,(byte)0); if(result==null)throw new IOException("poster decode"); if(playback) playbackAdmissionExpiresAt=runtime.currentPlaybackPosterExpiresAt(); else runtime.current(); deadline=SystemClock.elapsedRealtime()+30_000L; return result;
  }finally{connection=null;target.disconnect();}
 }
 /**
  * After a playback read on a non-user runtime, validity comes from the recorded admission expiry
  * checked against the wall clock plus the runtime's in-memory admission. Otherwise the runtime's
  * in-memory identity check decides.
  */
 private boolean currentIdentity(){GuestIdentityRuntime value=authority;return active.get()&&value!=null&&(playbackAdmissionExpiresAt!=0&&!value.isUser()?playbackAdmissionExpiresAt>System.currentTimeMillis()&&value.currentAdmissionInMemory():value.currentInMemory());}
 public boolean current(){return deadline>SystemClock.elapsedRealtime()&&currentIdentity();}
 /**
  * True only once a poster has been read, its 30-second window has passed and the identity is
  * still valid, which lets a caller tell a stale poster apart from a lost identity.
  */
 public boolean expiredWithCurrentIdentity(){return deadline>0&&deadline<=SystemClock.elapsedRealtime()&&currentIdentity();}
 @Override public void close(){active.set(false);HttpURLConnection value=connection;if(value!=null)value.disconnect();GuestIdentityRuntime runtime=authority;if(runtime!=null)runtime.close();}
 private static final class PosterUnavailable extends IOException {}
}
