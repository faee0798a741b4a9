/*
 * Holds two kinds of listeners: objects added directly with a handler, and fragments named by an
 * identifier and looked up in a table shared by every manager. getCallbackList merges both each
 * time it is called, directly added callbacks first, so a fragment registered or unregistered
 * later is seen on the next dispatch.
 */
package jp.co.meldatra.android.air_fix.device

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.fragment.app.Fragment

/**
 * @param callbackClass the callback type, so a registered fragment that is not one is passed over
 */
open class CallbackManager<T>(private val callbackClass: Class<T>)
{
    companion object
    {
        // Holds one fragment per identifier; registering again under the same identifier replaces
        // the earlier fragment.
        private val FragmentTable = hashMapOf<String, Fragment>()

        fun registerFragment(fragment: Fragment?, identifier: String)
        {
            // A null fragment or an empty identifier is ignored.
            if ((fragment != null) && !TextUtils.isEmpty(identifier)) {
                FragmentTable[identifier] = fragment
            }
        }

        fun unregisterFragment(identifier: String)
        {
            if (!TextUtils.isEmpty(identifier)) {
                FragmentTable.remove(identifier)
            }
        }
    }

    private val mDefaultHandler = Handler(Looper.getMainLooper())
    private val mCallbackList = mutableListOf<CallbackContainer>()
    private val mFragmentList = mutableListOf<FragmentContainer>()

    protected inner class CallbackContainer(internal var callback: T, internal var handler: Handler)

    protected fun getCallbackList(): List<CallbackContainer>
    {
        val list = mutableListOf<CallbackContainer>()
        list.addAll(mCallbackList)

        for (container in mFragmentList) {
            val fragment = FragmentTable[container.identifier]
                // An identifier with no registered fragment is skipped without error.
                fragment ?: continue

            try {
                // A fragment that does not implement T throws here; the trace is printed and only
                // that fragment is dropped.
                val callback = callbackClass.cast(fragment)
                list.add(CallbackContainer(callback, container.handler))
            }
            catch (e: ClassCastException) {
                e.printStackTrace()
            }
        }

        return list
    }

    fun addCallback(callback: T, handler: Handler? = null)
    {
        // Duplicates are not checked, so adding the same callback twice delivers each event to it
        // twice.
        callback ?: return
        val target = handler ?: mDefaultHandler
        mCallbackList.add(CallbackContainer(callback, target))
    }

    fun removeCallback(callback: T)
    {
        // Matches by identity and removes only the first entry, so a callback added twice needs
        // two removals.
        val target = mCallbackList.find { callback === it.callback }
            target ?: return

        mCallbackList.remove(target)
    }

    private inner class FragmentContainer
    {
        internal var identifier: String
        internal var handler: Handler

        constructor(identifier: String, handler: Handler)
        {
            this.identifier = identifier
            this.handler = handler
        }
    }

    fun addCallbackFragment(identifier: String, handler: Handler?)
    {
        if (TextUtils.isEmpty(identifier)) {
            return
        }

        val target = handler ?: mDefaultHandler
        mFragmentList.add(FragmentContainer(identifier, target))
    }

    fun removeCallbackFragment(identifier: String)
    {
        // Only the first container with this identifier is removed.
        val target = mFragmentList.find { TextUtils.equals(it.identifier, identifier) }
            target ?: return

        mFragmentList.remove(target)
    }
}
