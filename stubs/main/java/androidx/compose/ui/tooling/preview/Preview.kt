// Stand-in for androidx.compose.ui:ui-tooling-preview's @Preview, which no registry here serves. It marks a
// composable for Android Studio's preview pane only and has no effect at run time; only the parameters that
// the project's code sets are declared.
package androidx.compose.ui.tooling.preview

@MustBeDocumented
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.ANNOTATION_CLASS, AnnotationTarget.FUNCTION)
@Repeatable
annotation class Preview(
    val name: String = "",
    val showBackground: Boolean = false,
    val backgroundColor: Long = 0,
)
