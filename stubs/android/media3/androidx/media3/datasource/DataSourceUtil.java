/*
 * Stand-in for AndroidX media3's androidx.media3.datasource.DataSourceUtil: reading an opened data
 * source to its end, and closing one quietly.
 */
package androidx.media3.datasource;

import androidx.media3.common.C;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class DataSourceUtil {
    private DataSourceUtil() {
    }

    public static byte[] readToEnd(DataSource dataSource) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public static void closeQuietly(DataSource dataSource) {
        try {
            if (dataSource != null) dataSource.close();
        } catch (IOException ignored) {
            // Closing is best effort.
        }
    }
}
