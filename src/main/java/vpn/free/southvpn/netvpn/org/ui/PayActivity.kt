/*
 * Runs the buy tab inside MainActivity's layout rather than as its own screen. initialize wires
 * the two lists once; refresh requests goods, pay types and the check of any pending order, and
 * every answer lands in onResult by key. A pay tap creates an order, stores its number under
 * "key_last_order" and opens the pay page. A later refresh checks that order and, once it is paid,
 * clears the key and reloads user info.
 */
package vpn.free.southvpn.netvpn.org.ui

import androidx.recyclerview.widget.LinearLayoutManager
import api.ApiRequest
import api.Param
import api.ResultCallback
import listener.OnItemClickListener
import vpn.free.southvpn.netvpn.org.databinding.ActivityMainBinding
import vpn.free.southvpn.netvpn.org.model.Goods
import vpn.free.southvpn.netvpn.org.model.Order
import vpn.free.southvpn.netvpn.org.model.OrderCheck
import vpn.free.southvpn.netvpn.org.model.Payment
import vpn.free.southvpn.netvpn.org.model.PaymentList
import vpn.free.southvpn.netvpn.org.service.network.RetrofitClient
import vpn.free.southvpn.netvpn.org.utils.LanguageManager
import vpn.free.southvpn.netvpn.org.utils.Preferences
import vpn.free.southvpn.netvpn.org.utils.SessionManager

/**
 * The buy tab of MainActivity: goods and pay types to choose, the order and its pay page, and the
 * check of the last order ("key_last_order"), which reloads the user once it is paid.
 */
class PayActivity(private val activity: MainActivity, private val binding: ActivityMainBinding) : ResultCallback {

    /**
     * The label joins name and price with two spaces, e.g. "Month  9.99"; a null price shows as
     * "null".
     */
    private val goodsAdapter = ChoiceAdapter<Goods>({ it.name + "  " + it.price })
    private val payAdapter = ChoiceAdapter<Payment>({ it.name })

    /**
     * Call this before refresh: the answers set the adapters but rely on these layout managers and
     * tap handlers.
     */
    fun initialize() {
        binding.layoutBuy.rvGoods.layoutManager = LinearLayoutManager(activity)
        binding.layoutBuy.rvPayType.layoutManager = LinearLayoutManager(activity)
        selectOne(goodsAdapter)
        selectOne(payAdapter)
        binding.layoutBuy.tvPay.setOnClickListener { pay() }
    }

    /**
     * The three requests run at once and may answer in any order; each key touches only its own
     * list.
     */
    fun refresh() {
        request("package")
        request("pay_type")
        // With no pending order there is no check.
        Preferences.get("key_last_order")?.let { request("order_check", Param("order_no", it)) }
    }

    private fun selectOne(adapter: ChoiceAdapter<*>) = adapter.setOnItemClickListener(object : OnItemClickListener {
        override fun onItemClick(position: Int) {
            // Clearing first keeps at most one checked position, which pay reads as the choice.
            adapter.checked.clear()
            adapter.checked.add(position)
            // Redraws every row so the old choice loses its mark too.
            adapter.notifyDataSetChanged()
        }
    })

    private fun request(key: String, vararg params: Param) = ApiRequest(key, activity, this, *params).execute(activity)

    private fun pay() {
        // Nothing tapped gives null and leads to the toast below.
        val goods = goodsAdapter.checked.firstOrNull()?.let { goodsAdapter.items[it] }
        val payment = payAdapter.checked.firstOrNull()?.let { payAdapter.items[it] }
        if (goods == null || payment == null) {
            activity.showToast(activity, "请选择套餐和支付方式")
            return
        }
        activity.loadingDialog()?.show()
        // A null id is sent as the text "null", and a null code as an empty string.
        request("order_create", Param("goods_id", goods.id.toString()), Param("pay_type", payment.code ?: ""))
    }

    override fun onResult(key: String, result: String) {
        when (key) {
            "package" -> {
                // Old positions would point into the new list, so the checks are dropped.
                goodsAdapter.checked.clear()
                // Throws when the answer has no data array.
                goodsAdapter.items = RetrofitClient.data(result, Array<Goods>::class.java)!!.toList()
                binding.layoutBuy.rvGoods.adapter = goodsAdapter
            }
            "pay_type" -> {
                payAdapter.checked.clear()
                payAdapter.items = RetrofitClient.data(result, PaymentList::class.java)?.types ?: emptyList()
                binding.layoutBuy.rvPayType.adapter = payAdapter
            }
            "order_create" -> {
                activity.loadingDialog()?.dismiss()
                // Throws when the answer has no data.
                val order = RetrofitClient.data(result, Order::class.java)!!
                // Saved before the page opens, so the next refresh can check it.
                Preferences.put("key_last_order", order.orderNo)
                WebViewActivity.open(activity, LanguageManager.getText("a18"), order.payUrl ?: "")
            }
            "order_check" -> if (RetrofitClient.data(result, OrderCheck::class.java)?.paid == 1) {
                Preferences.put("key_last_order", null)
                request("user_info")
            }
            "user_info" -> {
                SessionManager.saveUserInfo(activity, result)
                activity.refreshTexts()
            }
        }
    }

    /**
     * Handles every key the same way: a failed refresh also dismisses, which does nothing to a
     * dialog not shown, and then toasts.
     */
    override fun onError(key: String, error: String, errorCode: Int) {
        activity.loadingDialog()?.dismiss()
        activity.showToast(activity, error)
    }
}
