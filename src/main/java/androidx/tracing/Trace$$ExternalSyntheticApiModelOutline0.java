package androidx.tracing;

import androidx.media3.ui.DefaultTimeBar;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.NoSuchFileException;
import java.util.List;

/**
 * The helpers here use java.nio.file exception types, which exist on Android only from API 26, so
 * callers must check the SDK level before calling them.
 */
public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    public static /* synthetic */ FileSystemException m(String str, String str2, String str3) {
        return new FileSystemException(str, str2, str3);
    }

    public static /* synthetic */ FileSystemLoopException m_2(String str) {
        return new FileSystemLoopException(str);
    }

    public static /* synthetic */ NoSuchFileException m_3(String str, String str2, String str3) {
        return new NoSuchFileException(str, str2, str3);
    }

    public static /* synthetic */ void m() {
    }

    /**
     * setSystemGestureExclusionRects exists only from API 29, so call this only on devices at that
     * level or newer.
     */
    public static /* synthetic */ void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }
}
