/*
 * Lists a channel read from rss.xml, long-presses its second row and checks the two-item dialog
 * that opens. Item 0 puts the entry's link on the clipboard, and item 1 puts its title followed by
 * base + "rss.xml".
 */
package com.syrilor.foo.simplerssreaderpro;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Long-pressing an entry: copy its URL, or its title and description. */
public class ContextMenuTest extends AppTestBase {

    @Test
    public void longPressOnTheSecondEntryCopiesItsUrlThenItsTitleAndDescription() throws Exception {
        Utiles.socialId = "*";
        MainActivity main = list(base + "rss.xml");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);

        AlertDialog menu = longPress(main, 1);
        assertEquals(2, menu.getListView().getAdapter().getCount());
        assertEquals(main.getString(R.string.copy_url), menu.getListView().getAdapter().getItem(0).toString());
        // Robolectric's clickOnItem runs the dialog's item listener directly, so the clipboard is
        // filled without idling.
        shadowOf(menu).clickOnItem(0);
        assertEquals(base + "alpha/3", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Uses a fresh long press, so the second choice is checked on a newly shown dialog.
        shadowOf(longPress(main, 1)).clickOnItem(1);
        assertEquals("Harbour opens again " + base + "rss.xml", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    static AlertDialog longPress(MainActivity main, int row) throws Exception {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so the row
        // must already be on screen.
        rows(main).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        // The dialog is shown from the long click's handler, so it only counts as latest after the
        // looper runs.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
