/*
 * Exercises MainActivity's eight text fields. The choose button starts ChooseActivity with the
 * non-empty entries URL-encoded and keyed by field index, shows a toast instead when only one is
 * filled, and records each started set so that HistoryActivity lists it decoded. Tapping a slot
 * button focuses its field and shows the keyboard, and tapping the background hides it.
 */
package kr.co.daltalio.ppobaju;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import java.util.HashMap;
import java.util.Map;
import kr.co.daltalio.ppobaju.history.HistoryActivity;
import kr.co.daltalio.ppobaju.ui.ChooseActivity;
import kr.co.daltalio.ppobaju.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A field initializer, so the new instance JUnit makes for each test gives every test a fresh
     * activity.
     */
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    private Intent choose(String... entries) {
        int[] ids = {R.id.ev_text0, R.id.ev_text1, R.id.ev_text2, R.id.ev_text3,
                R.id.ev_text4, R.id.ev_text5, R.id.ev_text6, R.id.ev_text7};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) main.findViewById(ids[i])).setText(i < entries.length ? entries[i] : "");
        }
        main.findViewById(R.id.tv_choose).performClick();
        // Null when the button started nothing, as in the one-entry case.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void slotButtonFocusesItsFieldAndBackgroundHidesKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) main.getSystemService(Context.INPUT_METHOD_SERVICE);
        main.findViewById(R.id.iv_voBtn3).performClick();
        assertTrue(main.findViewById(R.id.ev_text3).hasFocus());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        main.findViewById(R.id.main_layout).performClick();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void twoEntriesOpenChooseWithEncodedEntriesKeyedBySlot() {
        // Slots 0 and 3 are filled; URL encoding turns the space into "+" and "&" into "%26", and
        // the empty slots 1 and 2 are left out.
        Intent next = choose("a b", "", "", "c&d");
        assertEquals(ChooseActivity.class.getName(), next.getComponent().getClassName());
        Map<Integer, String> expected = new HashMap<>();
        expected.put(0, "a+b");
        expected.put(3, "c%26d");
        assertEquals(expected, next.getSerializableExtra("chooseMap"));
    }

    @Test
    public void oneEntryOnlyShowsTheMessage() {
        assertNull(choose("", "alone"));
        assertEquals(main.getString(R.string.msg_two), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyShowsEachChosenSetDecoded() {
        // Two started sets; choose() clears the unused fields, so the second set holds only slots
        // 1 to 3.
        choose("a b", "", "c&d");
        choose("", "x", "y", "z");
        main.findViewById(R.id.ib_history).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ListView list = Robolectric.buildActivity(HistoryActivity.class, next).setup().get()
                .findViewById(R.id.lv_history);
        assertEquals(2, list.getCount());
        // Oldest first, with entries decoded and joined by ", ".
        assertEquals("a b, c&d", list.getItemAtPosition(0));
        assertEquals("x, y, z", list.getItemAtPosition(1));
    }

    @Test
    public void historyWithNothingSavedIsEmpty() {
        // No extras are needed, and with nothing saved the store's empty string yields no rows.
        ListView list = Robolectric.buildActivity(HistoryActivity.class).setup().get()
                .findViewById(R.id.lv_history);
        assertEquals(0, list.getCount());
    }
}
