/*
 * Callbacks an export uses to report its start, the finished file, or an error.
 */
package nisi.ro.android.auto.rovinieta.classes.exports;

import java.io.File;

public interface ExportLifecycle {
    void onDone(File file);

    void onError(String error);

    void onStarted();
}
