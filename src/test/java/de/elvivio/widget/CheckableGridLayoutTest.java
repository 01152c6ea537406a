/*
 * Checks that CheckableGridLayout's checked ids follow the children as they are removed. Three
 * CheckBoxes get ids 1 to 3, and the children at indexes 1 and 2 (ids 2 and 3) are checked.
 */
package de.elvivio.widget;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CheckableGridLayoutTest {

    @Test
    public void removingAChildKeepsTheChecksOnTheOthers() {
        CheckableGridLayout grid = new CheckableGridLayout(RuntimeEnvironment.getApplication());
        for (int id = 1; id <= 3; id++) {
            CheckBox box = new CheckBox(RuntimeEnvironment.getApplication());
            box.setId(id);
            grid.addView(box);
        }
        grid.checkChildAt(1);
        grid.checkChildAt(2);

        // Removes id 2, a checked child; id 3 moves to index 1.
        grid.removeViewAt(1);
        assertEquals(List.of(3), grid.getCheckedChildrenIds());
        // Removes id 1, which is unchecked; id 3 moves to index 0 and must stay checked.
        grid.removeViewAt(0);
        assertEquals(List.of(3), grid.getCheckedChildrenIds());
    }
}
