/*
 * Screens the store UI can be on.
 */
package com.sydavex.appstore.domain

enum class StoreScreen { MARKET, AGREEMENT, SEARCH, MINE, ABOUT, DETAIL }
