/*
 * Renders a list of expenses into a multi-page A4 PDF, writes it to an AutoRovinieta folder on
 * external storage, and reports progress through an optional ExportLifecycle. exportAs drives the
 * work. It calls writeFooter on every page to learn where usable space ends, and calls writeHeader
 * once, on the first page, to learn where rows begin. It then stacks two-line rows 45 units apart
 * and starts a new page when the next row would reach the footer. Both helpers load their images
 * through getBitmapFromAsset, which also sends asset read failures to the lifecycle as errors.
 */
package nisi.ro.android.auto.rovinieta.classes.exports;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import nisi.ro.android.auto.rovinieta.R;
import nisi.ro.android.auto.rovinieta.classes.Expense;
import nisi.ro.android.auto.rovinieta.classes.helpers.DataHelper;

public class ExpensesPdf implements ExportReport {

    // A4 page size 210 x 297 mm -(4)595 x 842 px
    // default margins -(4) 30 px

    private final int documentMarginTop = 40;
    /**
     * Side and bottom margin. It is also the x where row text starts, and right-aligned amounts
     * end 30 units in from the right edge (595 - 30 = 565).
     */
    private final int documentMargin = 30;
    /**
     * Page size is in PDF points (1/72 inch), so 595 x 842 is an A4 sheet; every drawing
     * coordinate below uses this unit.
     */
    private final int pageWidth = 595;
    private final int pageHeight = 842;
    private Context context;
    /**
     * Optional receiver of start, done and error callbacks; exportAs checks it for null before
     * each of its own calls.
     */
    private ExportLifecycle lifecycle;


    public ExpensesPdf(Context context, ExportLifecycle lifecycle) {
        this.context = context;
        this.lifecycle = lifecycle;
    }

    /**
     * Calls onStarted, then either onDone with the written file or onError with the exception
     * text. With an empty list the PDF still gets one page holding only the header and footer. The
     * document is closed after either outcome.
     */
    public void exportAs(String fileName, String title, List<Expense> expenses, long startDate, long endDate) {

        if (lifecycle != null) {
            lifecycle.onStarted();
        }

        // create a new document
        PdfDocument document = new PdfDocument();

        // create a page description
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();

        // start a page
        PdfDocument.Page page = document.startPage(pageInfo);

        // draw something on the page
        Canvas canvas = page.getCanvas();

        // The footer is drawn first so that its top edge (842 - 30 - 50 = 762) is known as the
        // lower limit for rows.
        float footerTopMargin = writeFooter(canvas);
        Log.d("nF-fuel-Debug", "Footer Y: " + footerTopMargin);

        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));

        Paint linePaint = new Paint();
        linePaint.setColor(Color.parseColor("#000000"));


        float offsetY = 0;
        float offsetX = 0;

        // Rows on the first page start below the header: the 90-unit logo plus twice the 40-unit
        // top margin gives y = 170.
        offsetY = writeHeader(canvas, title, startDate, endDate);
        offsetX = documentMargin;

        int pageNumber = 1;
        int expenseIndex = 0;

        for (int i = 0; i < expenses.size(); i++) {

            Expense expense = expenses.get(i);
            // Baseline of this row's first text line; rows are 45 units apart and the index
            // restarts on each page.
            float newItemY = offsetY + (expenseIndex * 45);
            Log.d("nF-fuel-Debug", "Testing next ROW: " + newItemY + 50);
            // A row needs 50 units below its baseline, so once that would pass the footer top the
            // page is closed and a new one opened. Page one fits 13 rows (y = 170 to 710, since
            // 755 + 50 > 762); later pages fit 15 (y = 40 to 670).
            if (newItemY + 50 > footerTopMargin) {
                Log.d("nF-fuel-Debug", "New page created");
                document.finishPage(page);
                // PageInfo page numbers are 1-based and rise per page. Later pages get the footer
                // but no header, so their rows start at the 40-unit top margin.
                pageNumber++;
                expenseIndex = 0;
                offsetY = 0;
                pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, pageNumber).create();
                page = document.startPage(pageInfo);
                canvas = page.getCanvas();

                // The new canvas gets its own footer, and the row limit is read again from it.
                footerTopMargin = writeFooter(canvas);
                Log.d("nF-fuel-Debug", "Footer Y: " + footerTopMargin);
                offsetY += documentMarginTop;
                offsetX = documentMargin;
                newItemY = offsetY + (expenseIndex * 45);
            }

            // First line: expense type name left-aligned at the margin and total cost
            // right-aligned at x = 565, in size 4 scaled by the device font density.
            textPaint.setTextSize(getFontSize(4));
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(expense.getExpenseType().getName(context), offsetX, newItemY, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.valueOf(expense.getTotalExpenseCost()), pageWidth - documentMargin, newItemY, textPaint);

            // Second line, 15 units lower and smaller: the date on the left, units times unit cost
            // on the right.
            textPaint.setTextSize(getFontSize(3));
            String dateStr = DataHelper.dateToStr(expense.getExpenseDate(), "dd MMM yyyy");
            textPaint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(dateStr, offsetX, newItemY + 15, textPaint);
            textPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(expense.getExpenseUnitsNr() + " x " + expense.getExpenseUnitCost(), pageWidth - documentMargin, newItemY + 15, textPaint);

            // The separator 25 units under the baseline is drawn only when another row will follow
            // on this same page. No line therefore appears after the last expense or just above a
            // page break. On page one, the row at 665 gets a line (665 + 95 = 760 < 762) while the
            // row at 710 does not.
            if (newItemY + 50 + 45 < footerTopMargin && (i + 1 != expenses.size())) {
                canvas.drawLine(offsetX - 5, newItemY + 25, pageWidth - documentMargin, newItemY + 25, linePaint);
                Log.d("nF-fuel-Debug", "Line from: " + newItemY + 25);
            }

            expenseIndex++;

        }

        // The last page is still open after the loop and must be finished before writeTo.
        document.finishPage(page);

        // save document

        String path = Environment.getExternalStorageDirectory().getPath() + "/AutoRovinieta/";

        // Creates the folder and any missing parents; FileOutputStream then overwrites an existing
        // file of the same name.
        File newDir = new File(path);
        if (!newDir.exists()) {
            newDir.mkdirs();
        }
        String filePath = path + fileName;
        File file = new File(filePath);
        try {

            // try-with-resources closes the stream before onDone runs, so the file is complete
            // when the listener receives it.
            try (FileOutputStream out = new FileOutputStream(file)) {
                document.writeTo(out);
            }
            if (lifecycle != null) {
                lifecycle.onDone(file);
            }

        } catch (IOException e) {
            Log.e("nF-fuel-Debug", "error " + e.toString());
            if (lifecycle != null) {
                lifecycle.onError(e.toString());
            }
        }

        // close the document
        document.close();
    }

    /**
     * Converts a small size value to pixels using the device's scaledDensity, so PDF text grows
     * with the user's font-size setting; for example, 4 with scaledDensity 2.75 gives 11.
     */
    private float getFontSize(int textSize) {
        return textSize * context.getResources().getDisplayMetrics().scaledDensity;
    }

    /**
     * Draws the tinted logo at the top-left margin and three centred text lines beside it, and
     * returns the y where rows begin.
     */
    private float writeHeader(Canvas canvas, String title, long startDate, long endDate) {

        Paint paint = new Paint();
        // SRC_IN keeps the logo's alpha shape but paints it in solid grey.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.parseColor("#999999"), PorterDuff.Mode.SRC_IN);
        paint.setColorFilter(colorFilter);

        Bitmap appLogo = getBitmapFromAsset(context, "app_icon.png");
        // Scaled to a fixed 90 x 90 so that the returned offset does not depend on the asset's own
        // size.
        appLogo = Bitmap.createScaledBitmap(appLogo, 90, 90, false);

        Log.i("nF-fuel-Debug", "pdf canvas density = " + canvas.getDensity());
        Log.i("nF-fuel-Debug", "pdf logo density = " + appLogo.getDensity());

        canvas.drawBitmap(appLogo, documentMargin, documentMargin, paint);

        Paint textPaint = new Paint();
        textPaint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);

        textPaint.setTextSize(getFontSize(6));

        // Centre of the space right of the logo: (595 - 60 - 90) / 2 + 90 + 30 = 222 + 120 = 342
        // with integer division. The centre-aligned title lines are drawn around this x.
        int mainTitleMargin = (pageWidth - 2 * documentMargin - appLogo.getWidth()) / 2 + appLogo.getWidth() + documentMargin;
        canvas.drawText(context.getString(R.string.export_title), mainTitleMargin, documentMargin + 25, textPaint);
        textPaint.setTextSize(getFontSize(8));

        canvas.drawText(title, mainTitleMargin, documentMargin + 60, textPaint);
        String dateTitle = DataHelper.dateToStr(startDate, "dd MMM yyyy") + " - " + DataHelper.dateToStr(endDate, "dd MMM yyyy");
        textPaint.setTextSize(getFontSize(4));

        textPaint.setFakeBoldText(false);
        canvas.drawText(dateTitle, mainTitleMargin, documentMargin + 85, textPaint);

        // 90 + 40 + 40 = 170, which leaves a gap below the date line at y = 115.
        return appLogo.getHeight() + documentMarginTop + documentMarginTop;
    }

    /**
     * Draws the QR image in the bottom-right corner, a rule to its left along its top edge, and an
     * italic note above the bottom margin; returns that top edge.
     */
    private float writeFooter(Canvas canvas) {

        Paint footerPaint = new Paint();
        footerPaint.setTypeface(Typeface.create("Arial", Typeface.ITALIC));
        footerPaint.setTextSize(getFontSize(4));
        footerPaint.setColor(Color.parseColor("#000000"));

        Bitmap qrCode = getBitmapFromAsset(context, "qr-code.png");
        qrCode = Bitmap.createScaledBitmap(qrCode, 50, 50, false);

        Log.i("nF-fuel-Debug", "pdf canvas density = " + canvas.getDensity());
        Log.i("nF-fuel-Debug", "pdf QR code density = " + qrCode.getDensity());

        canvas.drawBitmap(qrCode, pageWidth - documentMargin - qrCode.getWidth(), pageHeight - documentMargin - qrCode.getHeight(), footerPaint);
        // The rule runs from x = 30 to 595 - 60 - 50 = 485, stopping short of the QR image, which
        // starts at x = 515.
        canvas.drawLine(documentMargin, pageHeight - documentMargin - qrCode.getHeight(), pageWidth - 2 * documentMargin - qrCode.getWidth(), pageHeight - documentMargin - qrCode.getHeight(), footerPaint);

        footerPaint.setTextAlign(Paint.Align.LEFT);
        // The note's baseline is at 842 - 30 - 20 = 792, between the rule and the bottom margin.
        canvas.drawText(context.getString(R.string.export_pdf_footer_text), documentMargin + 5, pageHeight - documentMargin - 20, footerPaint);

        return pageHeight - documentMargin - qrCode.getHeight();
    }

    /**
     * Decodes an image from the app's assets. When the asset cannot be opened, it logs, passes the
     * message to the lifecycle's onError, and returns null.
     */
    public Bitmap getBitmapFromAsset(Context context, String filePath) {
        AssetManager assetManager = context.getAssets();

        Bitmap bitmap = null;
        try {
            try (InputStream is = assetManager.open(filePath)) {
                bitmap = BitmapFactory.decodeStream(is);
            }
        } catch (IOException e) {
            Log.e("nF-fuel-Debug", "error " + e.toString());
            lifecycle.onError(e.toString());
        }
        return bitmap;
    }
}
