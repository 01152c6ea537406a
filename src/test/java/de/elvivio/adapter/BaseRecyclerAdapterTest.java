/*
 * Tests the base recycler adapter under Robolectric through a minimal text adapter on a real
 * RecyclerView with a linear layout manager. The test clicks the second row, then expects the
 * click listener to get that row's item and the adapter to mark position 1 as selected. It then
 * removes an item through the data set alone and lays out again, to see the list shrink.
 */
package de.elvivio.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseRecyclerAdapterTest {

    private static class TextAdapter extends BaseRecyclerAdapter<String> {
        @Override
        public View inflateItemView(int viewType, ViewGroup parent) {
            return new TextView(parent.getContext());
        }

        @Override
        public void fillItemView(BaseViewHolder<String> holder) {
            ((TextView) holder.itemView).setText(holder.getItem());
        }
    }

    /**
     * The list is attached to no window, so nothing lays it out on its own; this pass at 300 by
     * 600 px creates the row children.
     */
    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 600);
    }

    @Test
    public void rowClicksSelectAndReportTheItemAndDataSetChangesShow() {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        TextAdapter adapter = new TextAdapter();
        adapter.setDataSet(new RecyclerAdapterDataSet<>(adapter, Arrays.asList("a", "b", "c")));
        List<String> clicked = new ArrayList<>();
        adapter.setOnItemClickListener(holder -> clicked.add(holder.getItem()));
        list.setAdapter(adapter);
        layout(list);

        // Child 1 is row "b", since all three short rows fit into the 600 px.
        list.getChildAt(1).performClick();
        assertEquals(Collections.singletonList("b"), clicked);
        assertTrue(adapter.isItemSelected(1));

        // No notify call is made here, so two rows starting with "b" after the new layout show
        // that the data set itself tells the adapter.
        adapter.getDataSet().removeAll(Collections.singleton("a"));
        layout(list);
        assertEquals(2, list.getChildCount());
        assertEquals("b", ((TextView) list.getChildAt(0)).getText().toString());
    }
}
