/*
 * Reads labels from items of grouped doc sections and finds the unlabelled item that heads a group
 * whose next item carries a label. isLead relies on label, so both treat any non-grouped section
 * as having no labels.
 */
package com.pelradex.note

import com.pelradex.api.DocItem
import com.pelradex.api.DocSection
import kotlinx.serialization.json.JsonPrimitive

/** Label rules for grouped doc sections. */
object DocRules {
    /** A grouped item's explicit, non-blank "label" field, else null. */
    fun label(section: DocSection, item: DocItem): String? {
        if (section.type != "grouped") return null
        // Only a JSON string counts; a number, boolean, object or missing field gives null.
        val v = item.fields["label"] as? JsonPrimitive ?: return null
        if (!v.isString) return null
        return v.content.trim().takeIf { it.isNotEmpty() }
    }

    /** True for an unlabelled grouped item that starts its group and is followed by a
     *  labelled item of the same group. */
    fun isLead(section: DocSection, index: Int): Boolean {
        val items = section.items
        if (section.type != "grouped" || index !in items.indices) return false
        if (label(section, items[index]) != null) return false
        val group = items[index].groupTitle
        // An item with a same-group item just before it is not the first in its group.
        if (index > 0 && items[index - 1].groupTitle == group) return false
        return index + 1 < items.size &&
            items[index + 1].groupTitle == group &&
            label(section, items[index + 1]) != null
    }
}
