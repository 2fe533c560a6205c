/*
 * Enumerates the three kinds of smart album: event, place and people.
 */
package com.calviria.app.data.repository

enum class SmartAlbumType { EVENT, PLACE, PEOPLE }
