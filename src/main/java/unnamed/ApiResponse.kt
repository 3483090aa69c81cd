package unnamed

// The envelope of every answer: code 200 is success, anything else carries msg as the error.
class ApiResponse<T>(val code: Int, val msg: String?, val data: T?)
