package jp.co.meldatra.android.air_fix

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val frag = RecordingFragment()
        val transaction = supportFragmentManager.beginTransaction()

        // The class name doubles as the tag, so findFragmentByTag with that name can locate the
        // fragment.
        transaction.add(R.id.container_main, frag, frag::class.java.name)

        transaction.commit()
    }

}
