package viewprops

/**
 * Marks a view manager's prop setter, as React Native's @ReactProp does: [name] is the prop's name,
 * and the setter takes the view and the prop's value.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ViewProp(val name: String)
