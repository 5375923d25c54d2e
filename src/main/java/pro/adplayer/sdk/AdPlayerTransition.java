package pro.adplayer.sdk;

import android.support.annotation.Nullable;

/**
 * The side an ad enters from, as given by the adPlayerProTransition attribute.
 */
public enum AdPlayerTransition {
  TOP, BOTTOM, LEFT, RIGHT;

  /**
   * The transition named by value, in any letter case; null for null or an unknown name.
   */
  @Nullable public static AdPlayerTransition fromString(@Nullable String value) {
    for (AdPlayerTransition transition : values()) {
      if (transition.name().equalsIgnoreCase(value)) {
        return transition;
      }
    }
    return null;
  }
}
