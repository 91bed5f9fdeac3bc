package com.cyreno.alarm;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** The stored alarms, a JSON array of AlarmEntry.json() in Prefs' file. */
final class AlarmStore {
  /**
   * A missing preference gives an empty list. A parse error stops reading at that point and keeps
   * the entries already read.
   */
  static List<AlarmEntry> all(Context c){List<AlarmEntry> out=new ArrayList<>(); try{JSONArray a=new JSONArray(Prefs.get(c).getString("alarms","[]")); for(int i=0;i<a.length();i++)out.add(AlarmEntry.from(a.getJSONObject(i)));}catch(Exception ignored){} return out;}
  /**
   * An entry whose json() throws ends the loop, and the array written holds only the entries
   * before it.
   */
  static void write(Context c,List<AlarmEntry> alarms){JSONArray a=new JSONArray(); try{for(AlarmEntry e:alarms)a.put(e.json());}catch(Exception ignored){} Prefs.get(c).edit().putString("alarms",a.toString()).apply();}
  static AlarmEntry get(Context c,int id){for(AlarmEntry e:all(c))if(e.id==id)return e; return null;}
  /** The earliest enabled alarm, or null. */
  static AlarmEntry next(Context c){AlarmEntry n=null; for(AlarmEntry e:all(c))if(e.enabled&&(n==null||e.at<n.at))n=e; return n;}
  static int activeCount(Context c){int n=0; for(AlarmEntry e:all(c))if(e.enabled)n++; return n;}
  /**
   * Every entry with the id is changed. An unknown id writes the list back unchanged.
   */
  static void setEnabled(Context c,int id,boolean enabled){List<AlarmEntry> l=all(c); for(AlarmEntry e:l)if(e.id==id)e.enabled=enabled; write(c,l);}
  /** A null id adds an alarm under a new id, one above the highest; saving always enables it. */
  static AlarmEntry save(Context c,Integer id,long at,String repeat,String label){List<AlarmEntry> l=all(c); int next=1; for(AlarmEntry e:l)next=Math.max(next,e.id+1); AlarmEntry saved=new AlarmEntry(id==null?next:id,at,repeat,label,true); int i=0; while(i<l.size()&&l.get(i).id!=saved.id)i++; if(i<l.size())l.set(i,saved); else l.add(saved); write(c,l); return saved;}
}
