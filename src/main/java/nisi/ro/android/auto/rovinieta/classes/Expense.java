/*
 * Stores one expense record: type, unit count, unit cost, mileage, notes, database id and an input
 * date with a formatted date string. A new expense is stamped with the current time and its text
 * form at construction. The total cost is derived on request by multiplying unit cost by unit
 * count, and no field is checked for range.
 */
package nisi.ro.android.auto.rovinieta.classes;

import nisi.ro.android.auto.rovinieta.classes.helpers.DataHelper;

public class Expense {
  protected ExpenseType type;
  /**
   * Starts at 0, so the total is 0 until a unit count is set.
   */
  protected float unitsNr = 0;
  protected float unitCost;
  protected int mileage;
  protected String notes;
  protected long id;
  protected long inputDate;
  protected String expensestrDate;

  public Expense() {
      this.inputDate = DataHelper.getNow();
      // Uses the dd MMM yyyy pattern; later changes to inputDate do not refresh this string, so
      // setExpensestrDate must be called separately.
      this.expensestrDate = DataHelper.dateToStr(this.inputDate, "dd MMM yyyy");
  }

  public void setExpense(
          String expenseTypeCode,
          float unitsNr,
          float unitCost,
          String notes) {
    // The type is converted from its code through ExpenseType.from.
    this.type = ExpenseType.from(expenseTypeCode);
    this.unitCost = unitCost;
    this.unitsNr = unitsNr;
    this.notes = notes;
  }

  public void setExpenseTime(int year, int month, int date) {
    // The arguments are passed to DataHelper.getDate in the order day, month, year.
    this.inputDate = DataHelper.getDate(date, month, year);
  }

  public long getId() {
    return this.id;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setExpenseTime(long inputDate) {
    this.inputDate = inputDate;
  }

  public long getExpenseDate() {
    return this.inputDate;
  }

  public ExpenseType getExpenseType() {
    return type;
  }

  public float getExpenseUnitsNr() {
    return unitsNr;
  }

  public float getExpenseUnitCost() {
    return unitCost;
  }

  public float getTotalExpenseCost() {
    // Example: 2.5 units at 7.0 each gives 17.5.
    return this.getExpenseUnitCost() * this.getExpenseUnitsNr();
  }

  public String getExpenseNotes() {
    return notes;
  }

  public int getExpenseMileage() {
    return mileage;
  }

  public void setInputDate(long inputDate) {
      this.inputDate = inputDate;
  }

  public void setExpensestrDate(String dateStr) {
    this.expensestrDate = dateStr;
  }

  public void setExpenseType(ExpenseType expenseType) {
    this.type = expenseType;
  }

  public void setUnitCost(float unitCost) {
    this.unitCost = unitCost;
  }

  public void setUnitsNr(float unitsNr) {
    this.unitsNr = unitsNr;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  public void setMileage(int mileage) {
    this.mileage = mileage;
  }
}
