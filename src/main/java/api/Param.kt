/*
 * A key and text value that ApiRequest adds to the request body.
 */
package api

class Param(val key: String, val value: String)
