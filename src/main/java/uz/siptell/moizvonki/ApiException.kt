/*
 * IOException carrying an HTTP status code that tells permanent 4xx failures apart from 401
 * unauthorized.
 */
package uz.siptell.moizvonki

import java.io.IOException

/** HTTP-ошибка. [code] в 4xx (кроме 408/429) — постоянная, ретрай бессмысленен. */
class ApiException(val code: Int, message: String) : IOException(message) {
    val permanent get() = code in 400..499 && code != 408 && code != 429
    val unauthorized get() = code == 401
}
