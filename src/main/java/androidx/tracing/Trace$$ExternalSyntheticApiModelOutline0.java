/*
 * Static helpers that build java.nio.file exceptions from path strings and pass gesture-exclusion
 * rectangles to a DefaultTimeBar. Three no-argument methods have empty bodies.
 */
package androidx.tracing;

import androidx.media3.ui.DefaultTimeBar;

import java.nio.file.FileSystemException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.NoSuchFileException;
import java.util.List;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * With only a file path, the exception's other path and reason stay null.
     */
    public static /* synthetic */ FileSystemException m(String file) {
        return new FileSystemException(file);
    }

    /**
     * other names a second path involved in the failure, and reason adds detail to the exception
     * message.
     */
    public static /* synthetic */ FileSystemException m(String file, String other, String reason) {
        return new FileSystemException(file, other, reason);
    }

    public static /* synthetic */ FileSystemLoopException m_2(String file) {
        return new FileSystemLoopException(file);
    }

    /**
     * Takes the same three parts as the three-argument FileSystemException helper but yields the
     * more specific missing-file type.
     */
    public static /* synthetic */ NoSuchFileException m_3(String file, String other, String reason) {
        return new NoSuchFileException(file, other, reason);
    }

    public static /* synthetic */ void m() {
    }

    /**
     * Hands the rect list to the View call that keeps system gestures from being taken in those
     * areas of the bar.
     */
    public static /* synthetic */ void m(DefaultTimeBar defaultTimeBar, List rects) {
        defaultTimeBar.setSystemGestureExclusionRects(rects);
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }
}
