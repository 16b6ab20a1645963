/*
 * Shows recharge records from the local EMBARK_DATA table as an on-screen grid, lets the user
 * narrow them to a range of days, and exports the grid to CSV and XLS files. onCreate asks for
 * storage permission, loads the newest 500 records and passes them to BuildTable. BuildTable
 * rebuilds the TableLayout and joins each record with its card mapping to fill the name, number
 * and place columns. Picking a to date calls initData, which queries by date range and rebuilds
 * the same table. The export button reads the text back out of the displayed rows, so both files
 * hold exactly what BuildTable last drew, header row included.
 */
package com.bratavia.wateratmrechargebluetooth;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bratavia.wateratmrechargebluetooth.db.CardMap;
import com.bratavia.wateratmrechargebluetooth.db.EmbarkData;
import com.bratavia.wateratmrechargebluetooth.helper.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class Reports extends AppCompatActivity {
    /**
     * Read-only date field holding dd-MM-yyyy text; initData parses this text, so anything written
     * here must keep that pattern or parsing fails.
     */
    private EditText fromDateEtxt;
    private EditText toDateEtxt;
    /**
     * Holds the header row as child 0 and then one TableRow per record; the export walks these
     * children, so this view is the export's only data source.
     */
    private TableLayout table_layout;
    /**
     * Dialog for the export in progress; it is created, shown and dismissed inside the Runnable
     * that runs on the UI thread.
     */
    protected ProgressDialog pd;
    private Button btnexport;

    /**
     * Assigned later in onCreate than the click listeners that show them, which works because the
     * listeners read these fields only when a click happens.
     */
    private DatePickerDialog fromDatePickerDialog;
    private DatePickerDialog toDatePickerDialog;

    /**
     * Shared dd-MM-yyyy formatter that writes the field text; the parse pattern in initData is
     * this pattern plus a time, so the two must change together.
     */
    private SimpleDateFormat dateFormatter;

    /**
     * Request codes that let onRequestPermissionsResult tell the write answer from the read
     * answer; they only need to differ from each other.
     */
    private static final int REQUEST_WRITE = 100;
    private static final int REQUEST_READ = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report);

        // The permission request is asynchronous, so the table below is built whether or not the
        // user has answered yet.
        checkPermission();


        // The first load ignores the date fields: it takes the newest 500 rows by id, even though
        // both fields show today.
        List<EmbarkData> records = EmbarkData.findWithQuery(EmbarkData.class,
                " Select * from EMBARK_DATA order by id DESC limit 500 ", (String[]) null);

        /* Takes the UI resource objects */

        table_layout = findViewById(R.id.tableLayout1);

        fromDateEtxt = findViewById(R.id.etxt_fromdate);
        // TYPE_NULL keeps the soft keyboard from opening, so a date can only be entered through
        // the pickers.
        fromDateEtxt.setInputType(InputType.TYPE_NULL);
        fromDateEtxt.requestFocus();

        toDateEtxt = findViewById(R.id.etxt_todate);
        toDateEtxt.setInputType(InputType.TYPE_NULL);

        // Both fields start at today, the same day the pickers open on.
        Date TodayDate = Calendar.getInstance().getTime();
        dateFormatter = new SimpleDateFormat("dd-MM-yyyy");
        toDateEtxt.setText(dateFormatter.format(TodayDate));
        toDateEtxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Only this picker's callback reloads the table; picking a from date alone leaves
                // the rows as they are.
                toDatePickerDialog.show();
            }
        });
        fromDateEtxt.setText(dateFormatter.format(TodayDate));
        fromDateEtxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                fromDatePickerDialog.show();

            }
        });

        // This one Calendar supplies each picker's starting year, month and day, so both pickers
        // always open on today, not on the date the field currently shows.
        Calendar newCalendar = Calendar.getInstance();
        fromDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            // The picker's monthOfYear is zero-based like Calendar's month field, so it passes
            // straight into set; the hour and minute stay at now, and the formatter drops them.
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                // Only the text changes here; initData runs when a to date is picked and reads
                // whatever this field holds then.
                fromDateEtxt.setText(dateFormatter.format(newDate.getTime()));
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        toDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                toDateEtxt.setText(dateFormatter.format(newDate.getTime()));

                // Rebuilds the table for the range from the current from field text to the date
                // just picked.
                initData();
            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));


        // Draws the unfiltered newest 500 records that were loaded above.
        BuildTable(records);
        btnexport = findViewById(R.id.btnexport);
        btnexport.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Thread t = new Thread(new Runnable() {
                    // These are fields of the anonymous Runnable, not locals, because the inner UI
                    // Runnable assigns them, and a local captured by an inner class must be
                    // effectively final.
                    String exportText = "";
                    FileOutputStream xlsStream = null;
                    OutputStreamWriter csvWriter = null;
                    FileOutputStream csvStream = null;
                    HSSFWorkbook workbook = null;
                    HSSFSheet excelSheet = null;

                    File exportDir = null;

                    File xlsFile = null;
                    File csvFile = null;

                    @Override
                    public void run() {
                        // Creates the export files on the SD card; the work is posted to the UI thread
                        Reports.this.runOnUiThread(new Runnable() {
                            public void run() {
                                // The true last argument makes the dialog cancelable with the back
                                // key; the next line stops touches outside from closing it.
                                pd = ProgressDialog.show(Reports.this,
                                        "Please Wait...", "Exporting...!", false,
                                        true);
                                pd.setCanceledOnTouchOutside(false);
                                pd.show();

                                Calendar cal = Calendar.getInstance();
                                // The CSV and XLS names share this stamp, so the files from one
                                // export pair up; two exports within the same second produce the
                                // same names.
                                String dateString = new SimpleDateFormat("M-dd-yyyy'T'HHmmss").format(cal.getTime());

                                // Built from the external storage root; mkdir below creates only
                                // this last folder level.
                                exportDir = new File(Environment.getExternalStorageDirectory()
                                        .getPath() + "/EMBARKWATERATM/");

                                csvFile = new File(Environment.getExternalStorageDirectory()
                                        .getPath() + "/EMBARKWATERATM/Export_" + dateString + ".csv");

                                xlsFile = new File(Environment.getExternalStorageDirectory()
                                        .getPath() + "/EMBARKWATERATM/Export_" + dateString + ".xls");

                                try {
                                    // The count includes the header row, which becomes the first
                                    // CSV line and sheet row 0.
                                    int rowCount = table_layout.getChildCount();
                                    TextView textObj = null;
                                    TableRow tableRowObj = null;
                                    String data = null;

                                    if (!exportDir.exists()) {
                                        exportDir.mkdir();
                                    }
                                    // createNewFile does nothing when the file already exists; the
                                    // FileOutputStream opened next truncates it either way.
                                    xlsFile.createNewFile();
                                    csvFile.createNewFile();

                                    xlsStream = new FileOutputStream(xlsFile);
                                    csvStream = new FileOutputStream(csvFile);
                                    // OutputStreamWriter uses the platform default charset, which
                                    // is UTF-8 on Android.
                                    csvWriter = new OutputStreamWriter(csvStream);

                                    workbook = new HSSFWorkbook();
                                    excelSheet = workbook.createSheet("WATERATM");

                                    // The child index i is used directly as the sheet row number;
                                    // BuildTable adds only TableRows, so the sheet rows have no
                                    // gaps.
                                    for (int i = 0; i < rowCount; i++) {
                                        View objView = table_layout.getChildAt(i);

                                        // Children that are not TableRows get no sheet row and no
                                        // CSV line.
                                        if (objView instanceof TableRow) {
                                            tableRowObj = (TableRow) objView;
                                            int cellCount = tableRowObj.getChildCount();

                                            // Create a new row
                                            HSSFRow row = excelSheet.createRow(i);

                                            for (int j = 0; j < cellCount; j++) {
                                                objView = tableRowObj.getChildAt(j);
                                                // Each cell BuildTable adds is a TextView, so this
                                                // cast holds for tables it built.
                                                textObj = (TextView) objView;
                                                data = textObj.getText().toString();
                                                // Each cell is followed by a space and a comma, so
                                                // cells A and B become the line "A ,B ," with a
                                                // trailing separator; the text is written unquoted.
                                                exportText = exportText + data;
                                                exportText += " ,";

                                                // Creates a new cell
                                                org.apache.poi.hssf.usermodel.HSSFCell cell = row.createCell(j);
                                                cell.setCellValue(data);
                                            }
                                            exportText += "\n";
                                        }
                                    }

                                    // Workbook will be written

                                    workbook.write(xlsStream);
                                    // The workbook is written first, then the CSV text; on success
                                    // both are flushed and closed here.
                                    csvWriter.write(exportText);
                                    csvWriter.flush();
                                    csvWriter.close();
                                    xlsStream.flush();
                                    xlsStream.close();

                                } catch (IOException e) {
                                    // One message covers a failure on either file; the return
                                    // skips the success toast, but the finally block still runs
                                    // and closes whatever was opened.
                                    Toast.makeText(getApplicationContext(), "Error exporting data to csv", Toast.LENGTH_LONG).show();
                                    e.printStackTrace();
                                    if (pd.isShowing())
                                        pd.dismiss();
                                    return;
                                } finally {
                                    // Runs on success and on failure; calling close on a stream
                                    // that is already closed has no effect for these classes, so
                                    // the success path can pass through here too.
                                    if (csvWriter != null) {
                                        try {
                                            csvWriter.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    if (xlsStream != null) {
                                        try {
                                            xlsStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Closed on its own as well, for the case where the stream
                                    // opened but the writer around it was never created.
                                    if (csvStream != null) {
                                        try {
                                            csvStream.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // Progress bar will be disappeared, once the write
                                // file operation is completed.
                                Toast.makeText(getApplicationContext(), "File Export Complete!." + "\nFile Saved to EMBARKWATERATM Folder on SDCARD.", Toast.LENGTH_LONG).show();
                                // The back key may already have cancelled the dialog.
                                if (pd.isShowing())
                                    pd.dismiss();
                            }
                        });
                    }
                });
                // starts the thread
                t.start();

                }
        });
    }

    /**
     * Reloads the table with up to 500 records, highest id first, whose datetime lies between
     * the start of the from day and the end of the to day. Both fields must hold dd-MM-yyyy text.
     */
    public void initData() {
        // The pattern is the field pattern plus a time, so the day text from either field parses
        // once a fixed time is appended to it.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date fromDate = null;
        try {
            // Appending 00:00:00 makes the range start at midnight of the from day, in the
            // device's time zone.
            fromDate = dateFormat.parse(fromDateEtxt.getText().toString() + " 00:00:00" );
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.i("Fromdate: ", fromDate.toString());


        Date toDate = null;
        try {
            // Appending 23:59:59 parses to the start of the last whole second of the to day.
            toDate = dateFormat.parse(toDateEtxt.getText().toString() + " 23:59:59");
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.i("Todate: ", toDate.toString());
        // getTime gives epoch milliseconds, so the datetime column is compared as milliseconds.
        // SQL BETWEEN includes both ends; end is the last millisecond of the to day.
        final long start = fromDate.getTime();
        final long end = toDate.getTime() + 999;

        // start and end are joined into the SQL text as plain longs, with no bind arguments. The
        // same cap as the first load applies, 500 rows taken by id from highest down, so a wide
        // range shows only its 500 highest ids.
        List<EmbarkData> records = EmbarkData.findWithQuery(EmbarkData.class,
                " Select * from EMBARK_DATA where datetime between  " + start + " and " + end
                + " order by id DESC limit 500 ", (String[]) null);

        // Replaces the current rows, so picking a new range never adds to the old table.
        BuildTable(records);
    }

    /**
     * Replaces everything in table_layout with a header row and then one row per record, in list
     * order. Titles and data cells must stay in the same column order because the export copies
     * cells by position, so a new column needs both a title and a cell.
     */
    private void BuildTable(List<EmbarkData> allrec) {
        // Clearing first keeps repeated calls from stacking a second table under the first.
        table_layout.removeAllViews();
        TableRow tableTitle = new TableRow(this);
        tableTitle.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

        // Every title gets the same cell style; all titles except NUMBER and NAME are also
        // centered.
        TextView uidtitle = new TextView(this);
        uidtitle.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        uidtitle.setBackgroundResource(R.drawable.cell_shape);
        uidtitle.setGravity(Gravity.CENTER);
        uidtitle.setTextSize(18);
        uidtitle.setTextColor(Color.BLACK);
        uidtitle.setPadding(5, 5, 5, 5);
        uidtitle.setText("UID");
        tableTitle.addView(uidtitle);

        TextView numbertitle = new TextView(this);
        numbertitle.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        numbertitle.setBackgroundResource(R.drawable.cell_shape);
        numbertitle.setPadding(5, 5, 5, 5);
        numbertitle.setTextSize(18);
        numbertitle.setTextColor(Color.BLACK);
        numbertitle.setText("NUMBER");
        tableTitle.addView(numbertitle);

        TextView nametitle = new TextView(this);
        nametitle.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        nametitle.setBackgroundResource(R.drawable.cell_shape);
        nametitle.setPadding(5, 5, 5, 5);
        nametitle.setTextSize(18);
        nametitle.setTextColor(Color.BLACK);
        nametitle.setText("NAME");
        tableTitle.addView(nametitle);

        TextView datetitle = new TextView(this);
        datetitle.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        datetitle.setBackgroundResource(R.drawable.cell_shape);
        datetitle.setPadding(5, 5, 5, 5);
        datetitle.setTextSize(18);
        datetitle.setGravity(Gravity.CENTER);
        datetitle.setTextColor(Color.BLACK);
        datetitle.setText("DATE");
        tableTitle.addView(datetitle);

        TextView balancetitle = new TextView(this);
        balancetitle.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        balancetitle.setBackgroundResource(R.drawable.cell_shape);
        balancetitle.setPadding(5, 5, 5, 5);
        balancetitle.setGravity(Gravity.CENTER);
        balancetitle.setTextSize(18);
        balancetitle.setTextColor(Color.BLACK);
        balancetitle.setText("BALANCE");
        tableTitle.addView(balancetitle);

        TextView rechargetitle = new TextView(this);
        rechargetitle.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        rechargetitle.setBackgroundResource(R.drawable.cell_shape);
        rechargetitle.setPadding(5, 5, 5, 5);
        rechargetitle.setGravity(Gravity.CENTER);
        rechargetitle.setTextSize(18);
        rechargetitle.setTextColor(Color.BLACK);
        rechargetitle.setText("RECHARGE");
        tableTitle.addView(rechargetitle);

        TextView validitytitle = new TextView(this);
        validitytitle.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        validitytitle.setBackgroundResource(R.drawable.cell_shape);
        validitytitle.setPadding(5, 5, 5, 5);
        validitytitle.setGravity(Gravity.CENTER);
        validitytitle.setTextSize(18);
        validitytitle.setTextColor(Color.BLACK);
        validitytitle.setText("VALIDITY");
        tableTitle.addView(validitytitle);

        TextView totaltitle = new TextView(this);
        totaltitle.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        totaltitle.setBackgroundResource(R.drawable.cell_shape);
        totaltitle.setPadding(5, 5, 5, 5);
        totaltitle.setTextSize(18);
        totaltitle.setGravity(Gravity.CENTER);
        totaltitle.setTextColor(Color.BLACK);
        totaltitle.setText("TOTAL");

        tableTitle.addView(totaltitle);

        TextView countrytitle = new TextView(this);
        countrytitle.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        countrytitle.setBackgroundResource(R.drawable.cell_shape);
        countrytitle.setPadding(5, 5, 5, 5);
        countrytitle.setTextSize(18);
        countrytitle.setGravity(Gravity.CENTER);
        countrytitle.setTextColor(Color.BLACK);
        countrytitle.setText("Country");

        tableTitle.addView(countrytitle);

        TextView statetitle = new TextView(this);
        statetitle.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        statetitle.setBackgroundResource(R.drawable.cell_shape);
        statetitle.setPadding(5, 5, 5, 5);
        statetitle.setTextSize(18);
        statetitle.setGravity(Gravity.CENTER);
        statetitle.setTextColor(Color.BLACK);
        statetitle.setText("State");

        tableTitle.addView(statetitle);

        TextView districttitle = new TextView(this);
        districttitle.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        districttitle.setBackgroundResource(R.drawable.cell_shape);
        districttitle.setPadding(5, 5, 5, 5);
        districttitle.setTextSize(18);
        districttitle.setGravity(Gravity.CENTER);
        districttitle.setTextColor(Color.BLACK);
        districttitle.setText("District");

        tableTitle.addView(districttitle);

        TextView villagetitle = new TextView(this);
        villagetitle.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
        villagetitle.setBackgroundResource(R.drawable.cell_shape);
        villagetitle.setPadding(5, 5, 5, 5);
        villagetitle.setTextSize(18);
        villagetitle.setGravity(Gravity.CENTER);
        villagetitle.setTextColor(Color.BLACK);
        villagetitle.setText("Village");
        tableTitle.addView(villagetitle);

        // Added as child 0, so the export writes this header as the first CSV line and sheet row
        // 0.
        table_layout.addView(tableTitle);

        // An empty list leaves only the header row. Each pass runs its own CardMap query, so a
        // full 500-record list runs 500 lookups.
        for (int i = 0; i < allrec.size(); i++) {
            EmbarkData temp = allrec.get(i);

            Log.v("Build ", temp.toString());
            TableRow tableRow = new TableRow(this);
            tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            TextView uid = new TextView(this);
            uid.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            uid.setBackgroundResource(R.drawable.cell_shape);
            uid.setGravity(Gravity.CENTER);
            uid.setTextSize(18);
            uid.setPadding(5, 5, 5, 5);
            uid.setText(temp.getUid());
            uid.setTextSize(18);
            uid.setTextColor(Color.BLACK);
            tableRow.addView(uid);

            // These stay empty strings when a card has no mapping, so those cells show blank.
            String name = "";
            String number = "";

            String country = "";
            String state = "";
            String district = "";
            String village = "";

            // The most recent mapping for this card wins
            List<CardMap> cardMap = CardMap.find(CardMap.class, "cardid = ?", temp.getUid());
            // The null and size checks keep the empty defaults when nothing matches; lastIndex
            // takes the final element in the order the query returned it.
            if (cardMap!=null && cardMap.size()>0) {
                int lastIndex = cardMap.size() - 1;
                name = cardMap.get(lastIndex).getName();
                number = cardMap.get(lastIndex).getNumber();
                country = cardMap.get(lastIndex).getCountry();
                state = cardMap.get(lastIndex).getState();
                district = cardMap.get(lastIndex).getDistrict();
                village = cardMap.get(lastIndex).getVillage();
            }

            // Number comes before name, matching the NUMBER then NAME header order.
            TextView tvnumber = new TextView(this);
            tvnumber.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            tvnumber.setBackgroundResource(R.drawable.cell_shape);
            tvnumber.setPadding(5, 5, 5, 5);
            // Concatenating with an empty string turns a null getter result into the text "null"
            // instead of throwing.
            tvnumber.setText("" + number);
            tvnumber.setTextSize(18);
            tvnumber.setTextColor(Color.BLACK);
            tableRow.addView(tvnumber);

            TextView tvname = new TextView(this);
            tvname.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            tvname.setBackgroundResource(R.drawable.cell_shape);
            tvname.setPadding(5, 5, 5, 5);
            tvname.setText("" + name);
            tvname.setTextSize(18);
            tvname.setTextColor(Color.BLACK);
            tableRow.addView(tvname);

            TextView date = new TextView(this);
            date.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            date.setBackgroundResource(R.drawable.cell_shape);
            date.setPadding(5, 5, 5, 5);
            // format(Object) accepts either a Date or a Number of epoch milliseconds. The day
            // appears as yyyy-MM-dd, a different order from the dd-MM-yyyy filter fields, and this
            // text is what the export writes.
            String dateString = new SimpleDateFormat("yyyy-MM-dd").format(temp.getDatetime());
            date.setText(dateString);
            date.setTextSize(18);
            date.setTextColor(Color.BLACK);
            tableRow.addView(date);

            TextView balance = new TextView(this);
            balance.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            balance.setBackgroundResource(R.drawable.cell_shape);
            balance.setPadding(5, 5, 5, 5);
            // Numbers are turned into text here, so the export stores them as text cells too.
            balance.setText("" + temp.getBalance());
            balance.setTextSize(18);
            balance.setTextColor(Color.BLACK);
            tableRow.addView(balance);

            TextView recharge = new TextView(this);
            recharge.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            recharge.setBackgroundResource(R.drawable.cell_shape);
            recharge.setPadding(5, 5, 5, 5);
            recharge.setText("" + temp.getRechargeval());
            recharge.setTextSize(18);
            recharge.setTextColor(Color.BLACK);
            tableRow.addView(recharge);

            TextView validity = new TextView(this);
            validity.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            validity.setBackgroundResource(R.drawable.cell_shape);
            validity.setPadding(5, 5, 5, 5);
            validity.setText("" + temp.getValidity());
            validity.setTextSize(18);
            validity.setTextColor(Color.BLACK);
            tableRow.addView(validity);

            TextView total = new TextView(this);
            total.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            total.setBackgroundResource(R.drawable.cell_shape);
            total.setPadding(5, 5, 5, 5);
            total.setText("" + temp.getTotal());
            total.setTextSize(18);
            total.setTextColor(Color.BLACK);
            tableRow.addView(total);

            TextView tvcountry = new TextView(this);
            tvcountry.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            tvcountry.setBackgroundResource(R.drawable.cell_shape);
            tvcountry.setPadding(5, 5, 5, 5);
            tvcountry.setText("" + country);
            tvcountry.setTextSize(18);
            tvcountry.setTextColor(Color.BLACK);
            tableRow.addView(tvcountry);

            TextView tvState = new TextView(this);
            tvState.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            tvState.setBackgroundResource(R.drawable.cell_shape);
            tvState.setPadding(5, 5, 5, 5);
            tvState.setText("" + state);
            tvState.setTextSize(18);
            tvState.setTextColor(Color.BLACK);
            tableRow.addView(tvState);

            TextView tvdist = new TextView(this);
            tvdist.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            tvdist.setBackgroundResource(R.drawable.cell_shape);
            tvdist.setPadding(5, 5, 5, 5);
            tvdist.setText("" + district);
            tvdist.setTextSize(18);
            tvdist.setTextColor(Color.BLACK);
            tableRow.addView(tvdist);

            TextView tvvilage = new TextView(this);
            tvvilage.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT));
            tvvilage.setBackgroundResource(R.drawable.cell_shape);
            tvvilage.setPadding(5, 5, 5, 5);
            tvvilage.setText("" + village);
            tvvilage.setTextSize(18);
            tvvilage.setTextColor(Color.BLACK);
            tableRow.addView(tvvilage);

            table_layout.addView(tableRow);
        }
        // Asks the table to refresh its drawable state after all rows have been added.
        table_layout.refreshDrawableState();
    }

    /**
     * Asks for at most one storage permission per call: write first, and read only once write is
     * already granted. When the platform reports that a rationale should be shown, nothing is
     * requested and no explanation appears, so the permission stays missing until some later call
     * asks again.
     */
    private void checkPermission() {
        if (ContextCompat.checkSelfPermission(Reports.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) // Write Permission
                != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(Reports.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //Write permission is requested
                ActivityCompat.requestPermissions(Reports.this, new String[]
                        {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE);
            }
        } else if (ContextCompat.checkSelfPermission(Reports.this,
                Manifest.permission.READ_EXTERNAL_STORAGE) // Read Permission
                != PackageManager.PERMISSION_GRANTED) {

            if (!ActivityCompat.shouldShowRequestPermissionRationale(Reports.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                //Read permission is requested
                ActivityCompat.requestPermissions(Reports.this, new String[]
                        {Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // A grant re-runs checkPermission, so a write grant leads straight on to the read request.
        // A denial is not asked again.
        switch (requestCode) {
            case REQUEST_WRITE: {
                // If request is cancelled, result arrays are empty.
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //Write Permission
                    checkPermission();
                }
                return;
            }

            case REQUEST_READ: {
                // If request is cancelled, result arrays are empty.
                if (grantResults != null && grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //Read Permission
                    // With both permissions granted, this call finds nothing left to request,
                    // which ends the chain.
                    checkPermission();
                }
                return;
            }
        }
    }
}
