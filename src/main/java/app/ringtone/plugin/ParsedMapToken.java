package app.ringtone.plugin;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

// Type token for parsing product JSON into a map
class ParsedMapToken extends TypeToken<Map<String, Object>> {
  public final RingtonePlugin plugin;

  /**
   * A new token is created for each product parsed in the plugin.
   */
  public ParsedMapToken(RingtonePlugin plugin) {
    this.plugin = plugin;
  }
}
