/*
 * makeToast builds a toast without showing it; hasModifier is true if any bit of the mask is set.
 */
package util

import android.content.Context
import android.widget.Toast
import java.lang.reflect.Member

object Helpers {
    fun makeToast(context: Context, resId: Int, duration: Int): Toast = Toast.makeText(context, resId, duration)

    fun hasModifier(member: Member, modifier: Int) = member.modifiers and modifier != 0
}
