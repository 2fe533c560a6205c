/*
 * Six sort orders: date, name or size, each either ascending or descending.
 */
package com.calviria.app.data.model

enum class SortOption {
    DATE_DESC, DATE_ASC, NAME_ASC, NAME_DESC, SIZE_DESC, SIZE_ASC
}
