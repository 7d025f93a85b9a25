// Stand-in: a Graph response, its error (null on success) and its JSON body.
package com.facebook

import org.json.JSONObject

class u_2(private val error: Exception?, private val json: JSONObject?) {
    fun b(): Exception? = error

    fun d(): JSONObject? = json
}
