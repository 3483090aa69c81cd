package vpn.free.southvpn.netvpn.org.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

// The home screen's notice line, scrolling as a marquee.
class NoticeView(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {
    fun setData(text: String) {
        this.text = text
        isSelected = true
    }
}
