/*
 * Shows the activity_main layout and, on first creation only, adds a RecordingFragment into
 * container_main.
 */
package jp.co.meldatra.android.air_fix

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // A recreated activity gets its RecordingFragment back from the saved state.
        if (savedInstanceState != null) return

        val frag = RecordingFragment()
        val transaction = supportFragmentManager.beginTransaction()

        // The fragment is tagged with its class name, so it can later be found by that tag.
        transaction.add(R.id.container_main, frag, frag::class.java.name)

        transaction.commit()
    }

}
