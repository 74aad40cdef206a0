/*
 * Serves as the final notes step of the install flow. Typed notes are trimmed and set on the
 * installSummary inherited from BaseDrawerActivity. The next screen then opens with that summary,
 * the work order id and the SM type passed along. The notes travel only in the intent, and nothing
 * here writes them to the database.
 */
package com.dallator.cnArcher.features.notes

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.dallator.cnArcher.R
import com.dallator.cnArcher.activities.BaseDrawerActivity
import com.dallator.cnArcher.features.installsummary.InstallationSummary
import com.dallator.cnArcher.features.quickalign.QuickAlignSummaryActivity

class InstallerNotesScreen : BaseDrawerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installer_notes)
    }
    override fun onNextButtonInflated(button: Button) {
        button.text = getString(R.string.finish_install)
    }

    override fun onNextButtonClicked(v: View) {
        val notes = findViewById<EditText>(R.id.etNotes).text.toString()

        saveNotesAndProceed(notes.trim())
    }

    private fun saveNotesAndProceed(notes:String) {

        installSummary.installerNotes = notes

        // Quick-align installs go to QuickAlignSummaryActivity, and every other install goes to
        // InstallationSummary.
        val goTo = if(installSummary.isQuickAlign) QuickAlignSummaryActivity::class.java
        else InstallationSummary::class.java

        Intent(this, goTo).apply {
            putExtra("WorkOrderID", workOrderId)
            putExtra("InstallSummary", installSummary)
            putExtra("SM_TYPE", smType)
            startActivity(this)
        }
    }
}
