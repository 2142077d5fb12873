/*
 * Does Gradle's part for an app folder: creates the project model (the stand-in in stubs/), sets
 * what the app's build script would, applies the plugin by its id and prints the resulting model.
 * Usage: Example <app folder> [minSdkVersion]
 */
package com.talralio.plugins.example

import com.android.build.gradle.AppExtension
import org.gradle.api.Project

class Example {
  static void main(String[] args) {
    Project project = new Project(new File(args[0]))
    AppExtension android = project.properties['android']
    if (args.length > 1) android.defaultConfig.minSdkVersion(args[1] as int)
    android.buildTypes.find { it.name == 'release' }.proguardFile('proguard-rules.pro')

    project.apply(plugin: 'com.talralio')

    println 'repositories:'
    project.repositories.each { println "  ${it}" }
    println 'dependencies:'
    project.configurations.each { configuration, dependencies -> dependencies.each { println "  ${configuration} ${it}" } }
    println "minSdkVersion: ${android.defaultConfig.minSdkVersion?.apiLevel}"
    println "multiDexEnabled: ${android.defaultConfig.multiDexEnabled}"
    println "dex javaMaxHeapSize: ${android.dexOptions.javaMaxHeapSize}"
    println "assets folders: ${android.sourceSets.main.assets.srcDirs}"
    android.buildTypes.each { println "${it.name} proguardFiles: ${it.proguardFiles}" }
  }
}
