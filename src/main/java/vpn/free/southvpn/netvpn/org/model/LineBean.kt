/*
 * A Parcelable line record, so MMKV can store the chosen one; writeToParcel and CREATOR must keep
 * one field order. The port is kept as text.
 */
package vpn.free.southvpn.netvpn.org.model

import android.os.Parcel
import android.os.Parcelable

// A VPN line, as "line_list" gives it and as MMKV keeps the chosen one ("pref_select_line").
class LineBean(
    var ip: String? = null,
    var host: String? = null,
    var port: String? = null,
    var name: String? = null,
    var countryCode: String? = null,
    var level: Int = 0
) : Parcelable {
    /**
     * The order is ip, host, port, name, countryCode, level. createFromParcel reads in exactly
     * this order, and swapping two fields here would mix them up.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(ip)
        dest.writeString(host)
        dest.writeString(port)
        dest.writeString(name)
        dest.writeString(countryCode)
        dest.writeInt(level)
    }

    override fun describeContents() = 0

    /**
     * Named CREATOR because Android's Parcelable lookup reads a static field of that name.
     */
    companion object CREATOR : Parcelable.Creator<LineBean> {
        override fun createFromParcel(source: Parcel) =
            LineBean(source.readString(), source.readString(), source.readString(), source.readString(), source.readString(), source.readInt())

        override fun newArray(size: Int) = arrayOfNulls<LineBean>(size)
    }
}
