package com.wn.retail.jpos113base.utils;

/**
 * The JavaPOS device service version of a service, from the build number in the
 * manifest attribute "Device-Service-Version" of its jar: 1.13.build.
 */
public class WNManifestReader {

  /** @return 1013000 + build, 0 when the manifest tells no build */
  public static int getDeviceServiceVersion(Class<?> cls) {
    try {
      return 1013000 + Integer.parseInt(ManifestReader.getAttributesValue(cls, "Device-Service-Version").trim()) % 1000;
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
