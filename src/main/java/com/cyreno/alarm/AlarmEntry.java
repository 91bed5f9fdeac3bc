/*
 * Holds one alarm and converts it to and from JSON; the constructor normalises repeat and label.
 */
package com.cyreno.alarm;

import org.json.JSONObject;

final class AlarmEntry {
  final int id; long at; String repeat,label; boolean enabled;
  /**
   * Any repeat other than "today", including null, becomes "daily"; a null or blank label becomes
   * "Fajr alarm".
   */
  AlarmEntry(int id,long at,String repeat,String label,boolean enabled){this.id=id;this.at=at;this.repeat="today".equals(repeat)?"today":"daily";this.label=label==null||label.trim().isEmpty()?"Fajr alarm":label.trim();this.enabled=enabled;}
  JSONObject json() throws Exception{return new JSONObject().put("id",id).put("at",at).put("repeat",repeat).put("label",label).put("enabled",enabled);} 
  /**
   * A missing id becomes 0, and a missing enabled flag becomes true.
   */
  static AlarmEntry from(JSONObject o){return new AlarmEntry(o.optInt("id"),o.optLong("at"),o.optString("repeat","daily"),o.optString("label","Fajr alarm"),o.optBoolean("enabled",true));} 
}
