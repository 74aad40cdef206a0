package com.dallator.cnArcher.features.legal;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dallator.cnArcher.R;

/**
 * Lists the legal pages. A tap opens the page in LegalContentActivity: the first row the terms and
 * conditions ("Message" 1), the second the software licences ("Message" 2).
 */
public class LegalActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.legal);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.terms_and_conditions), getString(R.string.software_licences)}));
        listView.setOnItemClickListener((parent, view, position, id) ->
                startActivity(new Intent(this, LegalContentActivity.class).putExtra("Message", position + 1)));
        setContentView(listView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow finishes this activity, returning to the drawer screen that opened it.
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
