/*
 * Enumerates ten field kinds; the daily-flow checks test most as raw-text profiles.
 */
package com.fennerix.keyboard.ime

enum class InputProfile {
    TEXT,
    CODE,
    PASSWORD,
    PHONE,
    NUMBER,
    DATETIME,
    ID,
    EMAIL,
    URL,
    ACCOUNT
}
