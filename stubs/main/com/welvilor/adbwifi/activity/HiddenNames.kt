// Stand-ins for the members that ConsoleActivity calls under hidden names.
package com.welvilor.adbwifi.activity

import android.widget.ScrollView
import androidx.appcompat.app.ActionBar

/** Scrolls in the given direction (View.FOCUS_DOWN: to the end). */
fun ScrollView.O000O0O00OOO0O0OOO0(direction: Int) = fullScroll(direction)

/** Sets the action bar's title. */
fun ActionBar.O000O0O00OOO0O0OOO0(title: CharSequence) = setTitle(title)

/** Shows the action bar's up arrow. */
fun ActionBar.O000O0O00OOO0O0OO0O(showHomeAsUp: Boolean) = setDisplayHomeAsUpEnabled(showHomeAsUp)
