/*
 * An empty frame layout whose only constructor is protected.
 */
package pro.adplayer.sdk;

import android.widget.FrameLayout;

public class AdPlayerView extends FrameLayout {

  protected AdPlayerView() {
    super(null);
  }
}
