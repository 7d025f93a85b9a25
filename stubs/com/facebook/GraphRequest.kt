// Stand-in: only the request callback of the Graph SDK.
package com.facebook

class GraphRequest {
    interface b_2 {
        fun b(response: u_2)
    }
}
