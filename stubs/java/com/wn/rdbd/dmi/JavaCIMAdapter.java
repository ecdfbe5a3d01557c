/*
 * Stand-in for the maker's client of its management (CIM/DMI) server, which is not
 * available here. Off unless the system property wn.cim.enabled is true: then getEnabled()
 * answers true, each monitoring entry is written to System.err at once and the inventory
 * entries set since the last updateInventoryEntries() are written on that call, one line
 * each, with the group and logical name; otherwise CIM reporting is off and the calls do nothing.
 */
package com.wn.rdbd.dmi;

import java.util.LinkedHashMap;
import java.util.Map;

public class JavaCIMAdapter {

  private final boolean enabled = Boolean.getBoolean("wn.cim.enabled");
  private final String source;
  private final Map<String, String> inventory = new LinkedHashMap<String, String>();

  public JavaCIMAdapter(String cimGroupName, String logicalName) {
    source = cimGroupName + "." + logicalName;
  }

  public boolean getEnabled() {
    return enabled;
  }

  public void dispose() {
  }

  public synchronized void addMonitoringEntry(int severity, int code, int codeExt, String text, String textExt) {
    if (enabled)
      System.err.println("CIM " + source + " monitoring severity=" + severity + " " + code + " " + codeExt + " " + text + " " + textExt);
  }

  public synchronized void setInventoryEntry(String field, String value) {
    if (enabled)
      inventory.put(field, value);
  }

  public synchronized void updateInventoryEntries() {
    for (Map.Entry<String, String> e : inventory.entrySet())
      System.err.println("CIM " + source + " inventory " + e.getKey() + "=" + e.getValue());
    inventory.clear();
  }
}
