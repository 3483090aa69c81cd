/*
 * Receives ApiRequest outcomes on the main thread, tagged with the request key; errorCode is -1
 * when no code exists.
 */
package api

interface ResultCallback {
    // result is the answer's JSON text: {"code":..,"msg":..,"data":..}
    fun onResult(key: String, result: String)

    fun onError(key: String, error: String, errorCode: Int)
}
