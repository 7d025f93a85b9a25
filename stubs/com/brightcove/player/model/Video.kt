// Stand-in: the video player's model, a video and its properties.
package com.brightcove.player.model

class Video(val properties: Map<String, Any?>)
