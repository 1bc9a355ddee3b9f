/*
 * Stand-in for AndroidX media3's androidx.media3.datasource.BaseDataSource: the base of the app's
 * data sources. Media3 reports each transfer to its bandwidth meter; the stand-in measures
 * nothing, so the transfer calls do nothing.
 */
package androidx.media3.datasource;

public abstract class BaseDataSource implements DataSource {
    protected BaseDataSource(boolean isNetwork) {
    }

    protected final void transferInitializing(DataSpec dataSpec) {
    }

    protected final void transferStarted(DataSpec dataSpec) {
    }

    protected final void bytesTransferred(int bytesTransferred) {
    }

    protected final void transferEnded() {
    }
}
