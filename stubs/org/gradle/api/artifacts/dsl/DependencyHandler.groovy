/*
 * Stand-in for Gradle's dependency handler (no Gradle runtime is served here): it takes
 * "configuration(notation)" and "configuration(notation) { ... }" for the project's configurations
 * only, and throws MissingMethodException for any other, as Gradle does.
 */
package org.gradle.api.artifacts.dsl

import org.gradle.util.ConfigureUtil

class DependencyHandler {
  private final Map<String, List<Dependency>> configurations

  DependencyHandler(Map<String, List<Dependency>> configurations) { this.configurations = configurations }

  def methodMissing(String name, def args) {
    Object[] arguments = args
    if (!configurations.containsKey(name) || arguments.length == 0 || arguments.length > 2) {
      throw new MissingMethodException(name, DependencyHandler, arguments)
    }
    Dependency dependency = new Dependency(arguments[0].toString())
    if (arguments.length == 2) ConfigureUtil.configure((Closure) arguments[1], dependency)
    configurations[name] << dependency
    return dependency
  }

  static class Dependency {
    String group, name, version, ext
    /** A notation with @ext asks for that artifact alone, so it is not transitive unless told. */
    boolean transitive

    Dependency(String notation) {
      List<String> parts = notation.split('@', 2) as List
      (group, name, version) = parts[0].split(':') as List
      ext = parts[1]
      transitive = ext == null
    }

    String toString() { "${group}:${name}:${version}${ext ? '@' + ext : ''} (transitive: ${transitive})" }
  }
}
