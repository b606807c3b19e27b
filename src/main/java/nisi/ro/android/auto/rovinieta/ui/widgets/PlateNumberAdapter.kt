package nisi.ro.android.auto.rovinieta.ui.widgets

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import nisi.ro.android.auto.rovinieta.classes.Car

class PlateNumberAdapter(
        private val ctx: Context, private var cars: List<Car>) :
        ArrayAdapter<Car>(ctx,
                android.R.layout.simple_list_item_1, cars), Filterable {
    /**
     * Copy of the starting list; publishResults clears the adapter's own items, so filtering
     * always searches this copy.
     */
    private var allItems: List<Car>
    private val nameFilter: Filter
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, convertView, parent)
    }

    /**
     * Reuses a recycled row when given one and shows only the plate number of the car at that
     * position.
     */
    fun getCustomView(position: Int, convertViewArg: View?,
                      parent: ViewGroup?): View {
        var convertView = convertViewArg
        if (convertView == null) {
            val inflater = ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false)
        }
        val textView = convertView?.findViewById<TextView>(android.R.id.text1)
        textView?.text = cars[position].plateNumber
        return convertView!!
    }

    override fun getDropDownView(position: Int, convertView: View, parent: ViewGroup): View {
        return getCustomView(position, convertView, parent)
    }

    override fun getFilter(): Filter {
        return nameFilter
    }

    init {
        allItems = ArrayList(cars)
        nameFilter = object : Filter() {

            // Reused between runs and cleared before each search; each results object gets a copy,
            // so publishing never reads the list while a newer search refills it.
            private val suggestions: MutableList<Car> = ArrayList()

            // Picking a suggestion writes the plate, not the Car's default text, into the field.
            override fun convertResultToString(resultValue: Any): String {
                return ((resultValue as Car).plateNumber)
            }

            // Case-insensitive prefix match on the plate: "b1" matches "B123XYZ" but not "AB1CDE".
            // An empty constraint returns every car.
            override fun performFiltering(constraint: CharSequence): FilterResults? {
                val filterResults = FilterResults()
                if (constraint.length > 0) {
                    suggestions.clear()
                    // Here we are going to check all data in the list and we are going to
                    // add to the filter suggestion list only those items which starts with the
                    // search text
                    for (car in allItems) {
                        if (car.plateNumber.toLowerCase()
                                        .startsWith(
                                                constraint.toString().toLowerCase())) {
                            suggestions.add(car)
                        }
                    }
                    filterResults.values = ArrayList(suggestions)
                    filterResults.count = suggestions.size
                } else {
                    filterResults.values = allItems
                    filterResults.count = allItems.size
                    // return all data of list
                }
                if (filterResults.values == null) {
                    // Just for debugging
                    Log.d("nF-fuel-Debug", "Results is null")
                }
                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults) {
                // Content is replaced, not merged; with zero matches the list is invalidated so
                // the drop-down closes.
                this@PlateNumberAdapter.clear()
                // this is where just need to call clear() in order to empty the list so we can put only selected items in the list
                if (results.values != null) {
                    // And in this case it would never be null but just for safety I preferred
                    // to check again
                    this@PlateNumberAdapter.addAll(results.values as List<Car>)
                }
                if (results.count > 0) {
                    // If we have any results, we are going to make the dropDown list visible to the user
                    this@PlateNumberAdapter.notifyDataSetChanged()
                } else {
                    // And here we are going to make the dropdown list disappear again
                    this@PlateNumberAdapter.notifyDataSetInvalidated()
                }
            }
        }
    }
}
