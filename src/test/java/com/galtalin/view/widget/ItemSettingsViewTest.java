/*
 * Builds ItemSettingsView from attribute sets and checks its title, subtitle and icon, and where
 * the title is placed. With a subtitle, the title has a 16 dp top margin and no bottom constraint.
 * Without one, the title is constrained to the parent's bottom with a zero top margin. bind()
 * follows the same rule for a new title and subtitle.
 */
package com.galtalin.view.widget;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.galtalin.R;
import com.galtalin.util.ViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItemSettingsViewTest {

    private static ItemSettingsView inflate(Activity activity, String subtitle, String showIcon) {
        // Attributes are passed as strings, as layout XML would give them, with the icon as a
        // drawable reference and showIcon as "true" or "false".
        return new ItemSettingsView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.title, "Ringtones").addAttribute(R.attr.subtitle, subtitle)
                .addAttribute(R.attr.icon, "@drawable/ic_play").addAttribute(R.attr.showIcon, showIcon).build());
    }

    private static void assertShows(ItemSettingsView view, String title, String subtitle, boolean icon, boolean centred) {
        TextView titleView = view.findViewById(R.id.title);
        assertEquals(title, titleView.getText().toString());
        assertEquals(subtitle, ((TextView) view.findViewById(R.id.sub_title)).getText().toString());
        assertEquals(icon, ((ImageView) view.findViewById(R.id.icon)).getDrawable() != null);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) titleView.getLayoutParams();
        // A centred title is tied bottom-to-bottom to the parent; otherwise that constraint is
        // UNSET and the 16 dp top margin applies.
        assertEquals(centred ? ConstraintLayout.LayoutParams.PARENT_ID : ConstraintLayout.LayoutParams.UNSET, params.bottomToBottom);
        assertEquals(centred ? 0 : ViewUtils.dpToPx(16), params.topMargin);
    }

    @Test
    public void showsTitleSubtitleAndIconFromXml() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ItemSettingsView full = inflate(activity, "All audio files", "true");
        assertShows(full, "Ringtones", "All audio files", true, false);
        // An empty subtitle centres the title, just as a missing one does, and showIcon "false"
        // leaves no drawable even though an icon attribute is given.
        assertShows(inflate(activity, "", "false"), "Ringtones", "", false, true);

        // Binding again with no subtitle centres the title; the old subtitle and icon stay
        full.bind("Alarms", null, null);
        assertShows(full, "Alarms", "All audio files", true, true);
        full.bind("Alarms", "Sounds", null);
        assertShows(full, "Alarms", "Sounds", true, false);
    }
}
