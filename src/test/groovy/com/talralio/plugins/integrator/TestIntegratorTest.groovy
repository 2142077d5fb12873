/*
 * Tests TestIntegrator.modifyManifests on a manifest that holds two permissions. Outside test mode
 * SET_ANIMATION_SCALE is removed and the other permissions stay; in test mode it is present
 * exactly once. Handled manifests are remembered in Shared.modifiedManifests across calls, so a
 * manifest is edited only the first time it is seen.
 */
package com.talralio.plugins.integrator

import com.talralio.plugins.Shared
import com.talralio.plugins.model.AndroidFile
import com.talralio.plugins.model.variant.BBApplicationVariant
import org.gradle.api.logging.Logger
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class TestIntegratorTest {

  static final String MANIFEST = '''<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example">
  <uses-permission android:name="android.permission.SET_ANIMATION_SCALE"/>
  <uses-permission android:name="android.permission.CAMERA"/>
</manifest>'''

  @Rule
  public TemporaryFolder folder = new TemporaryFolder()

  @Before
  void reset() {
    Shared.TALRALIO_IS_TEST = false
    // The record of handled manifests is static, so it is emptied before each test.
    Shared.modifiedManifests.clear()
    // A plain Logger, so messages print and are not checked.
    Shared.Log = new Logger()
  }

  BBApplicationVariant variant(File manifest) {
    new BBApplicationVariant(manifests: [new AndroidFile(absolute_path: manifest.absolutePath)])
  }

  @Test
  void animationScalePermissionIsRemovedAndEachManifestHandledOnce() {
    File manifest = folder.newFile('AndroidManifest.xml')
    manifest.text = MANIFEST
    TestIntegrator.modifyManifests(variant(manifest))
    String edited = manifest.text
    assertFalse(edited.contains('SET_ANIMATION_SCALE'))
    assertTrue(edited.contains('<uses-permission android:name="android.permission.CAMERA"/>'))

    // The original text is written back to the same path. That path is already recorded, so the
    // second call leaves the file unchanged.
    manifest.text = MANIFEST
    TestIntegrator.modifyManifests(variant(manifest))
    assertEquals(MANIFEST, manifest.text)
  }

  @Test
  void inTestModeTheAnimationScalePermissionIsAddedBack() {
    Shared.TALRALIO_IS_TEST = true
    File manifest = folder.newFile('AndroidManifest.xml')
    // INTERNET replaces SET_ANIMATION_SCALE, so the assertion sees the permission added, and only
    // once.
    manifest.text = MANIFEST.replace('SET_ANIMATION_SCALE', 'INTERNET')
    TestIntegrator.modifyManifests(variant(manifest))
    assertEquals(1, (manifest.text =~ /<uses-permission android:name="android.permission.SET_ANIMATION_SCALE"\/>/).count)
  }
}
