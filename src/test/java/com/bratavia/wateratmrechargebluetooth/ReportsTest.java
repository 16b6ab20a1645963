/*
 * Covers the main screen's balance label and the Reports screen. Reports shows EmbarkData rows
 * with holder names from CardMap, filters them by the dates picked in two DatePickerDialogs, and
 * exports the rows shown to a CSV and an XLS under EMBARKWATERATM. The helpers build records dated
 * whole days back at noon, map card C1 to a name, read a table cell and pick a date. The last test
 * covers a final permission denial and an export that fails because a plain file stands where the
 * export folder should be.
 */
package com.bratavia.wateratmrechargebluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bratavia.wateratmrechargebluetooth.db.CardMap;
import com.bratavia.wateratmrechargebluetooth.db.EmbarkData;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ReportsTest extends AppTestCase {

    @Test
    public void mainScreenShowsRoundedBalanceAndOpensReports() throws Exception {
        loggedIn(12.345);
        RechargeBlueActivity activity = Robolectric.setupActivity(RechargeBlueActivity.class);
        // A stored 12.345 shows as 12.35, rounded to two decimals.
        assertEquals("Balance: 12.35", ((TextView) activity.findViewById(R.id.balance)).getText().toString());
        activity.findViewById(R.id.btnReports).performClick();
        assertEquals(Reports.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    private static Calendar daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        // Noon keeps each record well inside its day whatever time the test runs, so a day-based
        // filter never cuts it off at an edge.
        day.set(Calendar.HOUR_OF_DAY, 12);
        return day;
    }

    private static void record(String uid, int daysAgo) {
        EmbarkData record = new EmbarkData();
        record.uid = uid;
        // Every record has the same recharge value; only uid and date differ.
        record.rechargeval = 10;
        record.datetime = daysAgo(daysAgo).getTime();
        record.save();
    }

    private static void mapCard(String name) {
        CardMap card = new CardMap();
        // Every mapping goes to C1, so mapping it twice checks that the later name is the one
        // shown.
        card.cardid = "C1";
        card.name = name;
        card.save();
    }

    private static String cell(TableLayout table, int row, int column) {
        // Row 0 is the header, and data rows start at 1.
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString();
    }

    private static void pickDate(Reports activity, int field, int daysAgo) {
        activity.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = daysAgo(daysAgo);
        // updateDate followed by the positive button acts like a user choosing the day; idling
        // then runs the listener, which refilters the table.
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void reportListsFiltersAndExportsTheRowsShown() throws Exception {
        // The records are 10, 0 and 3 days old, and only C1 gets a name mapping.
        record("C1", 10);
        record("C2", 0);
        record("C1", 3);
        mapCard("Old name");
        mapCard("Asha");
        // Granting first means setup makes no permission request that could get in the way.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Reports activity = Robolectric.buildActivity(Reports.class, new Intent(app, Reports.class)).setup().get();
        TableLayout table = activity.findViewById(R.id.tableLayout1);

        // With no filter, the header and all three records show.
        assertEquals(4, table.getChildCount());
        assertEquals("UID", cell(table, 0, 0));
        assertEquals("C1", cell(table, 1, 0));
        // C1 shows "Asha", the later of its two mappings.
        assertEquals("Asha", cell(table, 1, 2));
        assertEquals("C2", cell(table, 2, 0));
        // C2 has no mapping, so its name cell is empty.
        assertEquals("", cell(table, 2, 2));
        assertEquals("C1", cell(table, 3, 0));

        pickDate(activity, R.id.etxt_fromdate, 5);
        pickDate(activity, R.id.etxt_todate, 0);
        // From 5 days ago to today drops only the 10-day-old record, leaving the header and two
        // rows.
        assertEquals(3, table.getChildCount());
        assertEquals("C1", cell(table, 1, 0));
        assertEquals("C2", cell(table, 2, 0));

        activity.findViewById(R.id.btnexport).performClick();
        File exportDir = new File(Environment.getExternalStorageDirectory(), "EMBARKWATERATM");
        // The export is polled until the folder holds two files, the CSV and the XLS.
        waitFor(() -> exportDir.list() != null && exportDir.list().length == 2);
        File csv = FileUtils.listFiles(exportDir, new String[]{"csv"}, false).iterator().next();
        assertTrue(csv.getName().startsWith("Export_"));
        // The XLS has the CSV's name with only the extension changed.
        File xls = new File(csv.getPath().replaceFirst("csv$", "xls"));
        StringBuilder shown = new StringBuilder();
        try (HSSFWorkbook workbook = new HSSFWorkbook(new FileInputStream(xls))) {
            HSSFSheet sheet = workbook.getSheet("WATERATM");
            // getLastRowNum is zero-based, so 2 means three rows: the header and the two filtered
            // rows, not every record.
            assertEquals(2, sheet.getLastRowNum());
            for (int row = 0; row < table.getChildCount(); row++) {
                // Twelve columns per row are compared against the table.
                for (int column = 0; column < 12; column++) {
                    assertEquals(cell(table, row, column), sheet.getRow(row).getCell(column).getStringCellValue());
                    // The CSV should hold each cell followed by " ," and end each row, header
                    // included, with a newline.
                    shown.append(cell(table, row, column)).append(" ,");
                }
                shown.append("\n");
            }
        }
        assertEquals(shown.toString(), FileUtils.readFileToString(csv, StandardCharsets.UTF_8));
    }

    @Test
    public void deniedPermissionIsNotAskedAgainAndAFailedExportSaysOnlySo() throws Exception {
        record("C1", 0);
        Reports activity = Robolectric.setupActivity(Reports.class);
        // The permission request from setup appears as a started activity, so it is taken off
        // first.
        shadowOf(activity).getNextStartedActivity(); // the permission request
        // With no rationale set, this denial is final.
        answerPermission(activity, 100, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        assertNull("a final denial was asked again", shadowOf(activity).getNextStartedActivity());

        // A file where the export folder should be makes the export fail.
        FileUtils.touch(new File(Environment.getExternalStorageDirectory(), "EMBARKWATERATM"));
        activity.findViewById(R.id.btnexport).performClick();
        // The export is polled until its toast appears.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        // Exactly one toast shows, so the failure produces only its error message and no success
        // message as well.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Error exporting data to csv", ShadowToast.getTextOfLatestToast());
    }
}
