/*
 * Builds an activity holding two ItemSettingsView rows and an AdPlayer, each made from a
 * Robolectric attribute set in place of layout inflation. It prints what the AdPlayer read from
 * its attributes and where it placed itself, then passes the screen to Launch. Native graphics
 * mode makes drawing go through real Android graphics code rather than shadows.
 */
package launch;

import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.galtalin.R;
import com.galtalin.view.widget.ItemSettingsView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import pro.adplayer.sdk.AdPlayer;

/**
 * ItemSettingsView and AdPlayer made from XML attributes, as a layout makes them; prints what they
 * show. Left out of the default run: <pre>mvn -q test -Dtest=ViewsExample</pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewsExample {

    @Test
    public void show() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Width and height are in pixels. This row sets every attribute, with the icon given as a
        // resource reference. The next row sets only the title, so it shows the view's defaults.
        root.addView(new ItemSettingsView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.title, "Ringtones")
                .addAttribute(R.attr.subtitle, "Cut a part of a song").addAttribute(R.attr.icon, "@drawable/ic_play")
                .addAttribute(R.attr.showIcon, "true").build()), LinearLayout.LayoutParams.MATCH_PARENT, 160);
        root.addView(new ItemSettingsView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.title, "About")
                .build()), LinearLayout.LayoutParams.MATCH_PARENT, 160);
        FrameLayout frame = new FrameLayout(activity);
        AdPlayer player = new AdPlayer(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.adPlayerProKey, "home")
                .addAttribute(R.attr.adPlayerProType, "video").addAttribute(R.attr.adPlayerProTransition, "left").build());
        // Adding the view sets these params on AdPlayer. As AdPlayerTest shows, AdPlayer may then
        // replace the TOP|START gravity according to its transition.
        frame.addView(player, new FrameLayout.LayoutParams(200, 100, Gravity.TOP | Gravity.START));
        root.addView(frame, LinearLayout.LayoutParams.MATCH_PARENT, 300);
        activity.setContentView(root);
        // Runs the tasks queued on the main looper, so attachment work is done before the player's
        // state is read.
        ShadowLooper.idleMainLooper();
        // The gravity is printed in hex; Gravity.CENTER, for example, prints as 0x11.
        System.out.println("AdPlayer key " + player.getAdPlayerProKey() + ", type " + player.getAdPlayerProType()
                + ", transition " + player.getAdPlayerProTransition() + ", gravity 0x"
                + Integer.toHexString(((FrameLayout.LayoutParams) player.getLayoutParams()).gravity));
        Launch.show(activity, "ViewsExample");
    }
}
