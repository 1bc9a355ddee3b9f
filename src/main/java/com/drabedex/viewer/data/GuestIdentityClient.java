/*
 * Sends guest API requests and checks their JSON or binary responses. An operation that names an
 * action first gets a proof ticket by posting an issue request. The ticket is checked against the
 * captured identity and signed with the captured key, and its proof id and signature go out as
 * headers on the real request. An operation without an action is sent unsigned. Nearly every step
 * calls guard(), which fails with SOURCE_CHANGED once the client is closed or the capture's Guard
 * throws. The volatile call field tracks the request in flight so close() can cancel it. HLS
 * fragments are fetched in parts by per-part worker clients sharing the capture, with one
 * whole-fragment request as the fallback.
 */
package com.drabedex.viewer.data;

import android.util.Log;

import com.google.gson.JsonObject;
import com.drabedex.viewer.BuildConfig;
import com.drabedex.viewer.network.ViewerHttp;
import com.drabedex.viewer.security.GuestIdentityKeyStore;
import com.drabedex.viewer.security.ViewerApiAddress;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.LongSupplier;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class GuestIdentityClient implements AutoCloseable {
    /**
     * Callback that throws when the captured identity is no longer current; guard() turns any
     * exception from it into a SOURCE_CHANGED failure.
     */
    public interface Guard { void current() throws Exception; }
    public enum Kind { REJECTED, UNKNOWN, SOURCE_CHANGED, INVALID_RESPONSE, CONFIGURATION }
    /**
     * code carries the server envelope code only for 4xx failures read by PendingResponse.read();
     * every other failure uses 0. The message holds just the kind, so no server text or credential
     * reaches it.
     */
    public static final class Failure extends Exception {
        public final Kind kind; public final int code;
        public Failure(Kind kind,int code){super("Guest operation: "+kind);this.kind=kind;this.code=code;}
    }
    /**
     * Immutable snapshot of identifiers, credentials, signing key and guard. Fields other than
     * guard may be null, and each operation checks the ones it needs; for example, a null key
     * makes any action fail with SOURCE_CHANGED.
     */
    public static final class Capture {
        public final String guest; public final String registration; public final String session;
        public final String sessionRevision; public final String credentialRevision; public final String capability;
        public final String playbackAccess; public final GuestIdentityKeyStore key; public final String nativeAccess;
        public final String nativeUser; public final String nativeSession; public final Guard guard;
        public Capture(String guest,String registration,String session,String revision,String credential,String cap,
                       String playback,GuestIdentityKeyStore key,String nativeAccess,String nativeUser,
                       String nativeSession,Guard guard){this.guest=guest;this.registration=registration;
            this.session=session;sessionRevision=revision;credentialRevision=credential;capability=cap;
            playbackAccess=playback;this.key=key;this.nativeAccess=nativeAccess;
            this.nativeUser=nativeUser;this.nativeSession=nativeSession;this.guard=guard;}
        /**
         * A fixed string, so printing a capture never exposes its tokens.
         */
        @Override
        public String toString(){return "GuestIdentityCapture[redacted]";}
    }

    /**
     * Shared client with no cookies, no auth challenges, no redirect following, no silent retries
     * and no cache, so a 3xx response reaches read() and fails its header checks. Timeouts are 6s
     * connect, 12s read, 10s write and 20s for the whole call.
     */
    private static final OkHttpClient HTTP = ViewerHttp.clientBuilder()
            .cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE)
            .followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).cache(null)
            .connectTimeout(6, TimeUnit.SECONDS).readTimeout(12, TimeUnit.SECONDS).writeTimeout(10, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS).build();
    /**
     * Built from HTTP, so every other setting is kept; only the license endpoint gets 20s to read
     * and 25s per call.
     */
    private static final OkHttpClient LICENSE_HTTP = HTTP.newBuilder()
            .readTimeout(20, TimeUnit.SECONDS).callTimeout(25, TimeUnit.SECONDS).build();
    /**
     * Used only for media-fragment requests, keeping HTTP's read timeout but allowing 45s for the
     * whole call.
     */
    private static final OkHttpClient HLS_FRAGMENT_HTTP = HTTP.newBuilder()
            .callTimeout(45, TimeUnit.SECONDS).build();
    /**
     * Validated origin with trailing slashes removed; each operation path is appended to it as is.
     */
    private final String base;
    private final Capture original;
    /**
     * Set by close(); guard() checks it both before and after running the capture guard.
     */
    private volatile boolean closed;
    /**
     * The most recent call started by send(). It is cleared only while it still refers to the same
     * call, so a newer call is never dropped.
     */
    private volatile Call call;

    /**
     * Rejects a missing capture or guard up front, because guard() calls capture.guard on every
     * step.
     */
    public GuestIdentityClient(String base,Capture capture){this.base=base(base);if(capture==null||capture.guard==null)throw new IllegalArgumentException("Guest capture");original=capture;}
    /**
     * The closed check is repeated after the guard runs, so a close() that lands during a slow
     * guard still stops the operation. In debug builds only the exception class and the first app
     * stack frame are logged, never the message.
     */
    private void guard()throws Failure{if(closed){if(BuildConfig.DEBUG)Log.w("ViewerGuestGuard","client closed before guard");throw new Failure(Kind.SOURCE_CHANGED,0);}try{original.guard.current();}catch(Exception e){
        if(BuildConfig.DEBUG){
            StackTraceElement source=null;
            for(StackTraceElement s:e.getStackTrace()){if(s.getClassName().startsWith("com.drabedex.viewer.")){source=s;break;}}
            Log.w("ViewerGuestGuard","guard failed: "+e.getClass().getSimpleName()+(source==null?"":
                    " at "+source.getClassName()+"."+source.getMethodName()+":"+source.getLineNumber()));
        }
        throw new Failure(Kind.SOURCE_CHANGED,0);
    }if(closed){if(BuildConfig.DEBUG)Log.w("ViewerGuestGuard","client closed after guard");throw new Failure(Kind.SOURCE_CHANGED,0);}}
    public JsonObject execute(String path,JsonObject p)throws Exception{return execute(GuestIdentityProtocol.path(path),p,null);}
    public JsonObject executeAction(String action,JsonObject p)throws Exception{return execute(GuestIdentityProtocol.action(action),p,null);}
    /**
     * The supplied ticket skips the issue step, and its context request_id becomes the
     * X-Request-ID of the call.
     */
    public JsonObject executeWithTicket(String action,JsonObject p,JsonObject t)throws Exception{return execute(GuestIdentityProtocol.action(action),p,t);}
    /**
     * Only the three playback renewal actions are accepted; any other action fails with
     * CONFIGURATION before any network work.
     */
    public JsonObject executePlaybackRenewal(String action,JsonObject payload,LongSupplier remaining)throws Exception{
        if(!"PLAYBACK_START".equals(action)&&!"PLAYBACK_HEARTBEAT".equals(action)&&
                !"PLAYBACK_REFRESH".equals(action))throw new Failure(Kind.CONFIGURATION,0);
        return retryPlaybackRenewal(()->executeAction(action,payload),remaining,()->{
            if(BuildConfig.DEBUG)Log.i("GuestPlaybackQoE","event=renewal_transport_retry action="+action);
        });
    }
    interface RenewalRequest{JsonObject execute()throws Exception;}
    /**
     * Repeats the request at most once, and only for an UNKNOWN failure with code 0 whose cause is
     * an IOException. These come from send() or from an interrupted body read. Header, parse and
     * envelope errors carry no cause and are not repeated. It also skips the retry when the thread
     * is interrupted or remaining is below 3000; for example, 2999 rethrows at once. A failure of
     * the second attempt propagates unchanged.
     */
    static JsonObject retryPlaybackRenewal(RenewalRequest first,LongSupplier remaining,Runnable retry)
            throws Exception{
        try{return first.execute();}catch(Failure f){
            if(f.kind!=Kind.UNKNOWN||f.code!=0||!(f.getCause() instanceof IOException)||
                    Thread.currentThread().isInterrupted()||remaining.getAsLong()<3_000)throw f;
            retry.run();return first.execute();
        }
    }
    /**
     * Builds headers for a catalog request sent elsewhere. The action maps to an endpoint name, so
     * CATALOG_POSTER posts its proof issue to /v1/viewer/guest/catalog/Poster/proof. The issue
     * post uses its own fresh request id, while the ticket must be bound to the request id
     * returned in X-Request-ID. The map keeps insertion order.
     */
    public Map<String,String> catalogHeaders(String p,JsonObject payload)throws Exception{GuestIdentityProtocol.Operation o=GuestIdentityProtocol.path(p);String endpoint=o.action.equals("CATALOG_QUERY")?"Query":o.action.equals("CATALOG_DETAIL")?"Detail":o.action.equals("CATALOG_EPISODES")?"Episodes":o.action.equals("CATALOG_POSTER")?"Poster":null;if(endpoint==null||original.key==null)throw new Failure(Kind.SOURCE_CHANGED,0);GuestIdentityProtocol.validate(o.request,payload);guard();String request=GuestIdentityProtocol.random("REQ");JsonObject issue=GuestIdentityProtocol.object("guest_id",original.guest,"action",o.action,"request_id",request,"payload",payload);JsonObject ticket=post(GuestIdentityProtocol.path("/v1/viewer/guest/catalog/"+endpoint+"/proof"),issue,GuestIdentityProtocol.random("REQ"),null);checkTicket(o,payload,request,ticket);guard();String proof=original.key.sign(ticket);guard();Map<String,String> h=new LinkedHashMap<>();h.put("Authorization","Bearer "+original.capability);h.put("X-Request-ID",request);h.put("X-Guest-Proof-ID",GuestIdentityProtocol.text(ticket,"proof_id"));h.put("X-Guest-Proof",proof);return h;}
    /**
     * In debug builds, HLS_KEY calls log setup time up to sentAt and read time after it. A failed
     * home-screen read may be reopened once.
     */
    private JsonObject execute(GuestIdentityProtocol.Operation op,JsonObject payload,JsonObject supplied)throws Exception{
        boolean trace=BuildConfig.DEBUG&&"HLS_KEY".equals(op.action);
        long start=trace?System.nanoTime():0;try(PendingResponse response=open(op,payload,supplied,false)){
            JsonObject result=response.read();
            if(trace){long end=System.nanoTime();
                Log.i("GuestPlaybackQoE","event=hls_key_request proof_and_setup_ms="+
                        TimeUnit.NANOSECONDS.toMillis(response.sentAt-start)+
                        " http_and_read_ms="+TimeUnit.NANOSECONDS.toMillis(end-response.sentAt)+
                        " total_ms="+TimeUnit.NANOSECONDS.toMillis(end-start));}
            return result;
        }catch(Failure failure){
            // The retry passes no ticket, so a fresh proof is issued rather than reusing the
            // failed ticket.
            if(canReconnectHomeRead(op,supplied,failure))try(PendingResponse retry=open(op,payload,null,false)){return retry.read();}
            throw failure;
        }
    }
    /**
     * Allows a reconnect only for transport failures with no supplied ticket, and only for the
     * age-policy path, SESSION_CURRENT or RECOMMENDATIONS_QUERY. For example, a REJECTED
     * SESSION_CURRENT is never reopened.
     */
    static boolean canReconnectHomeRead(GuestIdentityProtocol.Operation operation,JsonObject suppliedTicket,
                                        Failure failure){
        return suppliedTicket==null&&failure.kind==Kind.UNKNOWN&&failure.getCause() instanceof IOException&&
                ("/v1/viewer/guest/age/policy".equals(operation.path)||
                        "SESSION_CURRENT".equals(operation.action)||
                        "RECOMMENDATIONS_QUERY".equals(operation.action));
    }
    /**
     * Rejects names not ending in .ts with CONFIGURATION before any request. Part -1 sends no part
     * header and asks for the whole fragment.
     */
    private PendingResponse openHlsFragment(JsonObject p,int part)throws Exception{
        String name=GuestIdentityProtocol.text(p,"name");
        if(!name.endsWith(".ts"))throw new Failure(Kind.CONFIGURATION,0);
        PendingResponse response=open(GuestIdentityProtocol.action("HLS_MEDIA"),p,null,true,part);
        if(BuildConfig.DEBUG)response.segmentName=name;
        return response;
    }
    /**
     * First tries a parted download, then falls back to one whole-fragment request.
     * firstPartOpened runs when the fifth part response opens, and nearingCompletion runs when the
     * completion count reaches 4.
     */
    public byte[] downloadHlsFragment(JsonObject payload,int maximumBytes,Runnable firstPartOpened,
                                      Runnable nearingCompletion)throws Exception{
        // The closed flag is passed as the cancellation check. Each part gets its own worker
        // client sharing the capture, and the worker's close() is registered so cancelling one
        // part cancels only that worker's call.
        try{AtomicInteger opened=new AtomicInteger();byte[] result=HlsFragmentParts.download(()->closed,
                (part,registerCancellation)->{try(GuestIdentityClient worker=
                        new GuestIdentityClient(base,original)){
                    registerCancellation.accept(worker::close);try(PendingResponse response=
                            worker.openHlsFragment(payload,part)){
                        if(opened.incrementAndGet()==5&&firstPartOpened!=null)
                            firstPartOpened.run();
                        return response.readHlsPart(part,maximumBytes);
                    }
                }},completed->{if(completed==4&&nearingCompletion!=null)
                    nearingCompletion.run();});try{guard();
            if(BuildConfig.DEBUG)Log.i("GuestHlsDownload",
                    "fragment_parts=5 name="+
                            GuestIdentityProtocol.text(payload,"name")+" bytes="+result.length);return result;
        }catch(Exception failure){Arrays.fill(result,(byte)0);throw failure;}
        }catch(InterruptedException e){Thread.currentThread().interrupt();throw e;}
        catch(Exception primary){
            // Server-coded or non-UNKNOWN failures are final and skip the fallback; only UNKNOWN
            // with code 0, or a non-Failure exception, goes on to it.
            if(primary instanceof Failure&&(((Failure)primary).kind!=Kind.UNKNOWN||((Failure)primary).code!=0))throw(Failure)primary;
            // A fresh guard runs before the fallback so a changed identity is not fetched again.
            if(Thread.currentThread().isInterrupted())throw primary;guard();
            try(PendingResponse fallback=openHlsFragment(payload,-1)){
                if(firstPartOpened!=null)firstPartOpened.run();
                return fallback.readHlsFragment(maximumBytes,nearingCompletion);
            }
        }
    }
    /**
     * The caller owns the returned response and must close it; until then it stays the call that
     * close() would cancel.
     */
    public PendingResponse openNextHls(JsonObject p)throws Exception{return open(GuestIdentityProtocol.action("HLS_NEXT"),p,null,false);}
    private PendingResponse open(GuestIdentityProtocol.Operation op,JsonObject payload,JsonObject supplied,boolean media)throws Exception{return open(op,payload,supplied,media,-1);}
    /**
     * Signed operations take their issue endpoint, id field and request id from the action and
     * auth. A supplied ticket instead supplies the request id from its context. The ticket is then
     * checked and signed, and a guard runs after each of those steps before sending.
     */
    private PendingResponse open(GuestIdentityProtocol.Operation op,JsonObject payload,JsonObject supplied,
                                 boolean mediaFragment,int mediaPart)throws Exception{
        // The payload is validated before any network work, so a schema error never issues a
        // proof.
        GuestIdentityProtocol.validate(op.request,payload);guard();String req=GuestIdentityProtocol.random("REQ");JsonObject ticket=supplied;
        // The issue path is chosen from the action; for example, any CONTEXT_ action uses
        // /v1/viewer/guest/context/proofs/issue. BOOTSTRAP_KEY operations identify by
        // registration_id, and all others by guest_id. RETIRED_KEY replaces both the path and body
        // with the recovery issue form, carrying handoff_id and the payload's original. The issue
        // post gets its own request id, distinct from req.
        if(op.action!=null&&!op.action.isEmpty()){if(original.key==null)throw new Failure(Kind.SOURCE_CHANGED,0);if(ticket==null){String p=op.action.equals("RECOMMENDATIONS_QUERY")?"/v1/viewer/guest/recommendations/proofs/issue":op.action.equals("CONTENT_SHARE_QUERY")?"/v1/viewer/guest/content-share/proofs/issue":op.action.startsWith("CONTEXT_")?"/v1/viewer/guest/context/proofs/issue":"/v1/viewer/guest/proofs/issue";String idName=op.auth.equals("BOOTSTRAP_KEY")?"registration_id":"guest_id";String idValue=op.auth.equals("BOOTSTRAP_KEY")?original.registration:original.guest;JsonObject issue=GuestIdentityProtocol.object(idName,idValue,"action",op.action,"request_id",req,"payload",payload);if(op.auth.equals("RETIRED_KEY")){p="/v1/viewer/guest/recovery/proof/issue";issue=GuestIdentityProtocol.object("guest_id",original.guest,"handoff_id",GuestIdentityProtocol.text(payload,"handoff_id"),"request_id",req,"original",payload.get("original"));}ticket=post(GuestIdentityProtocol.path(p),issue,GuestIdentityProtocol.random("REQ"),null);}else req=GuestIdentityProtocol.text(ticket.getAsJsonObject("context"),"request_id");checkTicket(op,payload,req,ticket);guard();String signature=original.key.sign(ticket);guard();return send(op,payload,req,new String[]{GuestIdentityProtocol.text(ticket,"proof_id"),signature},mediaFragment,mediaPart);}
        return send(op,payload,req,null,mediaFragment,mediaPart);
    }
    /**
     * Rejects with SOURCE_CHANGED unless the ticket context matches the action, the path, POST,
     * the request id, the body hash, the key digest and the production environment, plus the
     * identity bound for the auth kind. The expected command_key is the idempotency_key by
     * default. CONTEXT_ actions read it from handoff, merge or the payload. LICENSE actions use
     * request_id. PLAYBACK_START and PLAYBACK_HEARTBEAT use GPULSE:<session>:<sequence or 0>; for
     * session P without sequence_no that is GPULSE:P:0. Failing all those, handoff_id is used. A
     * null expectation skips the check.
     */
    private void checkTicket(GuestIdentityProtocol.Operation op,JsonObject raw,String req,JsonObject t)throws Exception{JsonObject payload=raw;GuestIdentityProtocol.validate(GuestIdentityProtocol.proofTicketSchema(op.action),t);JsonObject c=t.getAsJsonObject("context");if(!op.action.equals(GuestIdentityProtocol.text(c,"action"))||!op.path.equals(GuestIdentityProtocol.text(c,"path"))||!"POST".equals(GuestIdentityProtocol.text(c,"method"))||!req.equals(GuestIdentityProtocol.text(c,"request_id"))||!GuestIdentityProtocol.hash(raw).equals(GuestIdentityProtocol.text(c,"body_sha256"))||!original.key.digest().equals(GuestIdentityProtocol.text(c,"key_sha256"))||"production".isEmpty()||!"production".equals(GuestIdentityProtocol.text(c,"environment")))throw new Failure(Kind.SOURCE_CHANGED,0);if(op.auth.equals("BOOTSTRAP_KEY")){if(!Objects.equals(original.registration,GuestIdentityProtocol.nullable(c,"registration_id"))||GuestIdentityProtocol.nullable(c,"guest_id")!=null)throw new Failure(Kind.SOURCE_CHANGED,0);}else{if(!Objects.equals(original.guest,GuestIdentityProtocol.nullable(c,"guest_id")))throw new Failure(Kind.SOURCE_CHANGED,0);if(original.credentialRevision!=null&&!original.credentialRevision.equals(GuestIdentityProtocol.nullable(c,"credential_revision")))throw new Failure(Kind.SOURCE_CHANGED,0);}if((op.auth.equals("ACTIVE")||op.auth.equals("PRINCIPAL")||op.auth.equals("RENEW_LOCATOR"))&&(!Objects.equals(original.session,GuestIdentityProtocol.nullable(c,"session_id"))||!Objects.equals(original.sessionRevision,GuestIdentityProtocol.nullable(c,"session_revision"))||original.capability==null||!GuestIdentityProtocol.hash(original.capability.getBytes(StandardCharsets.US_ASCII)).equals(GuestIdentityProtocol.nullable(c,"capability_sha256"))))throw new Failure(Kind.SOURCE_CHANGED,0);if(op.auth.equals("USER_AND_KEY")&&(original.nativeAccess==null||!Objects.equals(original.nativeUser,GuestIdentityProtocol.nullable(c,"user_id"))||!Objects.equals(original.nativeSession,GuestIdentityProtocol.nullable(c,"user_session_id"))||!GuestIdentityProtocol.hash(original.nativeAccess.getBytes(StandardCharsets.US_ASCII)).equals(GuestIdentityProtocol.nullable(c,"user_access_sha256"))))throw new Failure(Kind.SOURCE_CHANGED,0);if(payload.has("playback_session_id")&&!Objects.equals(GuestIdentityProtocol.text(payload,"playback_session_id"),GuestIdentityProtocol.nullable(c,"playback_session_id")))throw new Failure(Kind.SOURCE_CHANGED,0);if("PLAYBACK_PULSE_RESULT".equals(op.action)){String expected="GPULSE:"+GuestIdentityProtocol.text(payload,"playback_session_id")+":"+GuestIdentityProtocol.uint(payload,"sequence_no");if(!expected.equals(GuestIdentityProtocol.nullable(c,"command_key")))throw new Failure(Kind.SOURCE_CHANGED,0);}if(!op.playback.equals("NONE")&&(original.playbackAccess==null||!GuestIdentityProtocol.hash(original.playbackAccess.getBytes(StandardCharsets.US_ASCII)).equals(GuestIdentityProtocol.nullable(c,"playback_access_sha256"))))throw new Failure(Kind.SOURCE_CHANGED,0);String expected=GuestIdentityProtocol.nullable(payload,"idempotency_key");if(op.action.startsWith("CONTEXT_")){JsonObject handoff=payload.has("handoff")?payload.getAsJsonObject("handoff"):payload.has("merge")?payload.getAsJsonObject("merge"):payload;expected=GuestIdentityProtocol.nullable(handoff,"idempotency_key");}if(op.action.equals("LICENSE")||op.action.equals("LICENSE_RECEIPT"))expected=GuestIdentityProtocol.text(payload,"request_id");if(op.action.equals("PLAYBACK_START")||op.action.equals("PLAYBACK_HEARTBEAT"))expected="GPULSE:"+GuestIdentityProtocol.text(payload,"playback_session_id")+":"+(payload.has("sequence_no")?GuestIdentityProtocol.uint(payload,"sequence_no"):0);if(expected==null&&payload.has("handoff_id"))expected=GuestIdentityProtocol.text(payload,"handoff_id");if(expected!=null&&!expected.equals(GuestIdentityProtocol.nullable(c,"command_key")))throw new Failure(Kind.SOURCE_CHANGED,0);}
    /**
     * Sends an unsigned or proof-carrying request and returns its validated data; the response is
     * always closed.
     */
    private JsonObject post(GuestIdentityProtocol.Operation op,JsonObject p,String req,String[] proof)throws Exception{try(PendingResponse r=send(op,p,req,proof,false,-1)){return r.read();}}
    /**
     * Media fragments ask for octet-stream with identity encoding so the declared length equals
     * the bytes read. USER auth, or a proof issue for a USER_AND_KEY action, needs the native
     * token. Session-type auth adds the capability only when one is captured. Playback operations,
     * and proof issues for them, need playbackAccess, or the call fails with SOURCE_CHANGED.
     */
    private PendingResponse send(GuestIdentityProtocol.Operation op,JsonObject payload,String req,String[] proof,
                                 boolean mediaFragment,int mediaPart)throws Exception{guard();byte[] wire=GuestIdentityProtocol.canonical(payload);Request.Builder b=new Request.Builder().url(base+op.path).header("Content-Type","application/json").header("X-Request-ID",req).post(RequestBody.create(wire,MediaType.parse("application/json")));if(mediaFragment)b.header("Accept","application/octet-stream").header("Accept-Encoding","identity");if(mediaPart>=0)b.header("X-HLS-Fragment-Part",Integer.toString(mediaPart));boolean nativeAuth=op.auth.equals("USER")||op.auth.equals("USER_AND_KEY")||(op.auth.equals("PROOF_ISSUER")&&nativeProof(payload));if(nativeAuth){if(original.nativeAccess==null)throw new Failure(Kind.SOURCE_CHANGED,0);b.header("Authorization","Bearer "+original.nativeAccess);}else if((op.auth.equals("ACTIVE")||op.auth.equals("PRINCIPAL")||op.auth.equals("RENEW_LOCATOR")||(op.auth.equals("PROOF_ISSUER")&&activeProof(payload)))&&original.capability!=null)b.header("Authorization","Bearer "+original.capability);if(!op.playback.equals("NONE")||(op.auth.equals("PROOF_ISSUER")&&playbackProof(payload))){if(original.playbackAccess==null)throw new Failure(Kind.SOURCE_CHANGED,0);b.header("X-Guest-Playback-Access",original.playbackAccess);}if(proof!=null){b.header("X-Guest-Proof-ID",proof[0]);b.header("X-Guest-Proof",proof[1]);}
        // Media fragments use the 45s client; only LICENSE on the playback license path uses the
        // license client; everything else uses HTTP.
        OkHttpClient client=mediaFragment?HLS_FRAGMENT_HTTP:"LICENSE".equals(op.action)&&"/v1/viewer/guest/playback/license".equals(op.path)?
                LICENSE_HTTP:HTTP;
        // The call is recorded before the last guard and execute so close() can cancel it
        // mid-flight. On failure the field is cleared only if it is unchanged. An IOException
        // becomes an UNKNOWN failure keeping its cause, which makes it retryable; other exceptions
        // lose their cause.
        Call c=client.newCall(b.build());call=c;try{guard();long sentAt=BuildConfig.DEBUG&&(mediaFragment||"HLS_KEY".equals(op.action))?
                System.nanoTime():0L;return new PendingResponse(c,c.execute(),op,req,sentAt);}
        catch(Failure f){if(call==c)call=null;throw f;}
        catch(IOException e){if(call==c)call=null;throw transportFailure(e);}
        catch(Exception e){if(call==c)call=null;throw new Failure(Kind.UNKNOWN,0);} }
    /**
     * Keeps the IOException as the cause, which the retry and reconnect checks test for.
     */
    private static Failure transportFailure(IOException cause){Failure f=new Failure(Kind.UNKNOWN,0);f.initCause(cause);return f;}
    /**
     * Reads a whole 200 binary body against the fixed cap, with no progress callback.
     */
    static byte[] readBinaryMedia(Response response,String expectedRequestId,Guard guard)throws Exception{
        return readBinaryMedia(response,guard,binaryMediaLength(response,expectedRequestId,
                67108880),null);
    }
    /**
     * Needs a declared positive Content-Length within both limits, so a chunked body reporting -1
     * is rejected. For example, maximumBytes 1000 and length 1200 throws.
     */
    private static int binaryMediaLength(Response response,String expectedRequestId,int maximumBytes)
            throws IOException{
        checkBinaryMediaHeaders(response,expectedRequestId,200);
        long length=response.body()==null?-1:response.body().contentLength();
        if(length<=0||length>Math.min(maximumBytes,67108880))throw new IOException("Guest media bound");
        return(int)length;
    }
    /**
     * The status and the echoed X-Request-ID must match. Caching must be disabled, the type must
     * be octet-stream, and any Content-Encoding must be identity.
     */
    private static void checkBinaryMediaHeaders(Response response,String expectedRequestId,int expectedStatus)
            throws IOException{
        if(response.code()!=expectedStatus||!expectedRequestId.equals(response.header("X-Request-ID"))||
                !"no-store".equalsIgnoreCase(response.header("Cache-Control"))||
                !"no-cache".equalsIgnoreCase(response.header("Pragma"))||
                !"nosniff".equalsIgnoreCase(response.header("X-Content-Type-Options"))||
                !"application/octet-stream".equalsIgnoreCase(response.header("Content-Type"))||
                (response.header("Content-Encoding")!=null&&!"identity".equalsIgnoreCase(
                        response.header("Content-Encoding"))))throw new IOException("Guest private media headers");
    }
    // Reads exactly length bytes; the buffer is wiped if anything fails.
    private static byte[] readBinaryMedia(Response response,Guard guard,int length,
                                          Runnable nearingCompletion)throws Exception{
        // The body is non-null here because binaryMediaLength already read its length.
        // nearingCompletion fires once at three quarters; for length 1000 that is after 750 bytes.
        ResponseBody body=response.body();byte[] value=new byte[length];
        try(InputStream input=body.byteStream()){
            // A zero or negative read before the buffer is full means the body was shorter than
            // declared.
            int at=0;while(at<value.length){int read=input.read(value,at,value.length-at);if(read<=0)throw new IOException("Guest media length");at+=read;
                // One extra byte means the body was longer than declared, which is also rejected.
                if(nearingCompletion!=null&&at>=length-length/4){nearingCompletion.run();nearingCompletion=null;}}if(input.read()!=-1)throw new IOException("Guest media length");
            guard.current();return value;
        }catch(Exception failure){Arrays.fill(value,(byte)0);throw failure;}
    }
    /**
     * These three helpers read the action named inside a proof-issue payload; a missing or unknown
     * action is treated as false.
     */
    private static boolean nativeProof(JsonObject p){try{return GuestIdentityProtocol.action(GuestIdentityProtocol.text(p,"action")).auth.equals("USER_AND_KEY");}catch(RuntimeException e){return false;}}
    private static boolean activeProof(JsonObject p){try{String auth=GuestIdentityProtocol.action(GuestIdentityProtocol.text(p,"action")).auth;return auth.equals("ACTIVE")||auth.equals("PRINCIPAL")||auth.equals("RENEW_LOCATOR");}catch(RuntimeException e){return false;}}
    private static boolean playbackProof(JsonObject p){try{return!GuestIdentityProtocol.action(GuestIdentityProtocol.text(p,"action")).playback.equals("NONE");}catch(RuntimeException e){return false;}}
    private static String base(String raw){try{URI u=new URI(raw);boolean emulator=BuildConfig.DEBUG&&"dev".equals(BuildConfig.FLAVOR)&&"http".equals(u.getScheme())&&("127.0.0.1".equals(u.getHost())||"10.0.2.2".equals(u.getHost()));if(u.getHost()==null||u.getUserInfo()!=null||u.getRawQuery()!=null||u.getRawFragment()!=null||!ViewerApiAddress.validBasePath(u)||!(u.getScheme().equals("https")||emulator))throw new IllegalArgumentException();return raw.replaceAll("/+$","");}catch(Exception e){throw new IllegalArgumentException("Guest API origin unavailable");}}
    /**
     * closed is set before cancelling so any guard that runs afterwards fails even if no call is
     * in flight.
     */
    @Override public void close(){closed=true;Call c=call;if(c!=null)c.cancel();}
    /**
     * Owns one Response and the Call that produced it; closing it releases the body and clears the
     * client's call only if that is still this call.
     */
    public final class PendingResponse implements AutoCloseable{private final Call active;private final Response response;private final GuestIdentityProtocol.Operation op;private final String request;private final long sentAt;private String segmentName;
        private PendingResponse(Call active,Response response,GuestIdentityProtocol.Operation op,String request,long sentAt){this.sentAt=sentAt;this.active=active;this.response=response;this.op=op;this.request=request;}
        /**
         * The response must echo the request id and disable caching. The body is capped by its
         * declared length and again while streaming; HLS_MEDIA has a larger cap. After a guard,
         * the envelope must have exactly the listed keys, a matching request_id and a parseable
         * timestamp.
         */
        public JsonObject read()throws Failure{try{Response r=response;if(!request.equals(r.header("X-Request-ID"))||!"no-store".equalsIgnoreCase(r.header("Cache-Control"))||!"no-cache".equalsIgnoreCase(r.header("Pragma"))||!"nosniff".equalsIgnoreCase(r.header("X-Content-Type-Options")))throw new IOException("Guest private envelope headers");int max="HLS_MEDIA".equals(op.action)?89494892:3145728;ResponseBody body=r.body();if(body==null||body.contentLength()>max)throw new IOException("Guest wire bound");ByteArrayOutputStream out=new ByteArrayOutputStream();try(InputStream in=body.byteStream()){byte[] b=new byte[4096];int n;while((n=in.read(b))!=-1){if(out.size()+n>max)throw new Failure(Kind.UNKNOWN,0);out.write(b,0,n);}}catch(IOException e){throw transportFailure(e);}guard();JsonObject root=GuestIdentityProtocol.parse(out.toByteArray(),max);GuestIdentityProtocol.exact(root,"success","code","message","message_key","data","timestamp","request_id");if(!request.equals(GuestIdentityProtocol.text(root,"request_id")))throw new IOException("Guest request correlation");GuestIdentityProtocol.time(GuestIdentityProtocol.text(root,"timestamp"));int code=(int)GuestIdentityProtocol.uint(root,"code");boolean ok=GuestIdentityProtocol.bool(root,"success");GuestIdentityProtocol.text(root,"message");GuestIdentityProtocol.text(root,"message_key");
                // Success needs HTTP 200, success true and code 10000 together. HLS_KEY and
                // HLS_MEDIA data must be exactly one data_base64 string; other data is checked
                // against the operation's result schema.
                if(r.code()==200&&ok&&code==10000){if(!root.get("data").isJsonObject())throw new IOException();JsonObject data=root.getAsJsonObject("data");if("HLS_KEY".equals(op.action)||"HLS_MEDIA".equals(op.action)){GuestIdentityProtocol.exact(data,"data_base64");GuestIdentityProtocol.text(data,"data_base64");}else GuestIdentityProtocol.validate(op.result,data);return data;}
                // Only a 4xx with success false and null data becomes REJECTED with the server
                // code; code 11306 is reported as UNKNOWN with that code, so it is not retried.
                // Anything else ends as UNKNOWN 0 without a cause.
                if(!ok&&root.get("data").isJsonNull()&&r.code()>=400&&r.code()<500)throw new Failure(code==11306?Kind.UNKNOWN:Kind.REJECTED,code);throw new IOException("Guest unconfirmed response");
            }catch(Failure e){throw e;}catch(Exception e){throw new Failure(Kind.UNKNOWN,0);}
        }
        public byte[] readHlsFragment()throws Failure{return readHlsFragment(67108880);}
        public byte[] readHlsFragment(int maximumBytes)throws Failure{return readHlsFragment(maximumBytes,null);}
        /**
         * A non-200 status goes through read() so a server rejection keeps its kind and code;
         * otherwise it ends as UNKNOWN. Only HLS_MEDIA responses are read as binary.
         */
        public byte[] readHlsFragment(int maximumBytes,Runnable nearingCompletion)throws Failure{try{Response r=response;if(r.code()!=200){read();throw new IOException("Unexpected media response");}if(!"HLS_MEDIA".equals(op.action))throw new IOException("Guest media action");int length=GuestIdentityClient.binaryMediaLength(r,request,maximumBytes);long firstRead=firstByteAt();byte[] value=GuestIdentityClient.readBinaryMedia(r,()->guard(),length,nearingCompletion);logFragment(firstRead,value.length,-1);return value;}catch(Failure failure){throw failure;}catch(Exception failure){throw new Failure(Kind.UNKNOWN,0);}}
        /**
         * A 4xx or 5xx other than 416 goes through read() to surface the server failure. Every
         * other status must then pass the 206 media header checks, so a 200 or 416 fails. Part
         * bytes are zeroed if the final guard fails.
         */
        private HlsFragmentParts.Part readHlsPart(int part,int maximumBytes)throws Exception{Response r=response;if(r.code()>=400&&r.code()!=416){read();throw new IOException("Unexpected guest HLS response");}checkBinaryMediaHeaders(r,request,206);long firstRead=firstByteAt();HlsFragmentParts.Part result=HlsFragmentParts.readResponse(r,part,maximumBytes);try{guard();logFragment(firstRead,result.bytes.length,part);return result;}catch(Exception failure){Arrays.fill(result.bytes,(byte)0);throw failure;}}
        /**
         * Timing runs only when segmentName is set, which happens in debug builds; it waits for
         * the first byte and fails on an empty body.
         */
        private long firstByteAt()throws IOException{if(segmentName==null)return 0;if(!response.body().source().request(1))throw new IOException("Empty segment");return System.nanoTime();}
        /**
         * Durations are measured from sentAt in milliseconds; part -1 marks a whole-fragment read.
         */
        private void logFragment(long firstRead,int bytes,int part){if(firstRead==0)return;Log.i("GuestPlaybackQoE","event=segment_read name="+segmentName+" part="+part+" first_byte_ms="+
                (firstRead-sentAt)/1_000_000+" complete_ms="+(System.nanoTime()-sentAt)/1_000_000+" bytes="+bytes);}
        @Override public void close(){try{response.close();}finally{if(call==active)call=null;}}
    }
}
