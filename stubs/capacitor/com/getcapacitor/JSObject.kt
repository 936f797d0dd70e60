// Stands in for the Capacitor runtime: own code written from this project's callers.
package com.getcapacitor

import org.json.JSONArray
import org.json.JSONObject

/** A JSONObject whose puts chain as JSObject. */
class JSObject : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)

    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Long): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Double): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }

    companion object {
        fun fromJSONObject(obj: JSONObject): JSObject = JSObject(obj.toString())
    }
}

/** A JSONArray as the page sends it. */
class JSArray : JSONArray {
    constructor() : super()
    constructor(json: String) : super(json)
}
