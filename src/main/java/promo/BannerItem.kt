/*
 * The image and target links of one banner, both null until set.
 */
package promo

class BannerItem {
    var imageUrl: String? = null
    var linkUrl: String? = null
}
