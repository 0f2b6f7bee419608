// Stand-in for Expo's module definition DSL: keeps the module's name and its functions by name,
// so that the JS side's part calls them by name with arguments, as JS does.
package expo.modules.kotlin.modules

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  private val functions = HashMap<String, (List<Any?>) -> Any?>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0> Function(name: String, body: (P0) -> Any?) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2, P3, P4, P5> Function(name: String, body: (P0, P1, P2, P3, P4, P5) -> Any?) {
    functions[name] = { args ->
      body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4, args[5] as P5)
    }
  }

  fun call(function: String, vararg args: Any?): Any? = functions.getValue(function)(args.toList())
}
