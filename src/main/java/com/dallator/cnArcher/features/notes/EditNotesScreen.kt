/*
 * Lets the user edit the installer notes of one InstallSummary passed in by intent extra. Saving
 * writes the change to InstallSummaryTable and returns the updated summary with RESULT_OK. Going
 * back returns RESULT_CANCELED. The summary is read in onCreate and must be set before onClick
 * runs.
 */
package com.dallator.cnArcher.features.notes

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.dallator.cnArcher.R
import com.dallator.cnArcher.base.ui.CambiumBaseActivity
import com.dallator.cnArcher.database.InstallSummaryTable
import com.dallator.cnArcher.features.installsummary.InstallSummary

class EditNotesScreen : CambiumBaseActivity() {

    lateinit var summary: InstallSummary

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installer_notes_edit)


        // The "InstallSummary" key must match the key the caller uses and the key put back on
        // save. A missing extra ends the screen with IllegalStateException.
        summary = intent.getParcelableExtra<InstallSummary>("InstallSummary")?: throw IllegalStateException("")

        findViewById<EditText>(R.id.etNotes).setText(summary.installerNotes)
        findViewById<Button>(R.id.btnSave).setOnClickListener(this)
    }

    override fun onBackPressed() {
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    override fun onClick(v: View?) {
        when(v?.id) {
            com.dallator.cnMaestro.installer.R.id.btnSave -> {
                val notes = findViewById<EditText>(R.id.etNotes).text.toString().trim()
                summary.installerNotes = notes
                // The database row is updated before the result is set, so the stored copy and the
                // returned copy carry the same trimmed notes.
                InstallSummaryTable().updateByDbId(summary)
                setResult(Activity.RESULT_OK, Intent().putExtra("InstallSummary", summary))
                finish()
            }
            else -> super.onClick(v)
        }
    }

}
