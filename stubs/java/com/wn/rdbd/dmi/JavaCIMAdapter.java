/*
 * Stand-in for the maker's client of its management (CIM/DMI) server, which is not
 * available here. It is never enabled: getEnabled() answers false, so the services
 * run with CIM reporting off; the other calls do nothing.
 */
package com.wn.rdbd.dmi;

public class JavaCIMAdapter {

  public JavaCIMAdapter(String cimGroupName, String logicalName) {
  }

  public boolean getEnabled() {
    return false;
  }

  public void dispose() {
  }

  public void addMonitoringEntry(int severity, int code, int codeExt, String text, String textExt) {
  }

  public void setInventoryEntry(String field, String value) {
  }

  public void updateInventoryEntries() {
  }
}
