/*
 * Builds an alert dialog whose title, message, button labels, custom layout and callback targets
 * are all kept in the fragment's arguments Bundle, so they come back when the system recreates the
 * fragment. Each text can be set as a string or as a resource id, and onCreateDialog prefers the
 * string and falls back to the resource. Button taps go through onClick to a ResultListener, and
 * an inflated custom view goes to an OnCreateViewListener. Each listener is looked up first as a
 * fragment by a stored tag and then as the hosting activity. Back, search and outside touches do
 * not cancel the dialog.
 */
package jp.co.meldatra.android.air_fix

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View

import androidx.fragment.app.DialogFragment

class AlertDialogFragment : DialogFragment(), DialogInterface.OnClickListener {

    /**
     * The Bundle is created here so every setter can write to it before the fragment is attached.
     * Values changed after onCreateDialog has run do not affect the dialog already built.
     */
    init {
        arguments = Bundle()
    }

    /**
     * These are keys into the arguments Bundle. Each text has a string key and a separate ResId
     * key, so both forms can be stored side by side.
     */
    companion object {
        private const val Title = "Title"
        private const val TitleResId = "TitleResId"
        private const val Message = "Message"
        private const val MessageResId = "MessageResId"

        private const val NegativeButtonTitle = "NegativeButtonTitle"
        private const val NegativeButtonTitleResId = "NegativeButtonTitleResId"
        private const val PositiveButtonTitle = "PositiveButtonTitle"
        private const val PositiveButtonTitleResId = "PositiveButtonTitleResId"
        private const val NeutralButtonTitle = "NeutralButtonTitle"
        private const val NeutralButtonTitleResId = "NeutralButtonTitleResId"
        private const val ViewResId = "ViewResId"

        private const val ResultCallbackTargetTag = "ResultCallbackTargetTag"
        private const val CreateViewCallbackTargetTag =
            "CreateViewCallbackTargetTag"
    }

    val title: String?
        get() = arguments?.getString(Title)

    fun setTitle(title: String?) {
        arguments?.putString(Title, title)
    }
    /**
     * getInt returns 0 for a missing key, and the elvis covers a null Bundle. In
     * getStringFromResource, 0 means no resource.
     */
    private val titleResId: Int
        get() = arguments?.getInt(TitleResId) ?: 0

    val message: String?
        get() = arguments?.getString(Message)

    fun setMessage(message: String?) {
        arguments?.putString(Message, message)
    }

    private val messageResId: Int
        get() = arguments?.getInt(MessageResId) ?: 0

    private var negativeButton: String?
        get() = arguments?.getString(NegativeButtonTitle)
        set(title) {
            arguments?.putString(NegativeButtonTitle, title)
        }
    private val negativeButtonResId: Int
        get() = arguments?.getInt(NegativeButtonTitleResId) ?: 0

    private var positiveButton: String?
        get() = arguments?.getString(PositiveButtonTitle)
        set(title) {
            arguments?.putString(PositiveButtonTitle, title)
        }
    private val positiveButtonResId: Int
        get() = arguments?.getInt(PositiveButtonTitleResId) ?: 0

    private var neutralButton: String?
        get() = arguments?.getString(NeutralButtonTitle)
        set(title) {
            arguments?.putString(NeutralButtonTitle, title)
        }
    private val neutralButtonResId: Int
        get() = arguments?.getInt(NeutralButtonTitleResId) ?: 0

    private var viewResId: Int
        get() = arguments?.getInt(ViewResId) ?: 0
        set(resId) {
            arguments?.putInt(ViewResId, resId)
        }

    val resultCallbackTargetTag: String?
        get() = arguments?.getString(ResultCallbackTargetTag)

    fun setResultCallbackTargetTag(tag: String?) {
        arguments?.putString(ResultCallbackTargetTag, tag)
    }

    var createViewCallbackTargetTag: String?
        get() = arguments?.getString(CreateViewCallbackTargetTag)
        set(tag) {
            arguments?.putString(CreateViewCallbackTargetTag, tag)
        }
    /**
     * This is resolved on each read. A non-empty createViewCallbackTargetTag names a fragment in
     * the same fragment manager, and if the tag is empty or no fragment has it, the activity is
     * used. If a fragment is found but does not implement OnCreateViewListener, the activity is
     * not tried and null is returned.
     */
    private val createViewListener: OnCreateViewListener?
        get() {
            val targetTag = createViewCallbackTargetTag

            var targetObj: Any? = null

            if (!TextUtils.isEmpty(targetTag)) {
                targetObj = fragmentManager?.findFragmentByTag(targetTag)
            }

            if (targetObj == null) {
                targetObj = activity
            }

            var listener: OnCreateViewListener? = null

            if (targetObj is OnCreateViewListener) {
                listener = targetObj
            }

            return listener
        }

    /**
     * which is the value the dialog passes to onClick, such as DialogInterface.BUTTON_POSITIVE.
     */
    interface ResultListener {
        fun onAlertDialogResult(frag: AlertDialogFragment, which: Int)
    }

    interface OnCreateViewListener {
        fun onCreateDialogView(frag: AlertDialogFragment, view: View)
    }

    fun setTitle(resId: Int) {
        arguments?.putInt(TitleResId, resId)
    }

    fun setMessage(resId: Int) {
        arguments?.putInt(MessageResId, resId)
    }

    fun setNegativeButton(resId: Int) {
        arguments?.putInt(NegativeButtonTitleResId, resId)
    }

    fun setPositiveButton(resId: Int) {
        arguments?.putInt(PositiveButtonTitleResId, resId)
    }

    fun setNeutralButton(resId: Int) {
        arguments?.putInt(NeutralButtonTitleResId, resId)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)

        var title = title
        // isEmpty treats both null and an empty string as unset, so either falls back to the
        // resource. The message and buttons below fall back only on null, so an explicit empty
        // string is kept for them.
        if (TextUtils.isEmpty(title)) {
            title = getStringFromResource(titleResId)
        }

        builder.setTitle(title)

        var message = message
        if (message == null) {
            message = getStringFromResource(messageResId)
        }

        builder.setMessage(message)

        var positiveButtonTitle = positiveButton
        // getStringFromResource returns an empty string, not null, when no resource id was stored,
        // so the check below then sees a non-null label.
        if (positiveButtonTitle == null) {
            positiveButtonTitle =
                    getStringFromResource(positiveButtonResId)
        }

        if (positiveButtonTitle != null) {
            builder.setPositiveButton(positiveButtonTitle, this)
        }

        var negativeButtonTitle = negativeButton
        if (negativeButtonTitle == null) {
            negativeButtonTitle =
                    getStringFromResource(negativeButtonResId)
        }

        if (negativeButtonTitle != null) {
            builder.setNegativeButton(negativeButtonTitle, this)
        }

        var neutralButtonTitle = neutralButton
        if (neutralButtonTitle == null) {
            neutralButtonTitle =
                    getStringFromResource(neutralButtonResId)
        }

        if (neutralButtonTitle != null) {
            builder.setNeutralButton(neutralButtonTitle, this)
        }

        // A value of 0 means no custom layout. The view is inflated without a parent, given to the
        // builder, then passed to the create-view listener while still inside onCreateDialog, so
        // the caller can fill it before the dialog is returned.
        val viewResId = viewResId
        if (viewResId != 0) {
            var view: View? = null
            val inflater = activity?.layoutInflater
            if (inflater != null) {
                view = inflater.inflate(viewResId, null, false)
            }
            if (view != null) {
                builder.setView(view)

                val listener = createViewListener
                listener?.onCreateDialogView(this, view)
            }
        }

        //disallow canceling by back/search key.
        builder.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH })

        val dialog = builder.create()
        //disallow canceling when touch outside of dialog.
        dialog.setCanceledOnTouchOutside(false)
        return dialog
    }

    /**
     * A fragment found by resultCallbackTargetTag that implements ResultListener gets the callback
     * and ends the search. If the tag is null, no fragment has it, or that fragment is not a
     * listener, the activity gets it when it implements ResultListener; otherwise nothing is
     * notified.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        val callbackTargetTag = resultCallbackTargetTag
        if (callbackTargetTag != null) {
            val fragment = fragmentManager?.findFragmentByTag(callbackTargetTag)
            if (fragment != null) {
                if (fragment is ResultListener) {
                    fragment.onAlertDialogResult(this, which)
                    return
                }
            }
        }

        val activity = activity
        if (activity is ResultListener) {
            activity.onAlertDialogResult(this, which)
        }
    }

    /**
     * Id 0 maps to an empty string rather than calling getString, which throws for an unknown id.
     * Any other id is looked up through the fragment's resources, so the fragment must be
     * attached.
     */
    private fun getStringFromResource(resId: Int): String? {
        var string: String? = ""

        if (resId != 0) {
            string = getString(resId)
        }

        return string
    }
}
