/*
 * Stores viewer playback settings: track choices go in a small versioned binary file under the
 * no-backup directory, and speed, auto-next and quality go in one private SharedPreferences file.
 * Track reads and writes share one process-wide lock, and each write is read back to report
 * whether the stored record matches. Speed, auto-next and quality each follow a reserve-then-save
 * pattern. A caller first takes a request number, and a save only commits while that number is
 * still the latest one reserved for that setting, so an older pending save cannot overwrite a
 * newer choice.
 */
package com.drabedex.viewer.playbackworkspace;

import android.content.Context;
import android.system.Os;
import android.system.OsConstants;
import android.util.AtomicFile;

import com.drabedex.viewer.playback.ViewerTrackPreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public final class PlaybackWorkspacePreferences {
    private static final Object LOCK=new Object();
    private static final Object SPEED_LOCK=new Object();
    private static final Object AUTO_LOCK=new Object();
    private static final Object QUALITY_LOCK=new Object();
    private static final AtomicLong SPEED_REQUEST=new AtomicLong();
    private static final AtomicLong AUTO_REQUEST=new AtomicLong();
    private static final AtomicLong QUALITY_REQUEST=new AtomicLong();
    private PlaybackWorkspacePreferences(){}
    public static ViewerTrackPreferences.Store tracks(Context context){
        // Uses the given context when there is no application context, so the store always has a
        // context to resolve its directory from.
        Context appContext=context.getApplicationContext()==null?context:context.getApplicationContext();
        return new ViewerTrackPreferences.Store(){
            private AtomicFile file() throws IOException{
                File directory=appContext.getNoBackupFilesDir();
                // Raises an I/O error instead of returning an empty snapshot, so callers can tell
                // unavailable storage apart from no saved choice.
                if(directory==null||!directory.isDirectory())throw new IOException("Track storage unavailable");
                return new AtomicFile(new File(directory,"viewer-native-tracks-v1"));
            }
            private ViewerTrackPreferences.Snapshot readLocked() throws Exception{
                AtomicFile atomic=file();
                try(FileInputStream input=atomic.openRead();ByteArrayOutputStream output=new ByteArrayOutputStream()){
                    int value;
                    while((value=input.read())!=-1){
                        // The whole record is capped at 256 bytes, and reading a 257th byte
                        // rejects the file instead of buffering arbitrary data.
                        if(output.size()>=256)throw new IOException("Invalid track preferences");
                        output.write(value);
                    }
                    DataInputStream data=new DataInputStream(new ByteArrayInputStream(output.toByteArray()));
                    // The layout is an int version, which must be 1, followed by subtitles, drama
                    // and audio as modified-UTF strings, in the same order write uses; an empty
                    // string stands for null.
                    if(data.readInt()!=1)throw new IOException("Invalid track preferences");
                    String subtitles=data.readUTF();
                    String drama=data.readUTF();
                    String audio=data.readUTF();
                    // Any byte after the third string also marks the file invalid.
                    if(data.read()!=-1)throw new IOException("Invalid track preferences");
                    return new ViewerTrackPreferences.Snapshot(subtitles.isEmpty()?null:subtitles,drama.isEmpty()?null:drama,audio.isEmpty()?null:audio);
                }catch(FileNotFoundException exception){
                    // A missing file is only "empty" when no committed, backup or pending copy exists.
                    File base=atomic.getBaseFile();
                    if(base.exists()||new File(base+".bak").exists()||new File(base+".new").exists())throw exception;
                    return ViewerTrackPreferences.Snapshot.empty();
                }
            }
            @Override public ViewerTrackPreferences.Snapshot read() throws Exception{
                synchronized(LOCK){return readLocked();}
            }
            @Override public boolean write(ViewerTrackPreferences.Snapshot value) throws Exception{
                // Serialises into memory first, so the file is only opened once the full record is
                // ready.
                synchronized(LOCK){
                    ByteArrayOutputStream output=new ByteArrayOutputStream();
                    DataOutputStream data=new DataOutputStream(output);
                    data.writeInt(1);
                    data.writeUTF(value.subtitles==null?"":value.subtitles);
                    data.writeUTF(value.audioDrama==null?"":value.audioDrama);
                    data.writeUTF(value.audioLanguage==null?"":value.audioLanguage);
                    data.flush();
                    AtomicFile atomic=file();
                    FileOutputStream stream=null;
                    boolean successful=false;
                    try{
                        stream=atomic.startWrite();
                        // Restricts the new file to owner read and write before any bytes are
                        // written to it.
                        Os.fchmod(stream.getFD(),OsConstants.S_IRUSR|OsConstants.S_IWUSR);
                        stream.write(output.toByteArray());
                        stream.flush();
                        // Forces the bytes to storage before finishWrite swaps the new file in.
                        stream.getFD().sync();
                        atomic.finishWrite(stream);
                        successful=true;
                        // Cleared once finishWrite has taken the stream, so the finally block does
                        // not call failWrite on it.
                        stream=null;
                        // Read back to confirm the stored record matches what was written.
                        ViewerTrackPreferences.Snapshot actual=readLocked();
                        // Empty strings read back as null, so a field written as "" compares
                        // unequal here and write returns false.
                        return Objects.equals(value.subtitles,actual.subtitles)
                            &&Objects.equals(value.audioDrama,actual.audioDrama)
                            &&Objects.equals(value.audioLanguage,actual.audioLanguage);
                    }finally{
                        // Only an unfinished write is abandoned; an exception from readLocked
                        // after the commit leaves the committed file in place.
                        if(!successful&&stream!=null)atomic.failWrite(stream);
                    }
                }
            }
        };
    }
    public static float speed(Context context){
        try{
            float value=context.getSharedPreferences("viewer.native.playback.preferences.v1",Context.MODE_PRIVATE).getFloat("speed",1f);
            // Any stored value outside the four supported speeds falls back to 1, and the catch
            // also returns 1 when the key holds a non-float.
            return supportedSpeed(value)?value:1f;
        }catch(ClassCastException exception){return 1f;}
    }
    /**
     * Example: two taps reserve 4 and then 5; saveSpeed with 4 returns false, and only the save
     * carrying 5 may commit.
     */
    public static long reserveSpeedUpdate(){return SPEED_REQUEST.incrementAndGet();}
    public static boolean saveSpeed(Context context,float value,long request){
        if(!supportedSpeed(value))return false;
        synchronized(SPEED_LOCK){
            // Stale requests are refused before writing, and commit runs synchronously and returns
            // whether the value was persisted.
            if(SPEED_REQUEST.get()!=request)return false;
            return context.getSharedPreferences("viewer.native.playback.preferences.v1",Context.MODE_PRIVATE).edit().putFloat("speed",value).commit();
        }
    }
    /**
     * Exact float comparison works here because all four values are exactly representable in
     * binary.
     */
    private static boolean supportedSpeed(float value){return value==1f||value==1.25f||value==1.5f||value==2f;}
    /**
     * Defaults to true, and unlike speed and quality it is returned without validation or a
     * type-mismatch fallback.
     */
    public static boolean autoNext(Context context){
        return context.getSharedPreferences("viewer.native.playback.preferences.v1",Context.MODE_PRIVATE).getBoolean("auto_next",true);
    }
    public static long reserveAutoNextUpdate(){return AUTO_REQUEST.incrementAndGet();}
    public static boolean saveAutoNext(Context context,boolean value,long request){
        synchronized(AUTO_LOCK){
            if(AUTO_REQUEST.get()!=request)return false;
            return context.getSharedPreferences("viewer.native.playback.preferences.v1",Context.MODE_PRIVATE).edit().putBoolean("auto_next",value).commit();
        }
    }
    public static String quality(Context context){
        try{
            String value=context.getSharedPreferences("viewer.native.playback.preferences.v1",Context.MODE_PRIVATE).getString("quality","auto");
            // Unknown strings yield "auto", and through the catch so does a non-string stored
            // value.
            return supportedQuality(value)?value:"auto";
        }catch(ClassCastException exception){return "auto";}
    }
    public static boolean supportedQuality(String value){
        return "auto".equals(value)||"high".equals(value)||"medium".equals(value)||"data_saver".equals(value);
    }
    public static long reserveQualityUpdate(){return QUALITY_REQUEST.incrementAndGet();}
    /**
     * Rejects unsupported values before taking the lock or checking the request number.
     */
    public static boolean saveQuality(Context context,String value,long request){
        if(!supportedQuality(value))return false;
        synchronized(QUALITY_LOCK){
            if(QUALITY_REQUEST.get()!=request)return false;
            return context.getSharedPreferences("viewer.native.playback.preferences.v1",Context.MODE_PRIVATE).edit().putString("quality",value).commit();
        }
    }
}
