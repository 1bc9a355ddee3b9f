/*
 * Persists one shared report capability key and one pending report record per owner scope, all
 * through a Records backend. Each public operation runs under one static lock and first calls
 * clean, which refuses to proceed while .new or .bak leftovers exist. Writes go through commit,
 * which writes, syncs the directory and then reads the bytes back to confirm them. Pending records
 * are Gson JSON stored under a SHA-256-derived name and checked against their scope and case ID on
 * both load and save. AndroidRecords is the file-based backend used by the File constructor.
 */
package com.drabedex.viewer.data;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.AtomicFile;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

/** Android package-owned storage for the local capability and its unique case binding. */
public final class ContentReportLocalStore implements OwnerContentReportClient.LocalStore {
  /**
   * Storage primitives keyed by bare record names; the public constructor accepts any
   * implementation.
   */
  public interface Records {
    boolean exists(String name) throws Exception;
    boolean regular(String name) throws Exception;
    byte[] read(String name) throws Exception;
    void write(String name,byte[] value) throws Exception;
    void delete(String name) throws Exception;
    void syncDirectory() throws Exception;
  }

  private static final String CAP="content_report_cap_v1";
  /**
   * Static, so every instance in the process serializes on one lock, even instances that use
   * different backends or directories.
   */
  private static final Object LOCK=new Object();

  private final Records records;
  private final Gson gson=new Gson();

  public ContentReportLocalStore(Records records){
    if(records==null) throw new IllegalArgumentException();
    this.records=records;
  }

  public ContentReportLocalStore(File directory){
    this(new AndroidRecords(directory));
  }

  /**
   * Leftover .new or .bak siblings from an interrupted write are treated as an error. Returns
   * whether the record exists, and a record that exists must pass the backend's regular check.
   */
  private boolean clean(String name) throws Exception{
    if(records.exists(name+".new")||records.exists(name+".bak")) throw new IOException("unresolved report persistence");
    boolean present=records.exists(name);
    if(present&&!records.regular(name)) throw new IOException("invalid report record");
    return present;
  }

  private void commit(String name,byte[] expected) throws Exception{
    clean(name);
    records.write(name,expected);
    records.syncDirectory();
    // The read-back after the directory sync confirms that the record exists, that no leftovers
    // remain and that its bytes match exactly. Any mismatch throws, so a write that can't be
    // confirmed is never reported as done.
    if(!clean(name)||!Arrays.equals(expected,records.read(name))) throw new IOException("unconfirmed report persistence");
  }

  @Override public String reportCapability() throws Exception{
    synchronized(LOCK){
      // Returns the stored key once validKey accepts it. If no key exists, a fresh one is
      // committed, so repeated calls return the same key after the first commit succeeds.
      if(clean(CAP)){
        String value=new String(records.read(CAP),StandardCharsets.US_ASCII);
        if(!OwnerContentReportClient.validKey(value)) throw new IOException();
        return value;
      }
      String value=OwnerContentReportClient.newKey();
      commit(CAP,value.getBytes(StandardCharsets.US_ASCII));
      return value;
    }
  }

  @Override public OwnerContentReportClient.Pending pending(String ownerScope) throws Exception{
    synchronized(LOCK){
      String name=name(ownerScope);
      if(!clean(name)) return null;
      OwnerContentReportClient.Pending value=gson.fromJson(
          new String(records.read(name),StandardCharsets.UTF_8),OwnerContentReportClient.Pending.class);
      // Rejects a record with a different owner scope, a missing or invalid input, or a caseID
      // other than the one derived from the scope and request key. Bad stored data throws instead
      // of returning null.
      if(value==null||!ownerScope.equals(value.ownerScope)||value.input==null||!value.input.valid()||
         !OwnerContentReportClient.caseID(ownerScope,value.input.requestKey).equals(value.caseID)) {
        throw new IOException("invalid report pending");
      }
      return value;
    }
  }

  @Override public void save(String ownerScope,OwnerContentReportClient.Pending value) throws Exception{
    synchronized(LOCK){
      String name=name(ownerScope);
      boolean present=clean(name);
      // A null value means removal: the record is deleted if present and the directory is synced.
      if(value==null){
        if(present) {
          records.delete(name);
          records.syncDirectory();
        }
        // This check also runs when nothing was present, so a leftover file or surviving record
        // still raises an error.
        if(clean(name)) throw new IOException("unconfirmed report removal");
        return;
      }
      // Applies the same consistency rules as pending, so a record that would later fail to load
      // is never written.
      if(!ownerScope.equals(value.ownerScope)||value.input==null||!value.input.valid()||
         !OwnerContentReportClient.caseID(ownerScope,value.input.requestKey).equals(value.caseID)) {
        throw new IOException();
      }
      commit(name,gson.toJson(value).getBytes(StandardCharsets.UTF_8));
    }
  }

  /**
   * Hashing keeps arbitrary scope strings out of file names. The result is a 26-character prefix
   * plus 64 lowercase hex digits, 90 characters in all, within the 128-character limit in file.
   */
  private static String name(String ownerScope) throws Exception{
    if(ownerScope==null||ownerScope.isEmpty()) throw new IOException();
    byte[] digest=MessageDigest.getInstance("SHA-256").digest(ownerScope.getBytes(StandardCharsets.UTF_8));
    StringBuilder out=new StringBuilder("content_report_pending_v1_");
    for(byte b:digest) out.append(String.format(Locale.ROOT,"%02x",b&0xff));
    return out.toString();
  }

  /** Fixed file names, regular-file checks and parent directory sync. */
  public static class AndroidRecords implements Records {
    protected final File directory;
    public AndroidRecords(File directory){
      if(directory==null) throw new IllegalArgumentException();
      this.directory=directory;
    }
    protected File file(String name) throws Exception{
      // The name pattern contains no path separator, so every record stays directly in the
      // directory. The lstat check requires the directory path itself to be a directory, not a
      // symlink.
      if(!name.matches("[A-Za-z0-9_.-]{1,128}")) throw new IOException();
      if(!OsConstants.S_ISDIR(Os.lstat(directory.getAbsolutePath()).st_mode)) {
        throw new IOException();
      }
      return new File(directory,name);
    }
    @Override public boolean exists(String name) throws Exception{
      File value=file(name);
      try {
        Os.lstat(value.getAbsolutePath());
        return true;
      } catch(ErrnoException e) {
        if(e.errno==OsConstants.ENOENT) return false;
        throw e;
      }
    }
    @Override public boolean regular(String name) throws Exception{
      StructStat stat=Os.lstat(file(name).getAbsolutePath());
      // A symlink, a non-file, or a file with more than one hard link counts as not regular.
      return OsConstants.S_ISREG(stat.st_mode)&&stat.st_nlink==1L;
    }
    @Override public byte[] read(String name) throws Exception{
      File value=file(name);
      StructStat before=Os.lstat(value.getAbsolutePath());
      if(!OsConstants.S_ISREG(before.st_mode)||before.st_nlink!=1L) throw new IOException();
      try(FileInputStream input=new FileInputStream(value)){
        StructStat opened=Os.fstat(input.getFD());
        // Matching device and inode before and after opening rejects a file replaced between the
        // lstat and the open.
        if(opened.st_dev!=before.st_dev||opened.st_ino!=before.st_ino) throw new IOException();
        ByteArrayOutputStream out=new ByteArrayOutputStream();
        byte[] buffer=new byte[1024];
        int n;
        while((n=input.read(buffer))!=-1){
          // Input above 16,384 bytes throws instead of being truncated.
          if(out.size()+n>16_384) throw new IOException();
          out.write(buffer,0,n);
        }
        return out.toByteArray();
      }
    }
    @Override public void write(String name,byte[] value) throws Exception{
      AtomicFile record=new AtomicFile(file(name));
      FileOutputStream out=null;
      try {
        out=record.startWrite();
        out.write(value);
        // Syncs the written bytes to disk before finishWrite completes the atomic write.
        out.getFD().sync();
        record.finishWrite(out);
      } catch(Throwable e) {
        // failWrite only runs once startWrite has returned a stream, and the original error is
        // rethrown in either case.
        if(out!=null) record.failWrite(out);
        throw e;
      }
    }
    @Override public void delete(String name) throws Exception{
      if(!file(name).delete()) throw new IOException();
    }
    @Override public void syncDirectory() throws Exception{
      // O_NOFOLLOW makes the open fail on a symlinked directory path, and the finally block closes
      // the descriptor even when fsync throws.
      FileDescriptor descriptor=Os.open(directory.getAbsolutePath(),
          OsConstants.O_RDONLY|OsConstants.O_NOFOLLOW,0);
      try {
        if(!OsConstants.S_ISDIR(Os.fstat(descriptor).st_mode)) throw new IOException();
        Os.fsync(descriptor);
      } finally {
        Os.close(descriptor);
      }
    }
  }
}
