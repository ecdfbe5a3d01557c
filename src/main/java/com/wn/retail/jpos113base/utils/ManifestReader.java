package com.wn.retail.jpos113base.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads the main attributes of the manifest of the jar (or class folder) a class was loaded from.
 */
public class ManifestReader {

  /** @return the attribute's value, "" when there is no such attribute or manifest */
  public static String getAttributesValue(Class<?> cls, String attributeName) {
    try {
      URL location = cls.getProtectionDomain().getCodeSource().getLocation();
      File file = new File(location.toURI());
      Manifest manifest;
      if (file.isDirectory()) {
        InputStream in = new FileInputStream(new File(file, JarFile.MANIFEST_NAME));
        try {
          manifest = new Manifest(in);
        } finally {
          in.close();
        }
      } else {
        JarFile jar = new JarFile(file);
        try {
          manifest = jar.getManifest();
        } finally {
          jar.close();
        }
      }
      String value = manifest.getMainAttributes().getValue(attributeName);
      return value == null ? "" : value;
    } catch (Exception e) {
      return "";
    }
  }
}
