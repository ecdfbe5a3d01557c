/*
 * Makes the custom charsets available to java.nio through the CharsetProvider service. It keeps
 * two static maps, filled once when the class loads: one from canonical name to charset, and one
 * from lower-cased name or alias to canonical name. Lookups go through the second map into the
 * first.
 */
package com.wn.retail.jpos.cs;

import java.nio.charset.Charset;
import java.nio.charset.spi.CharsetProvider;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class WNCharsetProvider extends CharsetProvider {
    private static Map<String, Charset> supportedCharsets = new HashMap<String, Charset>();
    private static Map<String, String> supportedCharsetsName = new HashMap<String, String>();

    static {
        addCharset(new WNCp864());
    }

    public Iterator<Charset> charsets() {
        return Collections.unmodifiableCollection(supportedCharsets.values()).iterator();
    }

    public Charset charsetForName(String charsetName) {
        // Lower-cases the requested name, so lookups ignore case; an unknown name yields null from
        // both maps.
        return supportedCharsets.get((String) supportedCharsetsName.get(charsetName.toLowerCase()));
    }

    private static void addCharset(Charset cs) {
        String csName = cs.name();

        supportedCharsets.put(csName, cs);
        supportedCharsetsName.put(csName.toLowerCase(), csName);
        Iterator alias = cs.aliases().iterator();
        while (alias.hasNext())
            supportedCharsetsName.put(alias.next().toString().toLowerCase(), csName);
    }

}
