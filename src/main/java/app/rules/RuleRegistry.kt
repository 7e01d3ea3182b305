package app.rules

import app.adsmanager.AdsManager

/**
 * An AdRule holding one ads manager per rule key.
 */
open class RuleRegistry : AdRule {
    val rules: MutableMap<Int, AdsManager> = HashMap()
}
