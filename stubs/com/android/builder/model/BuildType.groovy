/*
 * Stand-in for the Android Gradle plugin's BuildType (the plugin's jars need a Gradle runtime,
 * which is not served here): its name and ProGuard files, resolved against the project folder.
 */
package com.android.builder.model

import org.gradle.api.Project

class BuildType {
  final String name
  final List<File> proguardFiles = []
  private final Project project

  BuildType(String name, Project project) {
    this.name = name
    this.project = project
  }

  void proguardFile(Object proguardFile) { proguardFiles << project.file(proguardFile) }
}
