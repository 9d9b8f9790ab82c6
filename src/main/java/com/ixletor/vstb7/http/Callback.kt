package com.ixletor.vstb7.http

/**
 * Callback interface that helps the client receive and process a
 * [ResponseBody][ResBody] asynchronously once the HTTP request is complete.
 */
public interface Callback<ReqBody : Any?, ResBody : Any?> {

    /**
     * Invoked when the HTTP request completes successfully.
     *
     * @param call The call that completed the request.
     * @param response The complete HTTP response object.
     */
    public fun onResponse(
        call: Call<ReqBody, ResBody>,
        response: ResBody
    )

    /**
     * Invoked when an exception occurs while executing the HTTP request.
     *
     * @param call The call object that encountered the exception.
     * @param exception The cause of the failure.
     */
    public fun onFailure(
        call: Call<ReqBody, ResBody>,
        exception: HttpClientException
    )
}
