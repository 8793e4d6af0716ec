/*
 * Narrows the base clam to elements whose markup looks unbalanced: an odd number of '*' or '_'
 * characters.
 */
package com.daldalix.daldalix

class MarkupBalanceClam(
    name: String,
    description: String,
    advice: String,
    regex: Regex,
    affects: List<Int>
) :
    ClamDiggerActivity.Clam(name, description, advice, regex, affects) {

    override fun appliesTo(element: FNElement): Boolean {
        if (super.appliesTo(element)) {
            // special logic to try to catch unbalanced/weird markup
            val text = element.text.replace("**", "*")
            // '**' becomes '*' first, so '**b**' counts two and passes as balanced.
            return (text.count { c -> c == '*' }) % 2 != 0 || (text.count { c -> c == '_' }) % 2 != 0
        }
        return false
    }
}
