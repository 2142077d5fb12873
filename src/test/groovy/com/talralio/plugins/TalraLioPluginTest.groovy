/*
 * Applies the plugin by its id through Project.apply to a temporary app folder holding a manifest,
 * an Application class and a main activity. It then checks the files and the model that the plugin
 * leaves behind.
 */
package com.talralio.plugins

import com.android.build.gradle.AppExtension
import org.gradle.api.Project
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class TalraLioPluginTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder()

  @Before
  void reset() {
    // The Shared flags are static and persist across tests in one JVM, so each test starts with
    // integration on, multidex off and SDK version '+'.
    Shared.TALRALIO_INTEGRATE_SDK = true
    Shared.TALRALIO_ENABLE_MULTIDEX = false
    Shared.TALRALIO_ANDROID_SDK_VERSION = '+'
  }

  File write(String path, String text) {
    File file = new File(folder.root, path)
    file.parentFile.mkdirs()
    file.text = text
    return file
  }

  @Test
  void appliedByItsIdThePluginIntegratesTheSdkIntoTheApp() {
    // '.App' starts with a dot, so it resolves to com.example.App and is found as
    // src/main/java/com/example/App.java. The MAIN action marks MainActivity as a main activity.
    File manifest = write('src/main/AndroidManifest.xml', '''<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example">
  <application android:name=".App">
    <activity android:name=".MainActivity">
      <intent-filter><action android:name="android.intent.action.MAIN"/></intent-filter>
    </activity>
  </application>
</manifest>''')
    File application = write('src/main/java/com/example/App.java',
      'package com.example;\npublic class App extends Application {\n  public void onCreate() {\n    super.onCreate();\n  }\n}\n')
    write('src/main/java/com/example/MainActivity.java', 'package com.example;')
    Project project = new Project(folder.root)
    AppExtension android = project.properties['android']
    // 9 is below 11, so the assertion below expects the plugin to have raised it to 11.
    android.defaultConfig.minSdkVersion(9)

    project.apply(plugin: 'com.talralio')

    assertTrue(application.text.contains('    super.onCreate();\n    TalraLio.setup(this);\n'))
    assertTrue(manifest.text.contains('<uses-permission android:name="android.permission.INTERNET"/>'))
    assertEquals(11, android.defaultConfig.minSdkVersion.apiLevel)
    // The dependency is written as '+@aar' yet is transitive. Dependency makes @ notations
    // non-transitive unless a closure sets it.
    assertEquals(['com.talralio:sdk:+@aar (transitive: true)'], project.configurations.compile*.toString())
  }
}
