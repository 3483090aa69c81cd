/*
 * Types that ApiRequest's body is converted into before sending; gson keeps only those properties
 * whose snake-case names match a field, so "device_id" fills deviceId and the rest are dropped.
 */
package unnamed

// The request bodies, each with the fields the server reads (JSON names in snake case).
class LoginRequest(val username: String?, val password: String?, val deviceId: String?)
class RegisterRequest(val token: String?, val username: String?, val password: String?)
class UserInfoRequest(val token: String?)
class LinesRequest(val token: String?)
class ReceiveRequest(val token: String?)
/**
 * No fields, so this goes out as {}, whatever the body held.
 */
class PromotionRequest
class UpgradeRequest(val version: Int?)
class ApiURLListRequest
class ConnectConfigRequest
class LangPackageRequest
class ChangePasswordRequest(val token: String?, val passwordOld: String?, val passwordNew: String?)
class PackageRequest
class PaymentRequest
class OrderCreateRequest(val token: String?, val goodsId: Int?, val payType: String?)
class OrderCheckRequest(val token: String?, val orderNo: String?)
