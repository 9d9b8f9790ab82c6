/*
 * Extension that wraps a SharedFlow in a CSharedFlow so callers get its watch callback.
 */
package adapter

import kotlinx.coroutines.flow.SharedFlow

fun <T: Any> SharedFlow<T>.toCSharedFlow():CSharedFlow<T>{
    return CSharedFlow(this)
}
