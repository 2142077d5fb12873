/*
 * Rewrites an Android app's sources, manifests and Gradle setup so the app starts an SDK at
 * launch. injectApplication either edits an existing Application class line by line or creates
 * one. When editing, it inserts an import, a helper that detects the SDK's own background
 * processes, and a setup call in onCreate. When no Application class exists, it writes a new Java
 * MainApplication beside the first main activity and points the manifests at it. The other static
 * methods each change one part of the Gradle project: a manifest permission, a ProGuard rules
 * file, the minimum SDK level, an assets directory, repositories and dependencies, or dex
 * settings. No method keeps state between calls; each writes straight to disk or to the Gradle
 * model.
 */
package com.talralio.plugins.integrator

import com.android.build.gradle.AppExtension
import com.android.builder.model.BuildType
import com.talralio.plugins.Shared
import com.talralio.plugins.model.AndroidFile
import com.talralio.plugins.model.variant.BBApplicationVariant
import org.gradle.api.Project
import org.w3c.dom.Document

import java.util.regex.Matcher

public class SDKIntegrator {

  private static final String KOTLIN_EXTENSION = '.kt'
  /**
   * Java helper text, appended right after the class header line. It returns true when the current
   * process name ends in ":acra" or ":outbox", so the injected onCreate can return early in those
   * processes. Any exception while listing processes leaves the result false.
   */
  private static final String JAVA_IS_TALRALIO_PROCESS_METHOD =
          '''
	private boolean isTalralioProcess() {
	    int processId = android.os.Process.myPid();
	    android.app.ActivityManager activityManager = (android.app.ActivityManager) getApplicationContext().getSystemService(android.content.Context.ACTIVITY_SERVICE);
	    boolean isTalralioProcess = false;
	    try {
	        for (android.app.ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
	            if (processInfo.pid == processId && processInfo.processName != null && (processInfo.processName.endsWith(":acra") || processInfo.processName.endsWith(":outbox"))) {
	                isTalralioProcess = true;
	                break;
	            }
	        }
	    } catch (Exception e) {
	    }
	    return isTalralioProcess;
	}

'''
  /**
   * Kotlin counterpart of the Java helper, appended after the first line matching "class ...:".
   */
  private static final String KOTLIN_IS_TALRALIO_PROCESS_METHOD =
          '''
	fun isTalralioProcess(): Boolean {
	   val processId = android.os.Process.myPid()
	   val activityManager = applicationContext.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager
	   return try {
	       val talralioProcess = activityManager.runningAppProcesses.find { process ->
	           process.pid == processId && process.processName != null && (process.processName.endsWith(":acra") || process.processName.endsWith(":outbox"))
	       }
	       talralioProcess != null
	   } catch(e : Exception) {
	       false
	   }
	}

'''

  /**
   * Nothing happens when the variant has neither an application nor any main activity.
   */
  public static void injectApplication(
    BBApplicationVariant processedAppVariant
  ) {
    // Check for an existing Application class.
    if (processedAppVariant.application) {
      StringBuilder newApplicationBuilder = new StringBuilder()
      File applicationFile = new File(processedAppVariant.application.absolute_path)
      // The original text is what gets rewritten; the stripped copy below is only used for
      // detection, so comments in the written file survive.
      String applicationText = applicationFile.text
      // Remove // comments
      String cleanText = applicationText.replaceAll('//.*?\n', '\n')
      // Remove /* */ comments
      cleanText = cleanText.replaceAll('//.*|("(?:\\\\[^"]|\\\\"|.)*?")|(?s)/\\*.*?\\*/', '\$1')
      // If the setup call is already present, the file is not touched, so running this again on an
      // edited file changes nothing.
      if ((cleanText =~ /TalraLio\.setup/).count == 0) {
        Boolean hasInsertedBBImport = (cleanText =~ /import com.talralio.sdk.TalraLio/).count > 0
        Boolean hasInsertedBBSetup = false
        Boolean hasInsertedInternalBBProcessCheckMethod = false
        // True when there is no super.onCreate call. In that case a whole onCreate override is
        // generated after the class header; otherwise the setup lines go right after the existing
        // super.onCreate line.
        Boolean insertOnCreate = (cleanText =~ /super\.onCreate/).count == 0
        Boolean isKotlin = applicationFile.toString().endsWith(KOTLIN_EXTENSION)
        // A React Native Application holds mReactNativeHost, which the injected handler calls.
        Boolean isReactNative = (cleanText =~ /mReactNativeHost/).count > 0

        String semiColonRequirement = isKotlin ? "" : ";"

        // Each line is copied first, so every insertion lands after the line that triggered it.
        // Because the helper check runs before the setup check in the same pass, the helper method
        // is emitted before a generated onCreate.
        applicationText.eachLine {
          newApplicationBuilder.append(it + '\n')

          if (!hasInsertedBBImport) {
            def packageDeclarationMatcher = it.trim() =~ /^package/
            if (packageDeclarationMatcher) {
              hasInsertedBBImport = true
              newApplicationBuilder.append('\nimport com.talralio.sdk.TalraLio' + semiColonRequirement + '\n')
              if (isReactNative) {
                newApplicationBuilder.append('import com.talralio.sdk.feature.crashreport.model.ACRA' + semiColonRequirement + '\n')
                newApplicationBuilder.append('import com.facebook.react.ReactInstanceManager' + semiColonRequirement + '\n')
                newApplicationBuilder.append('import com.facebook.react.bridge.NativeModuleCallExceptionHandler' + semiColonRequirement + '\n')
                newApplicationBuilder.append('import com.facebook.react.bridge.ReactContext' + semiColonRequirement + '\n')
              }
            }
          }

          if (!hasInsertedInternalBBProcessCheckMethod) {
            if (isKotlin) {
              // A header such as "class App : Application()" matches; the flag set just below
              // limits this to the first matching line.
              Matcher kotlinClassMatcher = it =~ /class (.*):/
              if (kotlinClassMatcher.count > 0) {
                newApplicationBuilder.append(KOTLIN_IS_TALRALIO_PROCESS_METHOD)
                hasInsertedInternalBBProcessCheckMethod = true
              }
            } else {
              // The class name and "extends" must be on the same line; a header split across lines
              // never matches, so nothing is inserted for it.
              Matcher javaClassMatcher = it =~ /class (.*) extends/
              if (javaClassMatcher.count > 0) {
                newApplicationBuilder.append(JAVA_IS_TALRALIO_PROCESS_METHOD)
                hasInsertedInternalBBProcessCheckMethod = true
              }
            }
          }

          if (!hasInsertedBBSetup) {
            if (insertOnCreate) {
              if (isKotlin) {
                Matcher kotlinClassMatcher = it =~ /class (.*):/
                if (kotlinClassMatcher.count > 0) {
                  hasInsertedBBSetup = true
                  newApplicationBuilder.append("\toverride fun onCreate() {\n")
                  newApplicationBuilder.append("\t\tsuper.onCreate()\n\n")
                  newApplicationBuilder.append("\t\tTalraLio.setup(this)\n")
                  newApplicationBuilder.append("\t\tif (isTalralioProcess()) {\n\t\t\treturn\n\t\t}\n")
                  if (isReactNative) {
                    injectReactNativeExceptionHandler(newApplicationBuilder, true)
                  }
                  newApplicationBuilder.append("\t}\n")
                }
              } else {
                Matcher javaClassMatcher = it =~ /class (.*) extends/
                if (javaClassMatcher.count > 0) {
                  hasInsertedBBSetup = true
                  newApplicationBuilder.append("\t@Override\n")
                  newApplicationBuilder.append("\tpublic void onCreate() {\n")
                  newApplicationBuilder.append("\t\tsuper.onCreate();\n")
                  newApplicationBuilder.append("\t\tTalraLio.setup(this);\n")
                  newApplicationBuilder.append("\t\tif (isTalralioProcess()) {\n\t\t\treturn;\n\t\t}\n")
                  if (isReactNative) {
                    injectReactNativeExceptionHandler(newApplicationBuilder, false)
                  }
                  newApplicationBuilder.append("\t}\n")
                }
              }
            } else {
              // Group 1 captures the indentation of the existing call and is reused for the setup
              // line. For example, "        super.onCreate(b);" gives a setup line indented by
              // eight spaces, while the following if block uses fixed tabs.
              Matcher hasOnCreate = it =~ /^(\s*)super\.onCreate/
              if (hasOnCreate.count > 0) {
                hasInsertedBBSetup = true
                newApplicationBuilder.append(hasOnCreate[0][1])
                newApplicationBuilder.append("TalraLio.setup(this)" + semiColonRequirement + "\n")
                newApplicationBuilder.append("\t\tif (isTalralioProcess()) {\n\t\t\treturn" + semiColonRequirement +"\n\t\t}\n")
                if (isReactNative) {
                  injectReactNativeExceptionHandler(newApplicationBuilder, isKotlin)
                }
              }
            }
          }
        }

        // Overwrites the source with the rebuilt text; this is reached only when no setup call was
        // found.
        applicationFile.write(newApplicationBuilder.toString())
      }
    } else if (processedAppVariant.main_activities.size() > 0) {
      // If no main application class, then first try and see if there is an existing package
      // where one can create "MainApplication".
      AndroidFile mainActivity = processedAppVariant.main_activities[0]
      File mainActivityFile = new File(mainActivity.absolute_path)
      // Now try and copy an Application class into that directory.
      String mainActivityParentDir = mainActivityFile.parent
      // The generated class is always Java, whatever language the activity uses. Its package line
      // comes from the variant's package_name, not from the directory.
      File mainApplicationFile = new File(mainActivityParentDir, "MainApplication.java")
      StringBuilder newApplicationBuilder = new StringBuilder()
      newApplicationBuilder.append("package ${processedAppVariant.package_name};\n")
      newApplicationBuilder.append("import com.talralio.sdk.TalraLio;\n")
      // The same flag that configureDex uses to add the multidex dependency also picks the base
      // class here.
      if (Shared.TALRALIO_ENABLE_MULTIDEX) {
        newApplicationBuilder.append('import android.support.multidex.MultiDexApplication;\n')
        newApplicationBuilder.append("public class MainApplication extends MultiDexApplication {\n")
      } else {
        newApplicationBuilder.append('import android.app.Application;\n')
        newApplicationBuilder.append("public class MainApplication extends Application {\n")
      }
      newApplicationBuilder.append("\t@Override\n")
      newApplicationBuilder.append("\tpublic void onCreate() {\n")
      newApplicationBuilder.append("\t\tsuper.onCreate();\n")
      newApplicationBuilder.append("\t\tTalraLio.setup(this);\n")
      newApplicationBuilder.append("\t}\n")
      newApplicationBuilder.append("}\n")
      mainApplicationFile.write(newApplicationBuilder.toString())

      // DOMCategory lets the property access manifestXmlRoot.application below return the root's
      // child elements named application.
      use (groovy.xml.dom.DOMCategory) {
        processedAppVariant.manifests.each {
          AndroidFile androidManifest ->
          File manifestFile = new File(androidManifest.absolute_path)
          Document manifestDocument = groovy.xml.DOMBuilder.parse(new StringReader(manifestFile.getText(Shared.UTF_8)))
          def manifestXmlRoot = manifestDocument.documentElement
          // For package "com.example" this yields "com.example.MainApplication". It is set on
          // every application element, replacing any existing android:name.
          String applicationClassName = processedAppVariant.package_name + ".MainApplication"
          def applications = manifestXmlRoot.application
          applications.each { application ->
            application.setAttribute('android:name', applicationClassName)
          }
          String manifestSerialized = groovy.xml.XmlUtil.serialize(manifestXmlRoot)
          manifestFile.withWriter(Shared.UTF_8) { Writer writer -> writer.write(manifestSerialized) }
        }
      }
    }
  }

  public static void injectReactNativeExceptionHandler(StringBuilder stringBuilder, boolean isKotlin) {
    if (isKotlin) {
      stringBuilder.append("\t\tmReactNativeHost.getReactInstanceManager().addReactInstanceEventListener(object : ReactInstanceManager.ReactInstanceEventListener {\n\n")
      stringBuilder.append("\t\t\toverride fun onReactContextInitialized(context: ReactContext) {\n")
      stringBuilder.append("\t\t\t\tcontext.setNativeModuleCallExceptionHandler(object : NativeModuleCallExceptionHandler {\n")
      stringBuilder.append("\t\t\t\t\toverride fun handleException(e: Exception) {\n")
      stringBuilder.append("\t\t\t\t\t\tACRA.getErrorReporter().handleSilentException(e)\n")
      stringBuilder.append("\t\t\t\t\t}\n")
      stringBuilder.append("\t\t\t\t})\n")
      stringBuilder.append("\t\t\t}\n")
      stringBuilder.append("\t\t})\n")
    } else {
      stringBuilder.append("\t\tmReactNativeHost.getReactInstanceManager().addReactInstanceEventListener(new ReactInstanceManager.ReactInstanceEventListener() {\n\n")
      stringBuilder.append("\t\t\t@Override\n")
      stringBuilder.append("\t\t\tpublic void onReactContextInitialized(ReactContext context) {\n")
      stringBuilder.append("\t\t\t\tcontext.setNativeModuleCallExceptionHandler(new NativeModuleCallExceptionHandler() {\n")
      stringBuilder.append("\t\t\t\t\t@Override\n")
      stringBuilder.append("\t\t\t\t\tpublic void handleException(Exception e) {\n")
      stringBuilder.append("\t\t\t\t\t\tACRA.getErrorReporter().handleSilentException(e);\n")
      stringBuilder.append("\t\t\t\t\t}\n")
      stringBuilder.append("\t\t\t\t});\n")
      stringBuilder.append("\t\t\t}\n")
      stringBuilder.append("\t\t});\n")
    }
  }

  /**
   * Adds the INTERNET permission to each of the variant's manifests.
   */
  public static void injectManifests(BBApplicationVariant processedAppVariant) {
    use (groovy.xml.dom.DOMCategory) {
      processedAppVariant.manifests.each {
        AndroidFile androidManifest ->
        File manifestFile = new File(androidManifest.absolute_path)
        Document manifestDocument = groovy.xml.DOMBuilder.parse(new StringReader(manifestFile.getText(Shared.UTF_8)))
        def manifestXmlRoot = manifestDocument.documentElement

        // Returning from the closure skips only this manifest, namely one whose root does not
        // resolve the android prefix.
        if (!manifestXmlRoot.lookupNamespaceURI('android')) return

        def added = Shared.addUserPermission(manifestXmlRoot, 'android.permission.INTERNET')
        // The file is reserialized only when addUserPermission reports a change, so unchanged
        // manifests keep their original formatting.
        if (added) {
          String manifestSerialized = groovy.xml.XmlUtil.serialize(manifestXmlRoot)
          manifestFile.withWriter(Shared.UTF_8) { Writer writer -> writer.write(manifestSerialized) }
        }
      }
    }
  }

  /**
   * The rules file is registered only when the build type already lists ProGuard files; a build
   * type with none gets nothing.
   */
  public static void injectProguardFiles(BuildType buildType) {
    String talralioProguardName = 'proguard-rules-talralio.pro'
    String proguardRules = '''
-dontwarn com.talralio.sdk.**
-keep class com.talralio.sdk.** { *; }
-keep interface com.talralio.sdk.** { *; }
-keepattributes SourceFile,LineNumberTable'''
    if (buildType.proguardFiles.size() > 0) {
      buildType.proguardFile(talralioProguardName)
    }
    // The rules are written only if the registered file does not exist yet, so an existing copy
    // and any edits to it are kept.
    buildType.proguardFiles.each {
      File proguardFile ->
      if (proguardFile.name == talralioProguardName && !proguardFile.exists()) {
        proguardFile.write(proguardRules)
      }
    }
  }

  /**
   * Raises minSdkVersion to 11 when it is lower, so 9 becomes 11; an unset value is left alone.
   */
  public static void configureSDKVersion(Project project) {
    AppExtension androidProperties = project.properties['android']
    androidProperties.defaultConfig {
      if (minSdkVersion != null) {
        // Version 11 is the minimum version we support.
        if (minSdkVersion.getApiLevel() < 11) {
          minSdkVersion(11)
        }
      }
    }
  }

  /**
   * Adds the assets directory to the main source set alongside its existing ones.
   */
  public static void configureAssets(Project project) {
    AppExtension androidProperties = project.properties['android']
    androidProperties.sourceSets {
      main {
        assets {
          srcDir Shared.TALRALIO_ASSETS_DIR_NAME
        }
      }
    }
  }

  /**
   * Repositories are added every time; the SDK dependency is added only when the integrate flag is
   * set.
   */
  public static void configureDependencies(Project project) {
    project.repositories {
      jcenter()
      mavenCentral()
      maven { url 'https://dl.bintray.com/talralio/maven' }
      maven { url 'https://jitpack.io' }
      maven { url 'https://maven.fabric.io/public' }
      maven { url 'https://maven.google.com' }
      maven { url 'https://plugins.gradle.org/m2/' }
    }
    if (Shared.TALRALIO_INTEGRATE_SDK) {
      try {
        project.dependencies {
          // %s is filled with the shared SDK version, and "@aar" selects the Android archive
          // artifact. Because artifact-only notation turns off transitive resolution by default,
          // transitive = true brings back the library's own dependencies.
          compile(String.format('com.talralio:sdk:%s@aar', Shared.TALRALIO_ANDROID_SDK_VERSION)) {
            transitive = true
          }
        }
      } catch (Exception e) {
        // Failure to add the dependency is logged and swallowed, so project configuration
        // continues without the SDK.
        Shared.Log.info("Skipping configuring talralio SDK dependencies for project: ${project.buildFile} due to: ${e}")
      }
    }
  }

  /**
   * The 4g dex heap is always applied; the multidex dependency and multiDexEnabled are added only
   * when the shared multidex flag is on.
   */
  public static void configureDex(Project project) {
    AppExtension androidProperties = project.properties['android']
    androidProperties.dexOptions {
      javaMaxHeapSize '4g'
    }

    if (Shared.TALRALIO_ENABLE_MULTIDEX) {
      project.dependencies {
        compile 'com.android.support:multidex:1.0.0'
      }
      androidProperties.defaultConfig {
        multiDexEnabled true
      }
    }
  }
}
