/*
 * Defines the fixed set of expense categories, groups them into fuel, parts, services and taxes
 * lists, turns each constant into a label for the device language through a Context, and rebuilds
 * a constant from its name. The list methods and getName work on their own; from is the reverse of
 * each constant's name().
 */
package nisi.ro.android.auto.rovinieta.classes;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

import nisi.ro.android.auto.rovinieta.R;

/**
 * Constant names double as text lookups: from maps a name back with Enum.valueOf, so renaming a
 * constant makes from reject the old name.
 */
public enum ExpenseType {
  fuel_diesel, fuel_gas, fuel_gpl, fuel_electric,
  part_fuse, part_bulbs, part_sparkplug, part_air_filter,
  part_fuel_filter, part_oil_filter, part_distribution_kit,
  part_break_disk, part_brake_pads, part_exost, part_battery,
  part_probe, part_sensor, part_relay, part_auto_wipers, part_other,
  parking,car_wash,oil, oil_change,rca,rovinieta,itp,casco,car_fix,car_check,tire,tire_change,tire_repair,other, unknown;

  /**
   * Returns all sixteen part_ constants, sorted by constant name rather than declaration order;
   * each call builds a new fixed-size list, so add and remove throw UnsupportedOperationException.
   */
  public static List<ExpenseType> getPartsList() {
    return Arrays.asList(part_air_filter, part_auto_wipers, part_battery, part_brake_pads,
          part_break_disk, part_bulbs, part_distribution_kit, part_exost, part_fuel_filter,
          part_fuse, part_oil_filter,  part_other, part_probe, part_relay, part_sensor, part_sparkplug);
  }

  /**
   * All four fuel_ constants, also sorted by name.
   */
  public static List<ExpenseType> getFuelList() {
    return Arrays.asList(fuel_diesel, fuel_electric, fuel_gas, fuel_gpl);
  }


  /**
   * oil, tire, other and unknown belong to none of the four groups, while car_wash counts as a
   * service and parking as a tax.
   */
  public static List<ExpenseType> getServicesList() {
    return Arrays.asList(oil_change,car_fix,car_check,tire_change,tire_repair,car_wash);
  }

  public static List<ExpenseType> getTaxesList() {
    return Arrays.asList(casco,rca,rovinieta,parking,itp);
  }

  /**
   * Every constant has its own case, so no constant reaches default today; a constant added
   * without a case gets the R.string.other label.
   */
  public String getName(Context context) {
    switch (this) {
      case fuel_diesel: return context.getString(R.string.fuel_diesel);
      case fuel_gas: return context.getString(R.string.fuel_gas);
      case fuel_gpl: return context.getString(R.string.fuel_gpl);
      case fuel_electric: return context.getString(R.string.fuel_electric);
      case part_fuse: return context.getString(R.string.part_fuse);
      case part_bulbs: return context.getString(R.string.part_bulbs);
      case part_sparkplug: return context.getString(R.string.part_sparkplug);
      case part_air_filter: return context.getString(R.string.part_air_filter);
      case part_fuel_filter: return context.getString(R.string.part_fuel_filter);
      case part_oil_filter: return context.getString(R.string.part_oil_filter);
      case part_distribution_kit: return context.getString(R.string.part_distribution_kit);
      case part_break_disk: return context.getString(R.string.part_break_disk);
      case part_brake_pads: return context.getString(R.string.part_brake_pads);
      case part_exost: return context.getString(R.string.part_exost);
      case part_battery: return context.getString(R.string.part_battery);
      case part_probe: return context.getString(R.string.part_probe);
      case part_sensor: return context.getString(R.string.part_sensor);
      case part_relay: return context.getString(R.string.part_relay);
      case part_auto_wipers: return context.getString(R.string.part_auto_wipers);
      case part_other: return context.getString(R.string.part_other);
      case oil_change: return context.getString(R.string.oil_change);
      case parking: return context.getString(R.string.parking);
      case car_wash: return context.getString(R.string.car_wash);
      case oil : return context.getString(R.string.oil);
      case rca : return context.getString(R.string.rca);
      // Unlike every other label, this one is a fixed literal and does not follow the device
      // language.
      case unknown: return "Necunoscut";
      case rovinieta: return context.getString(R.string.rovinieta);
      case itp: return context.getString(R.string.itp);
      case casco: return context.getString(R.string.casco);
      case car_fix: return context.getString(R.string.car_fix);
      case car_check: return context.getString(R.string.car_check);
      case tire: return context.getString(R.string.tire);
      case tire_change: return context.getString(R.string.tire_change);
      case tire_repair: return context.getString(R.string.tire_repair);

      case other:
      default:
        return context.getString(R.string.other);
    }
  }

  /**
   * Lookup is an exact, case-sensitive match on the constant name: "fuel_gas" gives fuel_gas,
   * while "Fuel_gas" or an empty string makes Enum.valueOf throw IllegalArgumentException.
   */
  public static ExpenseType from(String typeStr) {
    // Null is handled first because Enum.valueOf throws NullPointerException for a null name.
    if (typeStr == null) {
      return ExpenseType.unknown;
    }
    return Enum.valueOf(ExpenseType.class, typeStr);
  }
}
