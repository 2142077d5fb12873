/*
 * Settings and helpers shared by the integrators. The flags come from environment variables of the
 * same names (on when "true"); they are not final, so the plugin's tests can set them.
 */
package com.talralio.plugins

import com.talralio.plugins.model.AndroidFile
import org.gradle.api.logging.Logger
import org.w3c.dom.Element

class Shared {

  static final String UTF_8 = 'UTF-8'
  static final String TALRALIO_ASSETS_DIR_NAME = 'talralio-assets'

  static boolean TALRALIO_INTEGRATE_SDK = System.getenv('TALRALIO_INTEGRATE_SDK') == 'true'
  static boolean TALRALIO_ENABLE_MULTIDEX = System.getenv('TALRALIO_ENABLE_MULTIDEX') == 'true'
  static boolean TALRALIO_IS_TEST = System.getenv('TALRALIO_IS_TEST') == 'true'
  static String TALRALIO_ANDROID_SDK_VERSION = System.getenv('TALRALIO_ANDROID_SDK_VERSION') ?: '+'

  /** The Gradle logger, set by the plugin when it is applied. */
  static Logger Log
  /** Manifest path to manifest, for the manifests already handled. */
  static Map<String, AndroidFile> modifiedManifests = [:]

  /**
   * Adds <uses-permission android:name="name"/> to the manifest root unless one has that name;
   * true when the document changed.
   */
  static boolean addUserPermission(Element root, String name) {
    if (userPermissions(root, name)) return false
    Element permission = root.ownerDocument.createElement('uses-permission')
    permission.setAttributeNS(root.lookupNamespaceURI('android'), 'android:name', name)
    root.appendChild(permission)
    return true
  }

  /**
   * Removes every <uses-permission> of the manifest root that has that name; true when the document
   * changed.
   */
  static boolean removeUserPermission(Element root, String name) {
    List<Element> permissions = userPermissions(root, name)
    permissions.each { root.removeChild(it) }
    return !permissions.isEmpty()
  }

  private static List<Element> userPermissions(Element root, String name) {
    (0..<root.childNodes.length).collect { root.childNodes.item(it) }.findAll {
      it instanceof Element && it.tagName == 'uses-permission' && it.getAttribute('android:name') == name
    }
  }
}
