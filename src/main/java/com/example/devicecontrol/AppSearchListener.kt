/*
 * Refilters the app list as the user types: each change trims the query (null becomes empty) and
 * has the activity repopulate the list, while submitting only clears focus.
 */
package com.example.devicecontrol

import android.widget.LinearLayout
import org.json.JSONArray

class AppSearchListener(
    private val view: android.widget.SearchView,
    private val list: LinearLayout,
    private val apps: JSONArray,
    private val activity: DeviceControlsActivity
) : android.widget.SearchView.OnQueryTextListener {
    override fun onQueryTextSubmit(query: String?): Boolean { view.clearFocus(); return true }
    override fun onQueryTextChange(newText: String?): Boolean { activity.appListPopulate(list, apps, (newText ?: "").trim()); return true }
}
