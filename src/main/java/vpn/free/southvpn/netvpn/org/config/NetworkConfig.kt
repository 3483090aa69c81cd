/*
 * Endpoint paths. Each one's last part matches an ApiRequest key, e.g. "api/order_check" and
 * "order_check". Without a leading slash, Retrofit resolves them under the base URL's path.
 */
package vpn.free.southvpn.netvpn.org.config

// Paths relative to the API base URL (ApiConfig.getBaseUrl()).
object NetworkConfig {
    const val LOGIN = "api/login"
    const val REGISTER = "api/register"
    const val USER_INFO = "api/user_info"
    const val LINE_LIST = "api/line_list"
    const val RECEIVE = "api/receive"
    const val PROMOTION = "api/promotion"
    const val UPGRADE = "api/upgrade"
    const val API_URL_LIST = "api/api_url_list"
    /**
     * Named CONNECT_INFO, yet both the path and the key are connect_config.
     */
    const val CONNECT_INFO = "api/connect_config"
    const val LANG_PACKAGE = "api/lang_package"
    const val CHANGE_PASSWORD = "api/change_password"
    const val PACKAGE = "api/package"
    const val ORDER_CHECK = "api/order_check"
    const val ORDER_CREATE = "api/order_create"
    const val PAY_TYPE = "api/pay_type"
}
