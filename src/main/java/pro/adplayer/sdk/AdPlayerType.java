package pro.adplayer.sdk;

import android.support.annotation.Nullable;

/**
 * The kind of ad a player shows, as given by the adPlayerProType attribute.
 */
public enum AdPlayerType {
  VIDEO, BANNER;

  /**
   * The type named by value, in any letter case; null for null or an unknown name.
   */
  @Nullable public static AdPlayerType fromString(@Nullable String value) {
    for (AdPlayerType type : values()) {
      if (type.name().equalsIgnoreCase(value)) {
        return type;
      }
    }
    return null;
  }
}
