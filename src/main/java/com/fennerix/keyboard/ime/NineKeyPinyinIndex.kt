package com.fennerix.keyboard.ime

/**
 * 拼音 → digit 串：
 * 23456789 分别对应 abc/def/ghi/jkl/mno/pqrs/tuv/wxyz。
 */
private val letterToDigit: Map<Char, Char> = mapOf(
    'a' to '2', 'b' to '2', 'c' to '2',
    'd' to '3', 'e' to '3', 'f' to '3',
    'g' to '4', 'h' to '4', 'i' to '4',
    'j' to '5', 'k' to '5', 'l' to '5',
    'm' to '6', 'n' to '6', 'o' to '6',
    'p' to '7', 'q' to '7', 'r' to '7', 's' to '7',
    't' to '8', 'u' to '8', 'v' to '8',
    'w' to '9', 'x' to '9', 'y' to '9', 'z' to '9'
)

/**
 * 把拼音字符串转换为九宫数字串，非法字符被丢弃。
 */
internal fun pinyinToDigits(pinyin: String): String {
    // Lowercasing first lets uppercase letters map. Anything outside a-z, including ü and tone
    // marks, is dropped, e.g. "Zhong" gives "94664" and "" gives "".
    return pinyin
        .lowercase()
        .filter { it in 'a'..'z' }
        .mapNotNull { letterToDigit[it] }
        .joinToString("")
}
