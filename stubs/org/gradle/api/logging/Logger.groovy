/*
 * Stand-in for Gradle's Logger (no Gradle runtime is served here): prints each message.
 */
package org.gradle.api.logging

class Logger {
  void info(String message) { println message }
  void lifecycle(String message) { println message }
}
