// Stand-in for the app's API server: answers the 15 NetworkConfig paths (POST, RC4 + Base64 bodies)
// from in-memory accounts, tokens and orders plus the data in /api-data.json.
package stubserver

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import unnamed.*
import vpn.free.southvpn.netvpn.org.config.NetworkConfig
import vpn.free.southvpn.netvpn.org.model.*
import vpn.free.southvpn.netvpn.org.service.network.RetrofitClient
import vpn.free.southvpn.netvpn.org.util.RC4Util

private const val KEY = "RC4_KEY_PLACEHOLDER"
private const val BAD = "参数错误"
private val gson = RetrofitClient.gson
private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())

private fun now() = System.currentTimeMillis() / 1000

private class ApiError(val code: Int, override val message: String) : Exception(message)

private fun fail(code: Int, msg: String): Nothing = throw ApiError(code, msg)

// password is null for a guest; expire is in epoch seconds.
private class Account(var username: String, var password: String?, var registerState: Int, var receiveState: Int, var expire: Long) {
    fun extend(seconds: Long) {
        expire = maxOf(expire, now()) + seconds
    }
}

private class Bill(val owner: Account, val days: Int, var paid: Boolean = false)

class ApiStubServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url = "http://127.0.0.1:${server.address.port}/"
    private val raw = javaClass.getResourceAsStream("/api-data.json")!!.reader().use { it.readText() }
    private val base = data("")
    private val users = HashMap<String, Account>()
    private val tokens = HashMap<String, Account>()
    private val devices = HashMap<String, Account>()
    private val orders = HashMap<String, Bill>()
    private var guestSeq = 1000
    private var orderSeq = 100000

    init {
        base.getAsJsonArray("users").map { it.asJsonObject }.forEach {
            val name = it["username"].asString
            users[name] = Account(name, it["password"].asString, it["register_state"].asInt, it["receive_state"].asInt, now() + it["days"].asLong * 86400)
        }
        server.createContext("/") { handle(it) }
    }

    fun start(): ApiStubServer = apply { server.start() }

    fun stop() = server.stop(0)

    // Pays the order once: its days go onto the owner's time.
    @Synchronized
    fun markPaid(orderNo: String) {
        val bill = requireNotNull(orders[orderNo]) { "unknown order $orderNo" }
        if (bill.paid) return
        bill.paid = true
        bill.owner.extend(bill.days * 86400L)
    }

    private fun data(host: String): JsonObject = JsonParser.parseString(raw.replace("{host}", host)).asJsonObject

    private fun handle(ex: HttpExchange) {
        try {
            val host = ex.requestHeaders.getFirst("Host")?.filter { it.isLetterOrDigit() || it in ".:-[]" } ?: url.substring(7, url.length - 1)
            val body = String(ex.requestBody.readBytes(), Charsets.UTF_8)
            val text = runCatching { String(Base64.getDecoder().decode(RC4Util.decrypt(body, KEY)), Charsets.UTF_8) }.getOrNull()
            val answer = if (ex.requestMethod == "POST") answer(ex.requestURI.path.removePrefix("/"), text, host) else null
            if (answer == null) return ex.sendResponseHeaders(404, -1)
            val out = RC4Util.encrypt(Base64.getEncoder().encodeToString(gson.toJson(answer).toByteArray(Charsets.UTF_8)), KEY).toByteArray()
            ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
            ex.sendResponseHeaders(200, out.size.toLong())
            ex.responseBody.write(out)
        } finally {
            ex.close()
        }
    }

    // null for an unknown path.
    @Synchronized
    private fun answer(path: String, text: String?, host: String): ApiResponse<Any?>? {
        val d = data(host)
        val data: Any? = try {
            when (path) {
                NetworkConfig.LOGIN -> login(parse(text))
                NetworkConfig.REGISTER -> register(parse(text))
                NetworkConfig.USER_INFO -> parse<UserInfoRequest>(text).token.let { auth(it).user(it) }
                NetworkConfig.RECEIVE -> receive(parse(text))
                NetworkConfig.CHANGE_PASSWORD -> changePassword(parse(text))
                NetworkConfig.LINE_LIST -> {
                    auth(parse<LinesRequest>(text).token)
                    d.list<LineBean>("lines")
                }
                NetworkConfig.PACKAGE -> d.list<Goods>("goods")
                NetworkConfig.PAY_TYPE -> PaymentList(d.list("pay_types"))
                NetworkConfig.PROMOTION -> d.obj<Promotion>("promotion")
                NetworkConfig.API_URL_LIST -> Api(d.list("api_urls"))
                NetworkConfig.CONNECT_INFO -> d.obj<ConnectConfig>("connect_config")
                NetworkConfig.LANG_PACKAGE -> gson.fromJson(d, Locale::class.java)
                NetworkConfig.UPGRADE -> d.obj<Upgrade>("upgrade").takeIf { (it.version ?: 0) > (parse<UpgradeRequest>(text).version ?: 0) }
                NetworkConfig.ORDER_CREATE -> orderCreate(parse(text), d, host)
                NetworkConfig.ORDER_CHECK -> orderCheck(parse(text))
                else -> return null
            }
        } catch (e: ApiError) {
            return ApiResponse(e.code, e.message, null)
        }
        return ApiResponse(200, "ok", data)
    }

    private inline fun <reified T : Any> parse(text: String?): T =
        try { gson.fromJson(text?.ifEmpty { "{}" } ?: "null", T::class.java) } catch (e: JsonParseException) { null } ?: fail(400, BAD)

    private inline fun <reified T> JsonObject.list(name: String): List<T> = gson.fromJson(this[name], Array<T>::class.java).toList()

    private inline fun <reified T> JsonObject.obj(name: String): T = gson.fromJson(this[name], T::class.java)

    private fun auth(token: String?): Account = token?.let { tokens[it] } ?: fail(401, "登录已失效")

    private fun issue(acc: Account): String = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = acc }

    private fun revoke(acc: Account) = tokens.values.removeAll { it === acc }

    private fun Account.user(token: String?) = User(
        username, token, UUID.nameUUIDFromBytes("southvpn/$username".toByteArray()).toString().replace("-", ""),
        TIME.format(Instant.ofEpochSecond(expire)), (expire - now()).coerceIn(0, Int.MAX_VALUE.toLong()).toInt(), registerState, receiveState
    )

    private fun login(r: LoginRequest): User {
        val name = r.username
        val acc = if (name.isNullOrEmpty()) devices.getOrPut(r.deviceId ?: "") { guest() }
        else users[name]?.takeIf { it.password != null && it.password == r.password } ?: fail(402, "账号或密码错误")
        return acc.user(issue(acc))
    }

    private fun guest(): Account {
        val name = generateSequence { "guest${++guestSeq}" }.first { it !in users }
        return Account(name, null, 0, 0, now() + base["trial_seconds"].asLong).also { users[name] = it }
    }

    // Turns the token's guest into a registered user; the device then gets a new guest.
    private fun register(r: RegisterRequest): User {
        val acc = auth(r.token)
        val name = r.username.orEmpty()
        val password = r.password.orEmpty()
        if (name.isEmpty() || password.isEmpty()) fail(400, BAD)
        if (name in users || acc.registerState == 1) fail(403, "账号已存在")
        users.remove(acc.username)
        devices.values.remove(acc)
        revoke(acc)
        acc.username = name
        acc.password = password
        acc.registerState = 1
        users[name] = acc
        return acc.user(issue(acc))
    }

    private fun receive(r: ReceiveRequest): User {
        val acc = auth(r.token)
        if (acc.receiveState == 1) fail(405, "已经领取过了")
        acc.receiveState = 1
        acc.extend(base["receive_seconds"].asLong)
        return acc.user(r.token)
    }

    private fun changePassword(r: ChangePasswordRequest): Operate {
        val acc = auth(r.token)
        if (acc.password == null || acc.password != r.passwordOld) fail(402, "原密码错误")
        if (r.passwordNew.isNullOrEmpty()) fail(400, BAD)
        acc.password = r.passwordNew
        revoke(acc)
        return Operate(issue(acc))
    }

    private fun orderCreate(r: OrderCreateRequest, d: JsonObject, host: String): Order {
        val acc = auth(r.token)
        val goods = d.list<Goods>("goods").firstOrNull { it.id == r.goodsId }
        if (goods == null || d.list<Payment>("pay_types").none { it.code == r.payType }) fail(400, BAD)
        val no = "SO${++orderSeq}"
        orders[no] = Bill(acc, goods.days ?: 0)
        return Order(no, "http://$host/pay?order=$no")
    }

    private fun orderCheck(r: OrderCheckRequest): OrderCheck {
        val acc = auth(r.token)
        val bill = r.orderNo?.let { orders[it] }?.takeIf { it.owner === acc } ?: fail(404, "订单不存在")
        return OrderCheck(r.orderNo, if (bill.paid) 1 else 0)
    }
}

fun main(args: Array<String>) {
    println(ApiStubServer(args.firstOrNull()?.toInt() ?: 8080).start().url)
}
