/*
 * The plugin that Gradle applies to an Android app project (id com.talralio). It configures the
 * Gradle model, builds the app's variant from the main source set, integrates the SDK into it when
 * Shared.TALRALIO_INTEGRATE_SDK is on, and then handles its manifests for tests.
 */
package com.talralio.plugins

import com.android.build.gradle.AppExtension
import com.talralio.plugins.integrator.SDKIntegrator
import com.talralio.plugins.integrator.TestIntegrator
import com.talralio.plugins.model.AndroidFile
import com.talralio.plugins.model.variant.BBApplicationVariant
import org.gradle.api.Plugin
import org.gradle.api.Project

class TalraLioPlugin implements Plugin<Project> {

  void apply(Project project) {
    Shared.Log = project.logger
    SDKIntegrator.configureSDKVersion(project)
    SDKIntegrator.configureAssets(project)
    SDKIntegrator.configureDependencies(project)
    SDKIntegrator.configureDex(project)

    AppExtension androidProperties = project.properties['android']
    BBApplicationVariant processedAppVariant = buildVariant(androidProperties.sourceSets.main)
    // The SDK dependency is added only when integrating, and the injected code needs it.
    if (Shared.TALRALIO_INTEGRATE_SDK) {
      SDKIntegrator.injectApplication(processedAppVariant)
      SDKIntegrator.injectManifests(processedAppVariant)
      androidProperties.buildTypes.each { SDKIntegrator.injectProguardFiles(it) }
    }
    TestIntegrator.modifyManifests(processedAppVariant)
  }

  private static BBApplicationVariant buildVariant(def mainSourceSet) {
    File manifestFile = mainSourceSet.manifest.srcFile
    def manifest = new XmlSlurper(false, false).parse(manifestFile)
    String packageName = manifest.@package
    def application = manifest.application
    List<File> sourceDirs = mainSourceSet.java.srcDirs
    return new BBApplicationVariant(
      manifests: [new AndroidFile(absolute_path: manifestFile.absolutePath)],
      package_name: packageName,
      application: sourceFile(sourceDirs, packageName, application.'@android:name'.text()),
      main_activities: application.activity.findAll { activity ->
        activity.'intent-filter'.action.any { it.'@android:name' == 'android.intent.action.MAIN' }
      }.collect { sourceFile(sourceDirs, packageName, it.'@android:name'.text()) }.findAll()
    )
  }

  /** The .java or .kt source of a manifest class name; a leading '.' or a bare name is in the package. */
  private static AndroidFile sourceFile(List<File> sourceDirs, String packageName, String className) {
    if (!className) return null
    String fullName = className.startsWith('.') ? packageName + className : className.contains('.') ? className : "${packageName}.${className}"
    String path = fullName.replace('.', '/')
    File source = sourceDirs.collectMany { dir -> ['.java', '.kt'].collect { new File(dir, path + it) } }.find { it.file }
    return source ? new AndroidFile(absolute_path: source.absolutePath) : null
  }
}
