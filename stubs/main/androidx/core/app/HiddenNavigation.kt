// Stand-in for a helper under a hidden name that the app calls to leave the console (the
// toolbar's up arrow and the command exit): it finishes the activity.
package androidx.core.app

import android.app.Activity

object u918u902u91fu940u936u93eu938u94du924u94du930u940u92fu92du93eu930u940u935u93fu91au93eu930u932u94bu917u94bu902u926_2 {
    @JvmStatic
    fun `पमानकिसीकादिलदहलानाटों`(activity: Activity) = activity.finish()
}
