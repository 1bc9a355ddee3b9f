package com.drabedex.viewer;

import android.os.Process;
import android.system.ErrnoException;
import android.system.OsConstants;
import android.system.StructStat;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * The host's file status, as a device gives it: Robolectric's own stat and lstat report no link
 * count, follow links and never fail with ENOENT, so the app's checks of its private files (a
 * regular file with one link, or absent) could never pass; and the app opens its private
 * directories read-only to fstat and fsync them, which Robolectric's open refuses. The files of the
 * host user that runs the JVM are the app's own: they report the app's uid and the permissions an
 * app's umask (077) leaves. Everything else stays Robolectric's.
 */
@Implements(className = "libcore.io.Linux", minSdk = 26, isInAndroidSdk = false)
public class ViewerHostFiles extends ShadowLinux {
    @Override
    @Implementation
    public StructStat stat(String path) throws ErrnoException {
        return status(path, true);
    }

    @Override
    @Implementation
    protected StructStat lstat(String path) throws ErrnoException {
        return status(path, false);
    }

    /** Directories the app opened (for fstat and fsync, as a device allows): descriptor -> path. */
    private static final Map<FileDescriptor, String> openedDirectories =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** A directory opens read-only, as on a device (the host's RandomAccessFile can't open one). */
    @Override
    @Implementation
    protected FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
        if (path != null && (flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY
                && Files.isDirectory(Paths.get(path), LinkOption.NOFOLLOW_LINKS)) {
            FileDescriptor descriptor = new FileDescriptor();
            openedDirectories.put(descriptor, path);
            return descriptor;
        }
        return super.open(path, flags, mode);
    }

    /**
     * The status of what a descriptor has open: a directory opened above, else the host's
     * /proc/self/fd entry (java.io does not open FileDescriptor.fd to reflection, hence Unsafe).
     */
    @Override
    @Implementation
    protected StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
        String directory = openedDirectories.get(descriptor);
        if (directory != null) return status(directory, false);
        try {
            Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) field.get(null);
            int fd = unsafe.getInt(descriptor,
                    unsafe.objectFieldOffset(FileDescriptor.class.getDeclaredField("fd")));
            if (fd >= 0) return status("/proc/self/fd/" + fd, true);
        } catch (ReflectiveOperationException | RuntimeException unreadable) {
            // falls through to EBADF
        }
        throw new ErrnoException("fstat", OsConstants.EBADF);
    }

    private static StructStat status(String path, boolean follow) throws ErrnoException {
        Map<String, Object> unix;
        try {
            unix = follow ? Files.readAttributes(Paths.get(path), "unix:*")
                    : Files.readAttributes(Paths.get(path), "unix:*", LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException missing) {
            throw new ErrnoException(follow ? "stat" : "lstat", OsConstants.ENOENT);
        } catch (IOException | RuntimeException unreadable) {
            throw new ErrnoException(follow ? "stat" : "lstat", OsConstants.EIO);
        }
        boolean own = (int) number(unix, "uid") == hostUser;
        return new StructStat(number(unix, "dev"), number(unix, "ino"),
                (int) number(unix, "mode") & (own ? ~077 : ~0),
                number(unix, "nlink"), own ? Process.myUid() : (int) number(unix, "uid"),
                (int) number(unix, "gid"),
                number(unix, "rdev"), number(unix, "size"), seconds(unix, "lastAccessTime"),
                seconds(unix, "lastModifiedTime"), seconds(unix, "ctime"), 4096L,
                (number(unix, "size") + 511L) / 512L);
    }

    /** The host user that runs this JVM: its files are the app's own. */
    private static final int hostUser = hostUser();

    private static int hostUser() {
        try {
            return ((Number) Files.getAttribute(Paths.get(System.getProperty("java.io.tmpdir")),
                    "unix:uid")).intValue();
        } catch (IOException | RuntimeException unreadable) {
            return -1;
        }
    }

    private static long number(Map<String, Object> unix, String name) {
        return ((Number) unix.get(name)).longValue();
    }

    private static long seconds(Map<String, Object> unix, String name) {
        return ((FileTime) unix.get(name)).toMillis() / 1000L;
    }
}
