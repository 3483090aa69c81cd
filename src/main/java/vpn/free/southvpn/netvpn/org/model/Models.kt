/*
 * Plain holders that RetrofitClient.data fills from an answer's "data" by snake-case names, such
 * as order_no into orderNo and pay_url into payUrl.
 */
package vpn.free.southvpn.netvpn.org.model

import model.LanguageItem

// The data of the API answers; JSON names are the snake-case forms of these fields.
class Api(val urls: List<String>?)

class ConnectConfig(val service: String?, val base: String?)

/**
 * price stays text and is shown as given; PayActivity lists name and price.
 */
class Goods(val id: Int?, val name: String?, val price: String?, val days: Int?)

// The languages and, per language code, the texts by key.
class Locale(val languages: List<LanguageItem>?, val texts: Map<String, Map<String, String>>?)

class Order(val orderNo: String?, val payUrl: String?)

// paid is 1 once the order is paid.
class OrderCheck(val orderNo: String?, val paid: Int?)

class Payment(val code: String?, val name: String?)

/**
 * pay_type answers wrap the list in "types"; PayActivity shows an empty list when it is absent.
 */
class PaymentList(val types: List<Payment>?)

class PromotionItem(val imgUrl: String?, val text: String?, val linkUrl: String?)

/**
 * Three lists of one item type, any of which may be null.
 */
class Promotion(val carousel: List<PromotionItem>?, val marquee: List<PromotionItem>?, val share: List<PromotionItem>?)

// A newer version than the one asked about, with its download link.
class Upgrade(val version: Int?, val url: String?, val content: String?)
