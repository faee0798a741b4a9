package jp.co.meldatra.android.air_fix

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.widget.Checkable

/**
 * Implements Checkable so a list in choice mode can set and read the row's checked state through
 * setChecked and isChecked.
 */
class PatientItemConstraintLayout(context: Context?, attrs: AttributeSet) : ConstraintLayout(context, attrs), Checkable {


    var checkFlag: Boolean = false

    override fun isChecked(): Boolean {
        return checkFlag
    }

    /**
     * Change the checked state of the view to the inverse of its current state.
     */
    override fun toggle() {
        checkFlag = !checkFlag
    }

    /**
     * Change the checked state of the view
     *
     * @param flag The new checked state
     */
    override fun setChecked(flag: Boolean) {
        checkFlag = flag
    }
}
