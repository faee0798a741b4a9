/*
 * Posted runnable that calls onPostExecute on the AsyncRunnable's saveRecordTask.
 */
package jp.co.meldatra.android.air_fix

internal class PostExecuteRunnable(private val asyncRunnable: RecordingFragment.SaveRecordTask.AsyncRunnable) : Runnable {
    override fun run() {
        asyncRunnable.saveRecordTask.onPostExecute()
    }
}
