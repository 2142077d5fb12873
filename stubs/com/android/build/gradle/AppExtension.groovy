/*
 * Stand-in for the Android Gradle plugin's "android" extension of an app project (the plugin's
 * jars need a Gradle runtime, which is not served here): defaultConfig, the main source set at the
 * plugin's default folders, dexOptions and the debug and release build types.
 */
package com.android.build.gradle

import com.android.builder.model.ApiVersion
import com.android.builder.model.BuildType
import org.gradle.api.Project
import org.gradle.util.ConfigureUtil

class AppExtension {
  final DefaultConfig defaultConfig = new DefaultConfig()
  final SourceSets sourceSets
  final DexOptions dexOptions = new DexOptions()
  final List<BuildType> buildTypes

  AppExtension(Project project) {
    sourceSets = new SourceSets(project)
    buildTypes = [new BuildType('debug', project), new BuildType('release', project)]
  }

  void defaultConfig(Closure closure) { ConfigureUtil.configure(closure, defaultConfig) }

  void sourceSets(Closure closure) { ConfigureUtil.configure(closure, sourceSets) }

  void dexOptions(Closure closure) { ConfigureUtil.configure(closure, dexOptions) }

  static class DefaultConfig {
    /** Null while the build script sets none. */
    ApiVersion minSdkVersion
    Boolean multiDexEnabled

    void minSdkVersion(int apiLevel) { minSdkVersion = new ApiVersion(apiLevel) }

    void multiDexEnabled(boolean enabled) { multiDexEnabled = enabled }
  }

  static class DexOptions {
    String javaMaxHeapSize

    void javaMaxHeapSize(String size) { javaMaxHeapSize = size }
  }

  static class SourceDirectorySet {
    final List<File> srcDirs = []
    private final Project project

    SourceDirectorySet(Project project, String defaultDir) {
      this.project = project
      srcDir(defaultDir)
    }

    void srcDir(Object dir) { srcDirs << project.file(dir) }
  }

  static class SourceSet {
    final Map<String, File> manifest
    final SourceDirectorySet java
    final SourceDirectorySet assets

    SourceSet(Project project) {
      manifest = [srcFile: project.file('src/main/AndroidManifest.xml')]
      java = new SourceDirectorySet(project, 'src/main/java')
      assets = new SourceDirectorySet(project, 'src/main/assets')
    }

    void assets(Closure closure) { ConfigureUtil.configure(closure, assets) }
  }

  static class SourceSets {
    final SourceSet main

    SourceSets(Project project) { main = new SourceSet(project) }

    void main(Closure closure) { ConfigureUtil.configure(closure, main) }
  }
}
