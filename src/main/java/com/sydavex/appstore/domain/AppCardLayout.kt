/*
 * Layouts an app card can take on a store page.
 */
package com.sydavex.appstore.domain

enum class AppCardLayout { POSTER, COMPACT, RANKING, OPEN_APP, SEARCH_ITEM }
