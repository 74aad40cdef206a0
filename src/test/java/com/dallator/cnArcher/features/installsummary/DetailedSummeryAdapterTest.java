/*
 * Builds the detailed summary adapter over five rows of different kinds. It creates and binds a
 * holder for each row with that row's own view type, then checks the text, visibility and click
 * wiring of each layout. A bare FrameLayout serves as parent, so only the adapter's create and
 * bind calls run, with no RecyclerView.
 */
package com.dallator.cnArcher.features.installsummary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import com.dallator.cnArcher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** The detailed install summary (also the cnPilot and cnRanger summaries) binds each of its row layouts. */
@RunWith(RobolectricTestRunner.class)
public class DetailedSummeryAdapterTest {

    @Test
    public void eachRowTypeBindsItsLayout() {
        // A one-element array lets the lambda record the click.
        boolean[] editClicked = {false};
        // The rows mix the int-first and two-string constructors. The assertions below show which
        // layout fields each one fills.
        List<DetailedSummaryModel> rows = Arrays.asList(
                new DetailedSummaryModel(1, "Device", null),
                new DetailedSummaryModel("MAC", "0A-00-3E-00-00-01"),
                new DetailedSummaryModel("Comments", ""),
                new DetailedSummaryModel(4, "Security", null),
                new DetailedSummaryModel(3, "", "Installed on the north wall"));
        DetailedSummeryAdapter adapter = new DetailedSummeryAdapter(rows, v -> editClicked[0] = true);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());

        View[] views = new View[rows.size()];
        // The holder is created from getItemViewType(i), as a RecyclerView would, so each row gets
        // the layout of its type.
        for (int i = 0; i < rows.size(); i++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            views[i] = holder.itemView;
        }

        assertEquals("Device", text(views[0], R.id.tvHeaderItem));
        assertEquals("MAC", text(views[1], R.id.itemKey));
        assertEquals("0A-00-3E-00-00-01", text(views[1], R.id.itemValue));
        // A row with a value shows its vertical divider. The "Comments" row with an empty value
        // has it INVISIBLE.
        assertEquals(View.VISIBLE, views[1].findViewById(R.id.verticalDivider).getVisibility());
        assertEquals(View.INVISIBLE, views[2].findViewById(R.id.verticalDivider).getVisibility());
        assertEquals("Security", text(views[3], R.id.tvTitle));
        // The edit icon on the row at index 3 must reach the listener passed to the adapter.
        views[3].findViewById(R.id.imgEdit).performClick();
        assertTrue(editClicked[0]);
        assertEquals("Installed on the north wall", text(views[4], R.id.itemValue));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
