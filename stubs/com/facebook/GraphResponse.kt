// Stand-in: a Graph response, its error (null on success) and its JSON body.
package com.facebook

import org.json.JSONObject

/**
 * The real GraphResponse gives a FacebookRequestError as its error, not an Exception.
 */
class GraphResponse(val error: Exception?, val jsonObject: JSONObject?)
