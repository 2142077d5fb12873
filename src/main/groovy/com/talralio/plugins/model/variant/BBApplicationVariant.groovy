/*
 * The parts of an app variant that the integrators edit: its Application class (none when the app
 * has none), its main activities, its manifests and its package name.
 */
package com.talralio.plugins.model.variant

import com.talralio.plugins.model.AndroidFile

class BBApplicationVariant {
  AndroidFile application
  List<AndroidFile> main_activities = []
  List<AndroidFile> manifests = []
  String package_name
}
