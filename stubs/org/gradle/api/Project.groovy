/*
 * Stand-in for a Gradle project with the Android application plugin applied (no Gradle runtime is
 * served here). It holds only what the plugin calls: the android extension, repositories,
 * dependencies by configuration, the build file and the logger, and applies a plugin by its id as
 * Gradle does.
 */
package org.gradle.api

import com.android.build.gradle.AppExtension
import org.gradle.api.artifacts.dsl.DependencyHandler
import org.gradle.api.artifacts.dsl.DependencyHandler.Dependency
import org.gradle.api.logging.Logger
import org.gradle.util.ConfigureUtil

class Project {
  final File projectDir
  final File buildFile
  final Logger logger = new Logger()
  final Map<String, Object> properties = [:]
  final RepositoryHandler repositories = new RepositoryHandler()
  /** Configuration name to its dependencies, in the order they were added. */
  final Map<String, List<Dependency>> configurations
  final DependencyHandler dependencies

  Project(File projectDir, List<String> configurationNames = ['compile']) {
    this.projectDir = projectDir.absoluteFile
    buildFile = new File(this.projectDir, 'build.gradle')
    configurations = configurationNames.collectEntries { [it, []] }
    dependencies = new DependencyHandler(configurations)
    properties.android = new AppExtension(this)
  }

  File file(Object path) {
    File file = new File(path.toString())
    file.absolute ? file : new File(projectDir, path.toString())
  }

  void repositories(Closure closure) { ConfigureUtil.configure(closure, repositories) }

  void dependencies(Closure closure) { ConfigureUtil.configure(closure, dependencies) }

  /** apply(plugin: id): finds the plugin class through META-INF/gradle-plugins/<id>.properties. */
  void apply(Map<String, ?> options) {
    URL descriptor = Project.classLoader.getResource("META-INF/gradle-plugins/${options.plugin}.properties")
    if (descriptor == null) throw new IllegalArgumentException("Plugin with id '${options.plugin}' not found.")
    Properties pluginProperties = new Properties()
    descriptor.withInputStream { pluginProperties.load(it) }
    Class pluginClass = Class.forName(pluginProperties.getProperty('implementation-class'), true, Project.classLoader)
    ((Plugin) pluginClass.getDeclaredConstructor().newInstance()).apply(this)
  }

  static class Repository {
    String name
    Object url
    void url(Object url) { this.url = url }
    String toString() { "${name}: ${url}" }
  }

  static class RepositoryHandler extends ArrayList<Repository> {
    void jcenter() { add(new Repository(name: 'BintrayJCenter', url: 'https://jcenter.bintray.com/')) }
    void mavenCentral() { add(new Repository(name: 'MavenRepo', url: 'https://repo.maven.apache.org/maven2/')) }
    void maven(Closure closure) { add(ConfigureUtil.configure(closure, new Repository(name: 'maven'))) }
  }
}
