// Stand-in for the app's API server: answers the 15 NetworkConfig paths (POST, RC4 + Base64 bodies)
// from in-memory accounts, tokens and orders plus the data in /api-data.json.
package stubserver

import com.google.gson.*
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.*
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.UUID
import unnamed.*
import vpn.free.southvpn.netvpn.org.model.*
import vpn.free.southvpn.netvpn.org.service.network.RetrofitClient.gson
import vpn.free.southvpn.netvpn.org.util.RC4Util

private const val KEY = "RC4_KEY_PLACEHOLDER"
private val TIME = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

private fun now() = System.currentTimeMillis() / 1000

private class ApiError(val code: Int, msg: String) : Exception(msg)

private fun fail(code: Int, msg: String = "参数错误"): Nothing = throw ApiError(code, msg)

// password is null for a guest; expire is in epoch seconds.
private class Account(var username: String, var password: String?, var registerState: Int, var expire: Long) {
    var receiveState = 0

    fun extend(seconds: Long) {
        expire = maxOf(expire, now()) + seconds
    }
}

private class Bill(val owner: Account, val days: Int, var paid: Boolean = false)

class ApiStubServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val self = "127.0.0.1:${server.address.port}"
    val url = "http://$self/"
    private val raw = javaClass.getResourceAsStream("/api-data.json")!!.reader().use { it.readText() }
    private val base = data(self)
    private val users = HashMap<String, Account>()
    private val tokens = HashMap<String, Account>()
    private val devices = HashMap<String, Account>()
    private val orders = HashMap<String, Bill>()
    private var guestSeq = 1000
    private var orderSeq = 100000

    init {
        for (u in base.getAsJsonArray("users").map { it.asJsonObject }) {
            val name = u["username"].asString
            users[name] = Account(name, u["password"].asString, u["register_state"].asInt, now() + u["days"].asLong * 86400)
                .apply { receiveState = u["receive_state"].asInt }
        }
        server.createContext("/") { handle(it) }
    }

    fun start(): ApiStubServer = apply { server.start() }

    fun stop() = server.stop(0)

    // Pays the order once: its days go onto the owner's time.
    @Synchronized
    fun markPaid(orderNo: String) {
        val bill = requireNotNull(orders[orderNo]) { "unknown order $orderNo" }
        if (!bill.paid) bill.owner.extend(bill.days * 86400L)
        bill.paid = true
    }

    private fun data(host: String) = JsonParser.parseString(raw.replace("{host}", host)).asJsonObject

    private fun handle(ex: HttpExchange) = ex.use {
        val host = ex.requestHeaders.getFirst("Host")?.filter { c -> c.isLetterOrDigit() || c in ".:-[]" } ?: self
        val text = runCatching { String(Base64.getDecoder().decode(RC4Util.decrypt(String(ex.requestBody.readBytes()), KEY))) }
        val answer = if (ex.requestMethod == "POST") answer(ex.requestURI.path.removePrefix("/api/"), text.getOrNull(), host) else null
        if (answer == null) return@use ex.sendResponseHeaders(404, -1)
        val out = RC4Util.encrypt(Base64.getEncoder().encodeToString(gson.toJson(answer).toByteArray()), KEY).toByteArray()
        ex.sendResponseHeaders(200, out.size.toLong())
        ex.responseBody.write(out)
    }

    // null for an unknown path.
    @Synchronized
    private fun answer(path: String, text: String?, host: String): ApiResponse<Any?>? {
        val d = data(host)
        val data: Any? = try {
            when (path) {
                "login" -> login(parse(text))
                "register" -> register(parse(text))
                "user_info" -> parse<UserInfoRequest>(text).token.let { auth(it).user(it) }
                "receive" -> receive(parse(text))
                "change_password" -> changePassword(parse(text))
                "line_list" -> auth(parse<LinesRequest>(text).token).let { d.list<LineBean>("lines") }
                "package" -> d.list<Goods>("goods")
                "pay_type" -> PaymentList(d.list("pay_types"))
                "promotion" -> gson.fromJson(d["promotion"], Promotion::class.java)
                "api_url_list" -> Api(d.list("api_urls"))
                "connect_config" -> gson.fromJson(d["connect_config"], ConnectConfig::class.java)
                "lang_package" -> gson.fromJson(d, Locale::class.java)
                "upgrade" -> gson.fromJson(d["upgrade"], Upgrade::class.java)
                    .takeIf { (it.version ?: 0) > (parse<UpgradeRequest>(text).version ?: 0) }
                "order_create" -> orderCreate(parse(text), d, host)
                "order_check" -> orderCheck(parse(text))
                else -> return null
            }
        } catch (e: ApiError) {
            return ApiResponse(e.code, e.message, null)
        }
        return ApiResponse(200, "ok", data)
    }

    private inline fun <reified T : Any> parse(text: String?): T =
        try { gson.fromJson(text?.ifEmpty { "{}" } ?: "null", T::class.java) } catch (e: JsonParseException) { null } ?: fail(400)

    private inline fun <reified T> JsonObject.list(name: String): List<T> =
        gson.fromJson(this[name], TypeToken.getParameterized(List::class.java, T::class.java).type)

    private fun auth(token: String?): Account = token?.let { tokens[it] } ?: fail(401, "登录已失效")

    private fun issue(acc: Account) = UUID.randomUUID().toString().replace("-", "").also { tokens[it] = acc }

    private fun Account.user(token: String?) = User(
        username, token, "%08x".format("southvpn/$username".hashCode()), TIME.format(expire * 1000),
        (expire - now()).coerceIn(0, Int.MAX_VALUE.toLong()).toInt(), registerState, receiveState
    )

    private fun login(r: LoginRequest): User {
        val name = r.username
        val acc = if (name.isNullOrEmpty()) {
            devices.getOrPut(r.deviceId ?: "") {
                val guest = generateSequence { "guest${++guestSeq}" }.first { it !in users }
                Account(guest, null, 0, now() + base["trial_seconds"].asLong).also { users[guest] = it }
            }
        } else {
            users[name]?.takeIf { it.password != null && it.password == r.password } ?: fail(402, "账号或密码错误")
        }
        return acc.user(issue(acc))
    }

    // Turns the token's guest into a registered user; its device gets a new guest next time.
    private fun register(r: RegisterRequest): User {
        val acc = auth(r.token)
        val name = r.username.orEmpty()
        if (name.isEmpty() || r.password.isNullOrEmpty()) fail(400)
        if (name in users || acc.registerState == 1) fail(403, "账号已存在")
        users.remove(acc.username)
        devices.values.remove(acc)
        tokens.values.removeAll { it === acc }
        acc.apply { username = name; password = r.password; registerState = 1 }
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
        if (r.passwordNew.isNullOrEmpty()) fail(400)
        acc.password = r.passwordNew
        tokens.values.removeAll { it === acc }
        return Operate(issue(acc))
    }

    private fun orderCreate(r: OrderCreateRequest, d: JsonObject, host: String): Order {
        val acc = auth(r.token)
        val goods = d.list<Goods>("goods").firstOrNull { it.id == r.goodsId }
        if (goods == null || d.list<Payment>("pay_types").none { it.code == r.payType }) fail(400)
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
