/*
 * Photo coordinates, with an address that stays null unless the caller supplies one.
 */
package com.calviria.app.data.model

data class PhotoLocation(
    val latitude: Double,
    val longitude: Double,
    val address: String? = null
)
