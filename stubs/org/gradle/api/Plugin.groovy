/*
 * Stand-in for Gradle's Plugin interface (no Gradle runtime is served here).
 */
package org.gradle.api

interface Plugin<T> {
  void apply(T target)
}
