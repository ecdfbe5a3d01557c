/*
 * Finds one JavaPOS registry entry when constructed, then answers its property values as text,
 * with typed defaults. The constructor tries up to three keys in turn. If none matches, it throws
 * JPOS_E_NOEXIST, so every constructed instance holds an entry.
 */
package com.wn.retail.jpos113;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.loader.JposServiceLoader;

/**
 * The configuration of a service, a device or a port: one entry of the JavaPOS
 * registry (jpos.xml). The key names an entry exactly, or has the form
 * "service.&lt;logicalName&gt;" or "service.&lt;Category&gt;.&lt;logicalName&gt;".
 */
public class OSServiceConfiguration {

  private final String keyName;
  private final JposEntry entry;

  public OSServiceConfiguration(String keyName) throws JposException {
    this.keyName = keyName;
    JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
    JposEntry found = registry.getJposEntry(keyName);
    if (found == null && keyName.startsWith("service.")) {
      String name = keyName.substring("service.".length());
      found = registry.getJposEntry(name);
      // Example: "service.Scanner.ScannerA" is tried as given, then as "Scanner.ScannerA", then as
      // "ScannerA"; the text is cut at the first dot only.
      if (found == null && name.indexOf('.') >= 0)
        found = registry.getJposEntry(name.substring(name.indexOf('.') + 1));
    }
    if (found == null)
      throw new JposException(JposConst.JPOS_E_NOEXIST, "no configuration entry found for '" + keyName + "'");
    entry = found;
  }

  public String getKeyName() {
    return keyName;
  }

  public JposEntry getJposEntry() {
    return entry;
  }

  public String getValue(String key) {
    Object value = entry.getPropertyValue(key);
    // An absent property gives null; a value that is not a string is turned into text with
    // toString.
    return value == null ? null : value.toString();
  }

  public String getOptionalValue(String key, String defaultValue) {
    String value = getValue(key);
    return value == null ? defaultValue : value;
  }

  public boolean getOptionalValue(String key, boolean defaultValue) {
    String value = getValue(key);
    // A present value other than "true" (ignoring case, after trimming) gives false, not the
    // default.
    return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
  }
}
