/*
 * Stand-in for z2.AdRequestConfig, outside code under an unknown name that no registry serves,
 * with only the member the app calls: create builds one configuration from three flags, each off
 * unless named. It only holds the flags.
 */
package z2

data class AdRequestConfig(
    val collapsibleTop: Boolean,
    val collapsibleBottom: Boolean,
    val doNotOriginateRequest: Boolean,
) {
    companion object {
        fun create(
            setCollapsibleTop: Boolean = false,
            setCollapsibleBottom: Boolean = false,
            setDoNotOriginateRequest: Boolean = false,
        ) = AdRequestConfig(setCollapsibleTop, setCollapsibleBottom, setDoNotOriginateRequest)
    }
}
