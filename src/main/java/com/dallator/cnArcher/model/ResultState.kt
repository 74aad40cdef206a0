package com.dallator.cnArcher.model

/**
 * State of a background job as LiveData hands it to a screen: running (with an optional message),
 * done with its result, or failed.
 */
sealed class ResultState<out T> {
    class Success<T>(val data: T) : ResultState<T>()
    class Error(val throwable: Throwable) : ResultState<Nothing>()
    class Progress(val progress: String? = null) : ResultState<Nothing>()
}
