/*
 * Factory mapping an export Type to its ExportReport; EXPENSES_PDF yields an ExpensesPdf bound to
 * the given context and lifecycle.
 */
package nisi.ro.android.auto.rovinieta.classes.exports;

import android.content.Context;

public class Export {
    public static final ExportReport get(Type type, Context context, ExportLifecycle lifecycle) {
        switch (type) {
            case EXPENSES_PDF:
                return new ExpensesPdf(context, lifecycle);
            default:
                return null;
        }
    }

    public enum Type {
        EXPENSES_PDF
    }
}
