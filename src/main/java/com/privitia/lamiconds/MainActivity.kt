package com.privitia.lamiconds

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import mcpe.tnt.addons.R

/** The start: its layout holds the navigation host, which opens the catalog. */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
