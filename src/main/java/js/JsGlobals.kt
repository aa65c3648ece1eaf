package js

import org.lormerex.autojspro.v8.j2v8.V8
import org.lormerex.autojspro.v8.j2v8.V8Object

/** JS values the bridge uses: the Object constructor and a stringifier for objects without a Java side. */
class JsGlobals(val v8: V8) {
    val objectConstructor: V8Object = v8.getObject("Object")
    val stringifier = v8.executeScript("({ toString: function (o) { return Object.prototype.toString.call(o); } })") as V8Object
    val first get() = objectConstructor
    val second get() = stringifier
}
