/*
 * A React Native event that sends a position and a scroll offset to JavaScript as topPageScroll,
 * in a map with position and offset fields. The offset is cleaned when the event is built and
 * widened to a double when the map is made.
 */
package events

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.RCTEventEmitter

// Android Event requires each event class to implement getEventName()
class PageScrollEvent(viewId: Int, private val position: Int, offset: Float) :
  Event<PageScrollEvent>(viewId) {

  /**
   * Non-finite offsets become 0, e.g. NaN or Infinity is sent as 0.0, so the map always holds a
   * finite number.
   */
  private val offset = if (offset.isInfinite() || offset.isNaN()) 0f else offset

  override fun getEventName() = EVENT_NAME

  override fun dispatch(rctEventEmitter: RCTEventEmitter) {
    rctEventEmitter.receiveEvent(
      viewTag,
      eventName,
      toWritableMap()
    )
  }

  private fun toWritableMap(): WritableMap = Arguments.createMap().also {
    it.putInt(FIELD_POSITION, position)
    it.putDouble(FIELD_OFFSET, offset.toDouble())
  }

  companion object {
    const val EVENT_NAME = "topPageScroll"
    const val FIELD_POSITION = "position"
    const val FIELD_OFFSET = "offset"
  }
}
