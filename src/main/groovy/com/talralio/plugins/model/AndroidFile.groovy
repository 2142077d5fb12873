/*
 * A file of the Android app project, by its absolute path.
 */
package com.talralio.plugins.model

class AndroidFile {
  String absolute_path
}
