/*
 * Builds the information screen in code, with no layout file: a single centred TextView with 24 sp
 * text, showing the app_name string and then BuildConfig.VERSION_NAME.
 */
package jp.co.meldatra.android.air_fix

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

/**
 * The information screen: the app's name and version.
 */
class InformationFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? = TextView(inflater.context).apply {
        text = "${getString(R.string.app_name)} ${BuildConfig.VERSION_NAME}"
        gravity = Gravity.CENTER
        textSize = 24f
    }
}
