/*
 * Drives ExpensesActivity for one car to check that its category chips and search box filter the
 * expense list together, and that the export writes a multi-page PDF report after the storage
 * permission is granted. open starts the activity with the car id and plate extras and lets it
 * settle, and shown reads the row count from the list's adapter, which every filter assertion
 * relies on. ShadowPdfDocument exposes the drawn pages as bitmaps so hasInk can inspect them.
 */
package nisi.ro.android.auto.rovinieta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.ChipGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nisi.ro.android.auto.rovinieta.classes.helpers.ExpenseHelper;
import nisi.ro.android.auto.rovinieta.ui.ExpensesActivity;

/** The expenses of a car: chips, search, empty view and the PDF export. */
@Config(shadows = ShadowPdfDocument.class)
public class ExpensesTest extends AppTestCase {

    private ExpensesActivity open(long carId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpensesActivity.class)
                .putExtra(ExpensesActivity.EXTRA_CAR_ID, carId)
                .putExtra(ExpensesActivity.EXTRA_CAR_PLATE, "B123ABC");
        // setup() runs the activity through creation to resume; idle() then lets queued work run
        // so the list is filled before any count is read.
        ExpensesActivity activity = Robolectric.buildActivity(ExpensesActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static int shown(ExpensesActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.expenses_list)).getAdapter().getItemCount();
    }

    @Test
    public void chipsAndSearchFilterTheList() {
        long id = addCar("Dacia", "Logan", "B123ABC", "UU1234567", "A123456");
        long other = addCar("Ford", "Focus", "CJ01XYZ", "WF0987654", "B654321");
        addExpense(id, ExpenseHelper.EXPENSE_FUEL_DIESEL, 40, 6.5f, dayAtNoon(-1), 120500);
        addExpense(id, ExpenseHelper.EXPENSE_CAR_WASH, 1, 25, dayAtNoon(-2), 0);
        addExpense(id, ExpenseHelper.EXPENSE_RCA, 1, 900, dayAtNoon(-3), 0);
        addExpense(id, ExpenseHelper.EXPENSE_PART_BULBS, 2, 15, dayAtNoon(-4), 0);
        addExpense(id, ExpenseHelper.EXPENSE_PARKING, 3, 5, dayAtNoon(-5), 0);
        // This parking expense belongs to the other car and must not appear, which is why the
        // first count is 5 and not 6.
        addExpense(other, ExpenseHelper.EXPENSE_PARKING, 1, 5, dayAtNoon(-1), 0);

        ExpensesActivity activity = open(id);
        assertEquals(5, shown(activity));
        ChipGroup chips = activity.findViewById(R.id.filters);
        int[] chipIds = {R.id.chip_fuel, R.id.chip_taxes, R.id.chip_components, R.id.chip_services, R.id.chip_all};
        // The counts 1, 2, 1 and 1 for the four categories add up to the 5 shown under the all
        // chip.
        int[] counts = {1, 2, 1, 1, 5};
        for (int i = 0; i < chipIds.length; i++) {
            chips.check(chipIds[i]);
            assertEquals(counts[i], shown(activity));
        }

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // The query narrows the all list to one row; checking the fuel chip afterwards leaves
        // none, so chip and search apply together and the empty view replaces the list.
        search.setQuery("parc", false);
        assertEquals(1, shown(activity));
        chips.check(R.id.chip_fuel);
        assertEquals(0, shown(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_items_layout).getVisibility());
    }

    /** Whether any pixel between the two heights of the page is drawn on. */
    private static boolean hasInk(android.graphics.Bitmap page, int fromY, int toY) {
        // Scans the first 480 columns of each row from fromY up to but not including toY, so the
        // page must be at least 480 pixels wide.
        for (int y = fromY; y < toY; y++) {
            for (int x = 0; x < 480; x++) {
                if (page.getPixel(x, y) != android.graphics.Color.WHITE) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void exportWritesThePdfAfterThePermissionAndOpensIt() throws Exception {
        long id = addCar("Dacia", "Logan", "B123ABC", "UU1234567", "A123456");
        // Sixteen expenses of 1 to 16 units, one day apart, are more rows than one page holds.
        for (int day = 1; day <= 16; day++) {
            addExpense(id, ExpenseHelper.EXPENSE_PARKING, 1, day, dayAtNoon(-day), 0);
        }
        ExpensesActivity activity = open(id);
        // The export first asks for the storage permission, which is read back from the shadow
        // before anything is granted.
        shadowOf(activity).clickMenuItem(R.id.export);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The grant is recorded on the shadow and the result is then delivered straight to the
        // activity with request code 12.
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(12, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        File[] files = new File(Environment.getExternalStorageDirectory(), "AutoRovinieta").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("report_B123ABC_"));
        String pdf = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.ISO_8859_1);
        // Counts page objects; [^s] skips the /Pages tree node, whose type name starts the same
        // way.
        Matcher pages = Pattern.compile("/Type\\s*/Page[^s]").matcher(pdf);
        int count = 0;
        while (pages.find()) {
            count++;
        }
        // 16 rows of 45 px do not fit above the footer of one A4 page.
        assertEquals(2, count);
        assertEquals(2, ShadowPdfDocument.pages.size());
        // The second page has drawing just below its top and none between heights 150 and 700, so
        // the carried-over rows sit at its top.
        assertTrue(hasInk(ShadowPdfDocument.pages.get(1), 40, 50));
        assertTrue(!hasInk(ShadowPdfDocument.pages.get(1), 150, 700));

        // After writing, the activity opens the file through a view intent whose content URI uses
        // the app's provider authority.
        Intent view = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("nisi.ro.android.auto.rovinieta.provider", view.getData().getAuthority());
    }
}
