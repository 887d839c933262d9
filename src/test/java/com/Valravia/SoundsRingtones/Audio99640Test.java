/*
 * Starts the list screen through Host and reads the rows back through the list's adapter, checking
 * that the three bundled sounds appear in order with their titles.
 */
package com.Valravia.SoundsRingtones;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio99640Test {
    @Test
    public void startsAndListsTheBundledSounds() throws Exception {
        Host host = new Host();
        Audio99640 activity = host.start();
        ListView list = activity.getListView();
        // One row for each bundled sound, and no more.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Low Tone", ((AudioItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals("High Tone", ((AudioItem) list.getAdapter().getItem(1)).getTitle());
        assertEquals("Chime Tone", ((AudioItem) list.getAdapter().getItem(2)).getTitle());
    }
}
