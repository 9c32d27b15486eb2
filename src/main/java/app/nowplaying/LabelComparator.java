/*
 * Orders JSON rows by their "label" text, ignoring case. A row without a label reads as an empty
 * string and sorts first.
 */
package app.nowplaying;

import java.util.Comparator;

import org.json.JSONObject;

public final class LabelComparator implements Comparator<JSONObject> {
  @Override public int compare(JSONObject a, JSONObject b) {
    String la = a.optString("label"), lb = b.optString("label");
    return la.compareToIgnoreCase(lb);
  }
}
