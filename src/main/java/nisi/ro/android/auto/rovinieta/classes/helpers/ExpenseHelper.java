/*
 * Reads and writes car expenses and mileage readings in the SQLite tables car_expenses and
 * car_mileage, using a database handle the caller supplies. An instance built over that handle
 * saves the expense values it inherits from Expense. When a mileage is given, it first adds a
 * car_mileage row and links that row's id to the expense. The static methods take the handle on
 * each call and read rows back as Expense objects: either all of one car's rows with their
 * mileage, or a filtered, dated series for charts that can be padded with empty days. The
 * constants are the expense_type keys stored in rows and matched by the filters.
 */
package nisi.ro.android.auto.rovinieta.classes.helpers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import nisi.ro.android.auto.rovinieta.App;
import nisi.ro.android.auto.rovinieta.classes.Expense;
import nisi.ro.android.auto.rovinieta.classes.ExpenseType;

/**
 * Extends Expense so that saveExpense can write the fields set on this object; the static methods
 * do not use that state.
 */
public class ExpenseHelper extends Expense {

    /**
     * Used only by the instance methods addMileage and saveExpense; the static methods take their
     * own handle.
     */
    private SQLiteDatabase db;

    /**
     * Keys stored in expense_type. In getExpenses, keys starting with fuel_ form the fuel group,
     * and part_ keys together with oil and tire form parts. The rest sit in the explicit service
     * or insurance_taxes lists, except other, which belongs to no group.
     */
    public static final String EXPENSE_FUEL_DIESEL = "fuel_diesel";
    public static final String EXPENSE_FUEL_GAS = "fuel_gas";
    public static final String EXPENSE_FUEL_ELECTRIC = "fuel_electric";
    public static final String EXPENSE_FUEL_GPL = "fuel_gpl";
    public static final String EXPENSE_RCA = "rca";
    public static final String EXPENSE_CAR_WASH = "car_wash";
    public static final String EXPENSE_PARKING = "parking";
    public static final String EXPENSE_OIL_CHANGE = "oil_change";
    public static final String EXPENSE_CAR_FIX = "car_fix";
    public static final String EXPENSE_CASCO = "casco";
    public static final String EXPENSE_ROVINIETA = "rovinieta";
    public static final String EXPENSE_CAR_CHECK = "car_check";
    public static final String EXPENSE_TIRE_CHANGE = "tire_change";
    public static final String EXPENSE_TIRE_REPAIR = "tire_repair";
    public static final String EXPENSE_ITP = "itp";
    public static final String EXPENSE_PART_OIL_FILTER = "part_oil_filter";
    public static final String EXPENSE_PART_AIR_FILTER = "part_air_filter";
    public static final String EXPENSE_PART_FUEL_FILTER = "part_fuel_filter";
    public static final String EXPENSE_PART_BATTERY = "part_battery";
    public static final String EXPENSE_PART_AUTO_WIPERS = "part_auto_wipers";
    public static final String EXPENSE_OIL = "oil";
    public static final String EXPENSE_PART_FUSE = "part_fuse";
    public static final String EXPENSE_PART_BULBS = "part_bulbs";
    public static final String EXPENSE_PART_PROBE = "part_probe";
    public static final String EXPENSE_PART_BREAK_DISK = "part_break_disk";
    public static final String EXPENSE_PART_BREAK_PADS = "part_brake_pads";
    public static final String EXPENSE_TIRE = "tire";
    public static final String EXPENSE_PART_DISTRIBUTION_KIT = "part_distribution_kit";
    public static final String EXPENSE_PART_SPARKPLUG = "part_sparkplug";
    public static final String EXPENSE_PART_RELAY = "part_relay";
    public static final String EXPENSE_PART_SENSOR = "part_sensor";
    public static final String EXPENSE_PART_EXOST = "part_exost";
    public static final String EXPENSE_PART_OTHER = "part_other";
    public static final String EXPENSE_OTHER = "other";



    public ExpenseHelper(SQLiteDatabase db){
        this.db = db;
    }



    /**
     * Resolves a key such as fuel_diesel to the app string resource of the same name. When no such
     * resource exists, getIdentifier returns 0 and getString then throws
     * Resources.NotFoundException.
     */
    public static String getExpenseString(String expenseName) {
        int id = App.getContext().getResources().getIdentifier(expenseName, "string", App.getContext().getPackageName());
        Log.d("nF-fuel-Debug", "id: " + id + " key: " + expenseName);
        return App.getContext().getResources().getString(id);
    }


    /**
     * Add a new mileage
     */
    public long addMileage(long carId, int mileage, long date){
        ContentValues values = new ContentValues();
        values.put("car_id", carId);
        values.put("mileage", mileage);
        values.put("input_date", date);

        // With CONFLICT_IGNORE, a row that breaks a table constraint is skipped rather than
        // failing the call, and insertWithOnConflict then returns -1 instead of a row id; that
        // value is passed back to the caller.
        long id = db.insertWithOnConflict("car_mileage", null,  values, SQLiteDatabase.CONFLICT_IGNORE);
        values.clear();
        return id;
    }

    /**
     * Save an expense in database
     * @param carId
     * @param mileage
     */
    public long saveExpense(long carId, int mileage){
        ContentValues values = new ContentValues();
        // A mileage of 0 means none was entered. No car_mileage row is added and mileage_id is
        // left out of the row, so the left join in getCarExpenses finds no mileage for this
        // expense.
        if (mileage != 0)
            values.put("mileage_id", addMileage(carId, mileage, inputDate));
        values.put("car_id", carId);
        values.put("input_date", inputDate);
        // type is stored as its String.valueOf text, and getCarExpenses turns it back into a type
        // with ExpenseType.from.
        values.put("expense_type", String.valueOf(type));
        values.put("units_nr", unitsNr);
        values.put("unit_cost", unitCost);
        values.put("notes", notes);

        // insert a new record into database, ignoring conflicts
        long expenseId = db.insertWithOnConflict("car_expenses", null,  values, SQLiteDatabase.CONFLICT_IGNORE);
        values.clear();
        Log.d("nF-fuel-Debug", "Last expenses inserted id: " + expenseId);
        return expenseId;
    }


    public static void deleteExpense(SQLiteDatabase db, long expenseId){
        // Deletes the rows whose _id equals expenseId. Any car_mileage row linked to the expense
        // stays in place, and an unknown id deletes nothing.
        db.delete("car_expenses", "_id = " + expenseId, null);
    }


    public static List<Expense> getCarExpenses(SQLiteDatabase db, long carId, boolean orderByDateDesc){
        List<Expense> expenses = new ArrayList<>();
        // The left join keeps expenses that have no mileage row; for those rows the mileage column
        // is null.
        String sqlQuery = "SELECT `e`.`_id`, `e`.`mileage_id`, `e`.`car_id`, `e`.`input_date`, `expense_type`, `units_nr`, `unit_cost`, `notes`, `mileage` " +
                " FROM car_expenses AS e " +
                " LEFT JOIN car_mileage AS m ON (`e`.`mileage_id` = `m`.`_id`) " +
                " WHERE `e`.`car_id` = '" + carId + "' ";
        // Without this flag no ORDER BY is added, so rows come back in whatever order SQLite
        // returns them.
        if (orderByDateDesc)
            sqlQuery += " ORDER BY `e`.`input_date` DESC ";

        try {
            Cursor cursor = db.rawQuery(sqlQuery, null);
            // A null or empty cursor leaves the list empty. The do/while starts only after
            // moveToFirst on a non-empty cursor, so the first row is read before moveToNext is
            // called.
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    Expense e = new Expense();
                    e.setId(cursor.getLong(cursor.getColumnIndex("_id")));
                    e.setInputDate(cursor.getLong(cursor.getColumnIndex("input_date")));
                    e.setNotes(cursor.getString(cursor.getColumnIndex("notes")));
                    e.setUnitsNr(cursor.getFloat(cursor.getColumnIndex("units_nr")));
                    e.setExpenseType(ExpenseType.from(cursor.getString(cursor.getColumnIndex("expense_type"))));
                    e.setUnitCost(cursor.getFloat(cursor.getColumnIndex("unit_cost")));
                    e.setMileage(cursor.getInt(cursor.getColumnIndex("mileage")));

                    expenses.add(e);
                } while (cursor.moveToNext());
            }else{
                Log.d("nF-fuel-Debug", "cursor null in ExpensesHelper.readExpense()");
            }
            if (cursor != null)
                cursor.close();
        } catch (SQLException sqle) {
            // A query error is only logged; the caller gets whatever rows were built before it,
            // which may be none.
            Log.d("nF-fuel-Debug", "error on: ExpensesHelper.readExpense() \n\r"+sqle.toString()+"\n\r");
        }

        return expenses;
    }


    /**
     * Joins the type filter, car and date range with AND, orders by input_date, applies an
     * optional LIMIT and, with fillGaps, pads missing days with empty expenses. Entries in
     * filterExpenses are either group names (fuel, service, insurance_taxes, parts) or single
     * expense_type keys. A null or empty list adds no type condition.
     */
    public static List<Expense> getExpenses(SQLiteDatabase db, long carId, List<String> filterExpenses, long dateFrom, long dateTo, boolean fillGaps, boolean orderByDateDesc, int groupChartsRecords){
        ArrayList<String> conditions = new ArrayList<>();
        ArrayList<String> selectionArgs = new ArrayList<>();
        if (filterExpenses != null){
            String typeWhereClause = "";
            // The entries' conditions are joined with OR into one condition, so entries widen the
            // result. For example, fuel plus parts matches the rows of either group.
            String typeConditions = "";
            for (int i = 0; i < filterExpenses.size(); i++){
                String type = filterExpenses.get(i);
                if (type.equals("fuel")){
                    typeWhereClause = "`expense_type` LIKE 'fuel_%'";
                }else if (type.equals("service")){
                    typeWhereClause = "`expense_type` IN ('oil_change', 'car_fix', 'car_check', 'tire_change', 'tire_repair', 'car_wash')";
                }else if (type.equals("insurance_taxes")){
                    typeWhereClause = "`expense_type` IN ('casco', 'rca', 'rovinieta', 'parking', 'itp')";
                }else if (type.equals("parts")){
                    typeWhereClause = "(`expense_type` LIKE 'part_%' OR `expense_type` LIKE 'oil' OR `expense_type` LIKE 'tire')";
                }else{
                    // Any other entry is taken as one exact key and bound as a parameter.
                    // selectionArgs stays in step with the ? marks because no other condition uses
                    // one. For example, [fuel, rca] gives (`expense_type` LIKE 'fuel_%' OR
                    // `expense_type` = ?) with args [rca].
                    typeWhereClause = "`expense_type` = ?";
                    selectionArgs.add(type);
                }
                // The first entry opens the parenthesis that is closed when the whole group is
                // added to conditions.
                typeConditions += (i == 0 ? "(" : " OR ") + typeWhereClause;
            }
            if (!typeConditions.isEmpty()) {
                conditions.add(typeConditions + ")");
            }
        }
        // A carId of 0 means no car filter, so rows of every car are returned.
        if (carId != 0){
            conditions.add("`car_id` = '" + carId + "'");
        }
        // The range applies only when both bounds are positive and in order, and BETWEEN includes
        // both ends; otherwise no date condition is added.
        if (dateFrom > 0 && dateTo > 0 && dateFrom <= dateTo){
            conditions.add("(`input_date` BETWEEN " + dateFrom + " AND " + dateTo + ")");
        }

        int i;

        String sqlQuery = "SELECT `units_nr`, `unit_cost`, `input_date`, `expense_type`, `car_id`" +
                " FROM car_expenses ";
        if (conditions.size() > 0) {
            sqlQuery += "WHERE " + conditions.get(0) + " ";
            for (i = 1; i < conditions.size(); i++) {
                sqlQuery += " AND " + conditions.get(i) + " ";
            }
        }

        if (orderByDateDesc)
            sqlQuery += " ORDER BY `input_date` DESC";
        else
            sqlQuery += " ORDER BY `input_date` ASC";

        // LIMIT counts database rows only, so with fillGaps the returned list can be longer than
        // groupChartsRecords.
        if (groupChartsRecords > 0)
            sqlQuery += " LIMIT " + groupChartsRecords;

        List<Expense> expenses = new ArrayList<>();
        Date lastDate = null;
        try {
            Log.d("nF-fuel-Debug", sqlQuery);
            Cursor cursor = db.rawQuery(sqlQuery, selectionArgs.toArray(new String[0]));
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                Log.d("nF-fuel-Debug", "query rows count: "+cursor.getCount());
                do {
                    Log.d("nF-fuel-Debug", "Read expense for car: " + cursor.getLong(cursor.getColumnIndex("car_id")));
                    Expense expense = new Expense();
                    expense.setExpenseTime(cursor.getLong(cursor.getColumnIndex("input_date")));
                    // Notes are not selected, so chart rows get an empty note.
                    expense.setExpense(cursor.getString(cursor.getColumnIndex("expense_type")), cursor.getFloat(cursor.getColumnIndex("units_nr")), cursor.getFloat(cursor.getColumnIndex("unit_cost")), "");

                    /*
                     * Fill the gaps in chart
                     */
                    if (fillGaps && lastDate != null){
                        // Adds one placeholder per calendar day strictly between the previous
                        // row's date and this one, each of type other with 1 unit at cost 0. If
                        // lastDate is day 10 and this row falls on day 13, cal starts at day 11
                        // and placeholders for days 11 and 12 are added. A row on the same day, or
                        // an earlier day under descending order, leaves cal after currentDate, so
                        // nothing is added.
                        Date currentDate = DataHelper.midnightDate(expense.getExpenseDate());
                        Calendar cal = new GregorianCalendar();
                        cal.setTime(lastDate);
                        cal.add(Calendar.DATE, 1);
                        while (cal.getTime().before(currentDate)) {
                            Date result = cal.getTime();

                            Expense emptyExpense = new Expense();
                            emptyExpense.setExpenseTime(result.getTime());
                            emptyExpense.setExpense(ExpenseHelper.EXPENSE_OTHER, 1, 0, null);
                            expenses.add(emptyExpense);

                            cal.add(Calendar.DATE, 1);
                        }
                    }

                    // Updated for every row, so the next row's gap is measured from this one.
                    lastDate = DataHelper.midnightDate(expense.getExpenseDate());
                    expenses.add(expense);

                } while (cursor.moveToNext());
            }else{
                Log.d("nF-fuel-Debug", "cursor null in ExpensesHelper.getExpenses()");
            }
            if (cursor != null)
                cursor.close();
        } catch (SQLException sqle) {
            // Errors are only logged, and the rows built so far are returned.
            Log.d("nF-fuel-Debug", "error on: ExpensesHelper.getExpenses() \n\r"+sqle.toString()+"\n\r");
        }

        return expenses;
    }




}
