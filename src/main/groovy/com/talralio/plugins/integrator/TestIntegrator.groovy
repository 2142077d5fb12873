/*
 * Rewrites each Android manifest of an application variant at most once, tracking handled paths in
 * Shared.modifiedManifests. Each file is parsed into a DOM, and the SET_ANIMATION_SCALE user
 * permission is removed, then added back when Shared.TALRALIO_IS_TEST is set. The file is
 * rewritten only if either step reports a change.
 */
package com.talralio.plugins.integrator

import com.talralio.plugins.Shared
import com.talralio.plugins.model.AndroidFile
import com.talralio.plugins.model.variant.BBApplicationVariant

import groovy.xml.DOMBuilder
import groovy.xml.XmlUtil
import groovy.xml.dom.DOMCategory

import org.w3c.dom.Document

class TestIntegrator {
    
    public static void modifyManifests(BBApplicationVariant processedAppVariant) {
        // DOMCategory lets DOM nodes be used with Groovy property syntax inside this block.
        use(DOMCategory) {
            processedAppVariant.manifests.each { AndroidFile androidManifest->
                String fileName = androidManifest.getAbsolute_path()
                if (!Shared.modifiedManifests.containsKey(fileName)) {
                    Shared.Log.lifecycle("Modifying Test Android Manifest: ${fileName}")
    
                    // parse existing manifest
                    File manifestFile = new File(fileName)
                    Document manifestDocument = DOMBuilder.parse(new StringReader(manifestFile.getText(Shared.UTF_8)))
                    def manifestXmlRoot = manifestDocument.documentElement
    
                    // check for manifest namespace; without it, leave the manifest untouched
                    if (!manifestXmlRoot.lookupNamespaceURI('android')) {
                        // This return leaves only the current closure call, so the manifest is
                        // never recorded and is parsed again on a later call.
                        return
                    }
                    
                    def modified = Shared.removeUserPermission(manifestXmlRoot, "android.permission.SET_ANIMATION_SCALE")
                    
                    if (Shared.TALRALIO_IS_TEST) {
                        // The |= keeps a true result from the removal even if the add reports no
                        // change.
                        modified |= Shared.addUserPermission(manifestXmlRoot, "android.permission.SET_ANIMATION_SCALE")
                    }
    
                    // write manifest to file
                    if (modified) {
                        String manifestSerialized = XmlUtil.serialize(manifestXmlRoot)
                        manifestFile.withWriter(Shared.UTF_8) { Writer writer ->
                            writer.write manifestSerialized
                        }
                    }
    
                    // The path is recorded only after the write, so a parse or write exception
                    // leaves it unrecorded.
                    Shared.modifiedManifests.put(fileName, androidManifest)
                }
            }
        }
    }
}
