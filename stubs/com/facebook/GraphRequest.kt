// Stand-in: only the request callback of the Graph SDK.
package com.facebook

class GraphRequest {
    interface Callback {
        fun onCompleted(response: GraphResponse)
    }
}
