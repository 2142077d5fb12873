/*
 * Runs each SDKIntegrator step on its own against files and projects in a temporary folder. It
 * covers Java and Kotlin Application edits, a generated MainApplication, the manifest permission,
 * ProGuard rules, minSdkVersion, assets, repositories, dependencies and dex options. Each test
 * starts with integration and multidex off. Several tests run a step twice and compare the text,
 * which pins down that each edit is applied only once.
 */
package com.talralio.plugins.integrator

import com.android.build.gradle.AppExtension
import com.talralio.plugins.Shared
import com.talralio.plugins.model.AndroidFile
import com.talralio.plugins.model.variant.BBApplicationVariant
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class SDKIntegratorTest {

  // The android namespace is what lets the INTERNET permission be added. The '.App' name is
  // replaced when a MainApplication is generated.
  static final String MANIFEST = '''<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example">
  <application android:name=".App"/>
</manifest>'''

  @Rule
  public TemporaryFolder folder = new TemporaryFolder()
  // Collects info messages so that a failure which is only logged can be asserted.
  List<String> logged = []

  @Before
  void reset() {
    Shared.TALRALIO_INTEGRATE_SDK = false
    Shared.TALRALIO_ENABLE_MULTIDEX = false
    Shared.TALRALIO_ANDROID_SDK_VERSION = '+'
    // Only info is overridden, so lifecycle messages still print and are not captured.
    Shared.Log = new Logger() { void info(String message) { logged << message } }
  }

  File write(String path, String text) {
    File file = new File(folder.root, path)
    file.parentFile.mkdirs()
    file.text = text
    return file
  }

  static AndroidFile androidFile(File file) { new AndroidFile(absolute_path: file.absolutePath) }

  // Builds a variant that has only an Application file (no manifests, activities or package name)
  // and returns the file's text after injection.
  String injectApplication(String path, String text) {
    File file = write(path, text)
    SDKIntegrator.injectApplication(new BBApplicationVariant(application: androidFile(file)))
    return file.text
  }

  @Test
  void javaApplicationGetsImportHelperAndSetupAfterSuperOnCreateOnlyOnce() {
    File file = write('App.java', '''package com.example;
public class App extends Application {
    public void onCreate() {
        super.onCreate();
    }
}
''')
    // The same variant is reused, so the second injection sees the already edited file.
    BBApplicationVariant variant = new BBApplicationVariant(application: androidFile(file))
    SDKIntegrator.injectApplication(variant)
    String edited = file.text
    // The import goes after the package line, with a blank line before it. The isTalralioProcess
    // helper becomes the first member, indented with tabs whatever the file itself uses.
    assertTrue(edited.startsWith('package com.example;\n\nimport com.talralio.sdk.TalraLio;\npublic class App extends Application {\n\n\tprivate boolean isTalralioProcess()'))
    // Setup follows super.onCreate() at its indentation, then an early return when
    // isTalralioProcess() is true.
    assertTrue(edited.contains('        super.onCreate();\n        TalraLio.setup(this);\n\t\tif (isTalralioProcess()) {\n\t\t\treturn;\n\t\t}\n    }'))

    // A second injection must leave the file unchanged byte for byte.
    SDKIntegrator.injectApplication(variant)
    assertEquals(edited, file.text)
  }

  @Test
  void javaApplicationWithoutSuperOnCreateGetsGeneratedOnCreate() {
    String edited = injectApplication('App.java', 'package com.example;\npublic class App extends Application {\n}\n')
    // With no onCreate in the class, one is generated after the helper's closing brace and calls
    // super.onCreate() before setup.
    assertTrue(edited.contains('\t}\n\n\t@Override\n\tpublic void onCreate() {\n\t\tsuper.onCreate();\n\t\tTalraLio.setup(this);\n'))
    // The class has no mReactNativeHost field, so no React Native code is added.
    assertFalse(edited.contains('mReactNativeHost'))
  }

  @Test
  void kotlinApplicationGetsKotlinHelperSetupAndHandler() {
    // A .kt file gets Kotlin forms: no semicolons, a fun helper and object expressions. The
    // mReactNativeHost field brings in the listener and the exception handler.
    String edited = injectApplication('App.kt', '''package com.example
class App : Application() {
    private val mReactNativeHost = object : ReactNativeHost(this) {}
    override fun onCreate() {
        super.onCreate()
    }
}
''')
    assertTrue(edited.contains('import com.talralio.sdk.TalraLio\n'))
    assertTrue(edited.contains('fun isTalralioProcess(): Boolean'))
    assertTrue(edited.contains('        super.onCreate()\n        TalraLio.setup(this)\n\t\tif (isTalralioProcess()) {\n\t\t\treturn\n'))
    // The predicate is the lambda's value; a return in it would leave the helper at the first process.
    assertTrue(edited.contains('find { process ->\n\t           process.pid == processId'))
    assertTrue(edited.contains('addReactInstanceEventListener(object : ReactInstanceManager.ReactInstanceEventListener {'))
    assertTrue(edited.contains('onReactContextInitialized(context: ReactContext)'))
    assertTrue(edited.contains('setNativeModuleCallExceptionHandler(object : NativeModuleCallExceptionHandler {'))
    assertTrue(edited.contains('handleException(e: Exception)'))
  }

  @Test
  void reactNativeApplicationGetsExtraImportsAndExceptionHandler() {
    String edited = injectApplication('MainApplication.java', '''package com.example;
public class MainApplication extends Application {
  private final ReactNativeHost mReactNativeHost = null;
  public void onCreate() {
    super.onCreate();
  }
}
''')
    ['ACRA', 'ReactInstanceManager', 'NativeModuleCallExceptionHandler', 'ReactContext'].each {
      // Exactly one match per class, so an import added twice fails the test.
      assertEquals(1, (edited =~ /import com\..*\.${it};/).count)
    }
    // The listener registration comes after the early-return block, so it runs only when
    // isTalralioProcess() is false.
    assertTrue(edited.contains('\t\t}\n\t\tmReactNativeHost.getReactInstanceManager().addReactInstanceEventListener('))
    assertTrue(edited.contains('ACRA.getErrorReporter().handleSilentException(e);'))
  }

  @Test
  void withoutApplicationMainApplicationIsWrittenAndSetInEveryManifest() {
    // The generated superclass depends on Shared.TALRALIO_ENABLE_MULTIDEX. Both files are
    // rewritten in each round, so the second round starts from the original manifest.
    [false, true].each { multidex ->
      Shared.TALRALIO_ENABLE_MULTIDEX = multidex
      // MainApplication is written next to the first main activity's source, in the same package
      // folder.
      File activity = write('java/com/example/MainActivity.java', 'package com.example;')
      File manifest = write('AndroidManifest.xml', MANIFEST)
      // No application is given, which is what makes injection generate one.
      SDKIntegrator.injectApplication(new BBApplicationVariant(
        main_activities: [androidFile(activity)], manifests: [androidFile(manifest)], package_name: 'com.example'))

      String application = new File(activity.parentFile, 'MainApplication.java').text
      assertTrue(application.startsWith('package com.example;\nimport com.talralio.sdk.TalraLio;\n'))
      assertTrue(application.contains(multidex ? 'extends MultiDexApplication {' : 'extends Application {'))
      assertTrue(application.contains('\t\tsuper.onCreate();\n\t\tTalraLio.setup(this);\n'))
      // The manifest's '.App' is replaced by the fully qualified name of the generated class.
      assertEquals('com.example.MainApplication', new XmlSlurper().parse(manifest).application.'@android:name'.text())
    }
  }

  @Test
  void internetPermissionIsAddedOnceAndOnlyToManifestsWithTheAndroidNamespace() {
    File manifest = write('AndroidManifest.xml', MANIFEST)
    // Without xmlns:android this manifest has no android namespace and must stay exactly as
    // written.
    String withoutNamespace = '<manifest package="com.example"><application/></manifest>'
    File plain = write('plain/AndroidManifest.xml', withoutNamespace)
    BBApplicationVariant variant = new BBApplicationVariant(manifests: [androidFile(manifest), androidFile(plain)])

    SDKIntegrator.injectManifests(variant)
    String edited = manifest.text
    assertEquals(1, (edited =~ /<uses-permission android:name="android.permission.INTERNET"\/>/).count)
    assertEquals(withoutNamespace, plain.text)

    // The appended comment shows that a second run, with the permission already present, does not
    // rewrite the file at all.
    manifest.text = edited + '\n<!-- kept -->'
    SDKIntegrator.injectManifests(variant)
    assertEquals(edited + '\n<!-- kept -->', manifest.text)
  }

  @Test
  void proguardRulesAreWrittenOnceAndOnlyForBuildTypesWithProguardFiles() {
    Project project = new Project(folder.root)
    // The build types come in the order debug then release; only release is given a ProGuard file.
    def (debug, release) = (project.properties['android'] as AppExtension).buildTypes
    release.proguardFile('proguard-rules.pro')

    SDKIntegrator.injectProguardFiles(debug)
    SDKIntegrator.injectProguardFiles(release)
    File rules = new File(folder.root, 'proguard-rules-talralio.pro')
    // A build type without ProGuard files gets none added.
    assertEquals([], debug.proguardFiles)
    // The SDK rules file comes after the app's own rules and is resolved in the project folder.
    assertEquals([new File(folder.root, 'proguard-rules.pro'), rules], release.proguardFiles)
    assertTrue(rules.text.contains('-keep class com.talralio.sdk.** { *; }'))

    // An existing rules file is kept as it is, not rewritten.
    rules.text = 'edited'
    SDKIntegrator.injectProguardFiles(release)
    assertEquals('edited', rules.text)
  }

  @Test
  void minSdkVersionBelowElevenIsRaisedOthersStay() {
    // Each pair is before and after: 9 becomes 11, 15 stays, and an unset value stays null instead
    // of being set.
    [9: 11, 15: 15, (null): null].each { before, after ->
      Project project = new Project(folder.root)
      AppExtension android = project.properties['android']
      if (before != null) android.defaultConfig.minSdkVersion(before)
      SDKIntegrator.configureSDKVersion(project)
      assertEquals(after, android.defaultConfig.minSdkVersion?.apiLevel)
    }
  }

  @Test
  void assetsFolderIsAddedToTheMainSourceSet() {
    Project project = new Project(folder.root)
    SDKIntegrator.configureAssets(project)
    // The default assets folder stays first; the SDK's folder is resolved against the project
    // folder.
    assertEquals([new File(folder.root, 'src/main/assets'), new File(folder.root, Shared.TALRALIO_ASSETS_DIR_NAME)],
      (project.properties['android'] as AppExtension).sourceSets.main.assets.srcDirs)
  }

  @Test
  void repositoriesAreAddedAndTheSdkDependencyOnlyWhenIntegrating() {
    Project project = new Project(folder.root)
    // Integration is off from reset, so only repositories are added.
    SDKIntegrator.configureDependencies(project)
    assertEquals(7, project.repositories.size())
    assertEquals('https://dl.bintray.com/talralio/maven', project.repositories[2].url)
    assertEquals([], project.configurations.compile)

    Shared.TALRALIO_INTEGRATE_SDK = true
    Shared.TALRALIO_ANDROID_SDK_VERSION = '2.0.0'
    SDKIntegrator.configureDependencies(project)
    // The same project is configured again. The version comes from
    // Shared.TALRALIO_ANDROID_SDK_VERSION, and the @aar artifact is made transitive explicitly.
    assertEquals(['com.talralio:sdk:2.0.0@aar (transitive: true)'], project.configurations.compile*.toString())
  }

  @Test
  void aFailureToAddTheSdkDependencyIsLoggedAndConfigurationGoesOn() {
    Shared.TALRALIO_INTEGRATE_SDK = true
    // There is no compile configuration, so DependencyHandler throws MissingMethodException for
    // the dependency call.
    Project project = new Project(folder.root, ['implementation'])
    SDKIntegrator.configureDependencies(project)
    // Repositories are still added, and the failure goes to info once instead of escaping.
    assertEquals(7, project.repositories.size())
    assertEquals(1, logged.size())
    assertTrue(logged[0].startsWith("Skipping configuring talralio SDK dependencies for project: ${project.buildFile} due to: groovy.lang.MissingMethodException"))
  }

  @Test
  void dexHeapIsSetAndMultidexOnlyWhenEnabled() {
    [false, true].each { multidex ->
      Shared.TALRALIO_ENABLE_MULTIDEX = multidex
      Project project = new Project(folder.root)
      AppExtension android = project.properties['android']
      SDKIntegrator.configureDex(project)
      assertEquals('4g', android.dexOptions.javaMaxHeapSize)
      // multiDexEnabled stays null, not false, when multidex is off.
      assertEquals(multidex ?: null, android.defaultConfig.multiDexEnabled)
      // The multidex notation has no @, so it is transitive by default and is added only when
      // enabled.
      assertEquals(multidex ? ['com.android.support:multidex:1.0.0 (transitive: true)'] : [], project.configurations.compile*.toString())
    }
  }
}
