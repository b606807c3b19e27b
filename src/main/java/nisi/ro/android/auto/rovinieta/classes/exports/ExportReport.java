/*
 * Type without methods that Export.get returns; ExpensesPdf implements it.
 */
package nisi.ro.android.auto.rovinieta.classes.exports;

public interface ExportReport {
}
