// Stand-in for Expo's Module: the host sets appContext before it calls the module's functions.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}
