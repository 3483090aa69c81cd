/*
 * Declares the backend calls as Retrofit suspend functions, each sending one request object as a
 * POST body and getting back a typed ApiResponse wrapped in Retrofit's Response. Every call takes
 * its address through @Url with a NetworkConfig constant as the default, so a caller can send one
 * call to another address without changing the interface. Because the return type is Response, an
 * HTTP error status comes back as a value to check with isSuccessful and is not thrown, while a
 * failure to reach the server still throws.
 */
package vpn.free.southvpn.netvpn.org.service.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

import unnamed.ApiResponse
import unnamed.ApiURLListRequest
import unnamed.ChangePasswordRequest
import unnamed.ConnectConfigRequest
import unnamed.LangPackageRequest
import unnamed.LinesRequest
import unnamed.LoginRequest
import unnamed.Operate
import unnamed.OrderCheckRequest
import unnamed.OrderCreateRequest
import unnamed.PackageRequest
import unnamed.PaymentRequest
import unnamed.PromotionRequest
import unnamed.ReceiveRequest
import unnamed.RegisterRequest
import unnamed.UpgradeRequest
import unnamed.User
import unnamed.UserInfoRequest

import vpn.free.southvpn.netvpn.org.config.NetworkConfig
import vpn.free.southvpn.netvpn.org.model.Api
import vpn.free.southvpn.netvpn.org.model.ConnectConfig
import vpn.free.southvpn.netvpn.org.model.Goods
import vpn.free.southvpn.netvpn.org.model.LineBean
import vpn.free.southvpn.netvpn.org.model.Locale
import vpn.free.southvpn.netvpn.org.model.Order
import vpn.free.southvpn.netvpn.org.model.OrderCheck
import vpn.free.southvpn.netvpn.org.model.PaymentList
import vpn.free.southvpn.netvpn.org.model.Promotion
import vpn.free.southvpn.netvpn.org.model.Upgrade

interface ApiService {
    /**
     * login, register, getUserInfo and receive all yield the same User payload, so their results
     * can be handled by one path.
     */
    @POST
    suspend fun login(
        @Url url: String = NetworkConfig.LOGIN,
        @Body request: LoginRequest
    ): Response<ApiResponse<User>>

    @POST
    suspend fun register(
        @Url url: String = NetworkConfig.REGISTER,
        @Body request: RegisterRequest
    ): Response<ApiResponse<User>>

    @POST
    suspend fun getUserInfo(
        @Url url: String = NetworkConfig.USER_INFO,
        @Body request: UserInfoRequest
    ): Response<ApiResponse<User>>

    /**
     * lineList and package are the only calls whose payload is a List, and every other call
     * returns a single object.
     */
    @POST
    suspend fun lineList(
        @Url url: String = NetworkConfig.LINE_LIST,
        @Body request: LinesRequest
    ): Response<ApiResponse<List<LineBean>>>

    @POST
    suspend fun receive(
        @Url url: String = NetworkConfig.RECEIVE,
        @Body request: ReceiveRequest
    ): Response<ApiResponse<User>>

    @POST
    suspend fun promotion(
        @Url url: String = NetworkConfig.PROMOTION,
        @Body request: PromotionRequest
    ): Response<ApiResponse<Promotion>>

    @POST
    suspend fun upgrade(
        @Url url: String = NetworkConfig.UPGRADE,
        @Body request: UpgradeRequest
    ): Response<ApiResponse<Upgrade>>

    @POST
    suspend fun apiURLList(
        @Url url: String = NetworkConfig.API_URL_LIST,
        @Body request: ApiURLListRequest
    ): Response<ApiResponse<Api>>

    @POST
    suspend fun connectConfig(
        @Url url: String = NetworkConfig.CONNECT_INFO,
        @Body request: ConnectConfigRequest
    ): Response<ApiResponse<ConnectConfig>>

    @POST
    suspend fun langPackage(
        @Url url: String = NetworkConfig.LANG_PACKAGE,
        @Body request: LangPackageRequest
    ): Response<ApiResponse<Locale>>

    @POST
    suspend fun password(
        @Url url: String = NetworkConfig.CHANGE_PASSWORD,
        @Body request: ChangePasswordRequest
    ): Response<ApiResponse<Operate>>

    /**
     * The name is in backticks because package is a Kotlin keyword, and callers must write it the
     * same way.
     */
    @POST
    suspend fun `package`(
        @Url url: String = NetworkConfig.PACKAGE,
        @Body request: PackageRequest
    ): Response<ApiResponse<List<Goods>>>

    @POST
    suspend fun orderCheck(
            @Url url: String = NetworkConfig.ORDER_CHECK,
            @Body request: OrderCheckRequest
    ): Response<ApiResponse<OrderCheck>>

    @POST
    suspend fun orderCreate(
        @Url url: String = NetworkConfig.ORDER_CREATE,
        @Body request: OrderCreateRequest
    ): Response<ApiResponse<Order>>

    @POST
    suspend fun payType(
        @Url url: String = NetworkConfig.PAY_TYPE,
        @Body request: PaymentRequest
    ): Response<ApiResponse<PaymentList>>
}
