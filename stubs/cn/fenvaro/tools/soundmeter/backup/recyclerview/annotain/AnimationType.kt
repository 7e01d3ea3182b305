// Stands in for the RecyclerView binding helper's item animations (the helper is not served).
package cn.fenvaro.tools.soundmeter.backup.recyclerview.annotain

enum class AnimationType {
    NONE,
    ALPHA
}
