// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the New Architecture's switches,
// which no application class here loads, so they keep their defaults.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = false
}
