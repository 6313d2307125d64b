/*
 * Closed result type: success with optional data, an error with optional message, or empty.
 */
package com.dranotia.android.data.model.response

sealed class BaseResponse<out T> {
    data class Success<T>(val data: T? = null) : BaseResponse<T>()
    data class Error(val errorMessage: String?) : BaseResponse<Nothing>()
    object Empty : BaseResponse<Nothing>()
}
