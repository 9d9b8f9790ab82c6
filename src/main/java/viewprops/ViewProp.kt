package viewprops

import com.facebook.react.uimanager.annotations.ReactProp

/** A view manager's prop setter: React Native's @ReactProp, under the name the view managers import. */
typealias ViewProp = ReactProp
