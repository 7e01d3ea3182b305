package app.rules

/**
 * What a rule builder hands back.
 */
interface AdRule
