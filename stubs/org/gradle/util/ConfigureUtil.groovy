/*
 * Stand-in for Gradle's ConfigureUtil (no Gradle runtime is served here): runs a configuration
 * closure as Gradle does, with the target as its delegate, delegate first.
 */
package org.gradle.util

class ConfigureUtil {
  static <T> T configure(Closure closure, T target) {
    Closure configuration = (Closure) closure.clone()
    configuration.resolveStrategy = Closure.DELEGATE_FIRST
    configuration.delegate = target
    configuration.call(target)
    return target
  }
}
