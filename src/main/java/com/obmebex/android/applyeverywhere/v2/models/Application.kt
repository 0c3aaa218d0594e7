/*
 * Created application returned by the server, with nested categories, script location, labels and
 * suggestion lookups.
 */
package com.obmebex.android.applyeverywhere.v2.models

import androidx.annotation.Keep

@Keep
data class Application(
    val id: String,
    val categories: List<Category>,
    val javascript: UriWrapper,
    val i18nLabels: Map<String, String>
) {
    /**
     * Returns the first category where any subcategory holds a suggestion named profileField, or
     * null if none does.
     */
    fun categoryByProfileField(profileField: String) =
        categories.firstOrNull {
            it.subcategories.any {
                it.suggestions.any {
                    it.name == profileField
                }
            }
        }

    /**
     * Keeps the first suggestion for each value, then groups by name; a later duplicate value
     * under another name is dropped.
     */
    fun toProfileMappings() =
        categories.asSequence()
            .map { it.subcategories }
            .flatten()
            .map { it.suggestions }
            .flatten()
            .distinctBy { it.value }
            .groupBy { it.name }

}
