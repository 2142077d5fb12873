/*
 * Stand-in for the Android Gradle plugin's ApiVersion (the plugin's jars need a Gradle runtime,
 * which is not served here).
 */
package com.android.builder.model

class ApiVersion {
  final int apiLevel

  ApiVersion(int apiLevel) { this.apiLevel = apiLevel }
}
