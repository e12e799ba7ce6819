/*
 * Provides nine-key (phone keypad) pinyin lookup: a fixed table of phrases, each with pinyin and a
 * weight, is converted once into keypad digit strings, and candidates matches a typed digit string
 * against them. Entries whose digits equal the input come first, then longer entries the input is
 * a prefix of, each group sorted by descending weight, then the raw digit string itself as a
 * fallback. Candidates containing marker characters are dropped before the limit is applied.
 * selfTestReport runs fixed digit strings through candidates and reports whether each expected
 * phrase appears.
 */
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
    // Lowercases first (Kotlin's lowercase is locale-independent), then keeps only a..z, dropping
    // spaces, digits, punctuation and any non-ASCII letter. Example: "ni hao" gives n6 i4 h4 a2 o6
    // = "64426", and "Ni Hao!" gives the same. Input with no letters yields an empty string.
    return pinyin
        .lowercase()
        .filter { it in 'a'..'z' }
        .mapNotNull { letterToDigit[it] }
        .joinToString("")
}

/**
 * Apart from the immutable entries table, which is built when the object is first accessed, the
 * object holds no state.
 */
object NineKeyPinyinIndex {
    /**
     * digits is derived once from pinyin at construction, so lookups compare precomputed strings.
     * weight only orders entries within the same match group.
     */
    private data class Entry(val text: String, val pinyin: String, val weight: Int) {
        val digits: String = pinyinToDigits(pinyin)
    }

    /**
     * Blank input, spaces only included, returns an empty list. A limit of zero yields an empty
     * list, and a negative limit makes take throw IllegalArgumentException.
     */
    fun candidates(digits: String, limit: Int = 48): List<String> {
        if (digits.isBlank()) return emptyList()
        // Several pinyin can share one digit string, so one key sequence may return many phrases
        // ranked by weight. sortedByDescending is stable, so equal weights keep table order.
        val exact = entries.filter { it.digits == digits }.sortedByDescending { it.weight }.map { it.text }
        // Lets a partly typed sequence show longer phrases; the inequality keeps exact matches out
        // of this group. A prefix match never outranks an exact one, whatever its weight.
        val prefix = entries.filter { it.digits.startsWith(digits) && it.digits != digits }
            .sortedByDescending { it.weight }
            .map { it.text }
        // distinct keeps the first occurrence of a repeated text. The mojibake filter runs before
        // take, so dropped items don't use up the limit. Because take comes last, the raw digits
        // fall off when matches already fill the limit. Example: "64426" yields 你好 (ni hao,
        // exact), 你好呀 (644269, prefix), then "64426".
        return (exact + prefix + listOf(digits)).distinct().filterNot(::looksLikeMojibake).take(limit)
    }

    /**
     * Each case asks for at most 12 candidates and passes when the expected phrase is among them,
     * but the line prints only the first six, so a PASS line may not show it. Cases are literal
     * digits or built with pinyinToDigits; "7468326" is s7 h4 o6 u8 d3 a2 o6 for shou dao. Lines
     * are joined by newlines, with no summary header.
     */
    fun selfTestReport(): String {
        val checks = listOf(
            "64426" to "你好",
            "969426464" to "我想你",
            "943943" to "谢谢",
            "42633" to "好的",
            "968566462" to "有空吗",
            "7468326" to "收到",
            "63493684" to "没问题",
            "746854426" to "手机号",
            "9269436462" to "验证码",
            "94646464" to "姓名",
            "966366266265426" to "我们慢慢聊",
            "942646647487464586" to "小红书评论",
            "34944" to "地址",
            "234948" to "备注",
            pinyinToDigits("dun yi ge") to "蹲一个",
            pinyinToDigits("qiu lian jie") to "求链接",
            pinyinToDigits("tai you yong le") to "太有用了",
            pinyinToDigits("shou cang le") to "收藏了",
            pinyinToDigits("shuo de hen dui") to "说得很对",
            pinyinToDigits("wo ye xiang zhi dao") to "我也想知道",
            pinyinToDigits("fa gei wo") to "发给我",
            pinyinToDigits("wo kan yi xia") to "我看一下",
            pinyinToDigits("duo shao qian") to "多少钱",
            pinyinToDigits("di zhi fa wo") to "地址发我",
            pinyinToDigits("yan zheng ma shou bu dao") to "验证码收不到",
            pinyinToDigits("lian jie da bu kai") to "链接打不开",
            pinyinToDigits("shou huo di zhi") to "收货地址",
            pinyinToDigits("kuai di dao le") to "快递到了",
            pinyinToDigits("fa piao tai tou") to "发票抬头",
            pinyinToDigits("wo yao tui kuan") to "我要退款",
            pinyinToDigits("deng lu mi ma") to "登录密码",
            pinyinToDigits("ming tian zai shuo") to "明天再说",
            pinyinToDigits("wo zai lu shang") to "我在路上",
        )
        return checks.joinToString("\n") { (digits, expected) ->
            val result = candidates(digits, 12)
            val status = if (expected in result) "PASS" else "FAIL"
            "$status 9KEY $digits -> ${result.take(6).joinToString("/")}"
        }
    }

    // Marker characters that show up in garbled text, plus the replacement character.
    private fun looksLikeMojibake(text: String): Boolean {
        // Each marker is matched as a substring anywhere, so a single occurrence rejects the whole
        // candidate in candidates.
        val markers = listOf(
            "\u9359", "\u93b4", "\u9422", "\u95be", "\u6960", "\u93c9", "\u7f01",
            "\u6d93", "\u7039", "\u6fa7", "\u701b", "\u923d", "\ufffd",
        )
        return markers.any { text.contains(it) }
    }

    /**
     * Weights rank only within a match group and don't follow table order: 收到 at 1700 comes after
     * entries in the 700s, and several entries share a weight. Syllables are space-separated, but
     * spaces are dropped when digits are computed, so boundaries don't affect matching. Although
     * declared after the functions, the table is initialised with the object, before any call can
     * reach it.
     */
    private val entries: List<Entry> = listOf(
        Entry("你", "ni", 1400),
        Entry("我", "wo", 1390),
        Entry("好", "hao", 1380),
        Entry("是", "shi", 1370),
        Entry("的", "de", 1360),
        Entry("了", "le", 1350),
        Entry("吗", "ma", 1340),
        Entry("在", "zai", 1330),
        Entry("有", "you", 1320),
        Entry("不", "bu", 1310),
        Entry("可以", "ke yi", 1300),
        Entry("好的", "hao de", 1290),
        Entry("没事", "mei shi", 1280),
        Entry("没关系", "mei guan xi", 1270),
        Entry("对不起", "dui bu qi", 1260),
        Entry("谢谢", "xie xie", 1250),
        Entry("不好意思", "bu hao yi si", 1240),
        Entry("等一下", "deng yi xia", 1230),
        Entry("稍等", "shao deng", 1220),
        Entry("我知道", "wo zhi dao", 1210),
        Entry("我明白", "wo ming bai", 1200),
        Entry("你好", "ni hao", 1190),
        Entry("你好呀", "ni hao ya", 1180),
        Entry("你们", "ni men", 1170),
        Entry("我们", "wo men", 1160),
        Entry("在吗", "zai ma", 1150),
        Entry("在干嘛", "zai gan ma", 1140),
        Entry("干嘛呢", "gan ma ne", 1130),
        Entry("忙吗", "mang ma", 1120),
        Entry("有空吗", "you kong ma", 1110),
        Entry("什么", "shen me", 1100),
        Entry("怎么了", "zen me le", 1090),
        Entry("怎么办", "zen me ban", 1080),
        Entry("今天", "jin tian", 1070),
        Entry("明天", "ming tian", 1060),
        Entry("晚安", "wan an", 1050),
        Entry("早安", "zao an", 1040),
        Entry("再见", "zai jian", 1030),
        Entry("我在", "wo zai", 1020),
        Entry("我在忙", "wo zai mang", 1010),
        Entry("我在忙呢", "wo zai mang ne", 1000),
        Entry("我等你", "wo deng ni", 990),
        Entry("我陪你", "wo pei ni", 980),
        Entry("你先忙", "ni xian mang", 970),
        Entry("到家了吗", "dao jia le ma", 960),
        Entry("记得吃饭", "ji de chi fan", 950),
        Entry("早点休息", "zao dian xiu xi", 940),
        Entry("慢慢说", "man man shuo", 930),
        Entry("别着急", "bie zhao ji", 920),
        Entry("别难过", "bie nan guo", 910),
        Entry("抱抱", "bao bao", 900),
        Entry("亲亲", "qin qin", 890),
        Entry("想你", "xiang ni", 880),
        Entry("想你了", "xiang ni le", 870),
        Entry("我想你", "wo xiang ni", 860),
        Entry("我想你了", "wo xiang ni le", 850),
        Entry("我爱你", "wo ai ni", 840),
        Entry("我喜欢你", "wo xi huan ni", 830),
        Entry("我也想你", "wo ye xiang ni", 820),
        Entry("想见你", "xiang jian ni", 810),
        Entry("一会见", "yi hui jian", 800),
        Entry("下班了吗", "xia ban le ma", 790),
        Entry("今天开心吗", "jin tian kai xin ma", 780),
        Entry("我听你的", "wo ting ni de", 770),
        Entry("我会改", "wo hui gai", 760),
        Entry("我在这里", "wo zai zhe li", 750),
        Entry("不打扰你", "bu da rao ni", 740),
        Entry("收到", "shou dao", 1700),
        Entry("可以的", "ke yi de", 1690),
        Entry("没问题", "mei wen ti", 1680),
        Entry("辛苦了", "xin ku le", 1670),
        Entry("马上到", "ma shang dao", 1660),
        Entry("我到了", "wo dao le", 1650),
        Entry("我刚到家", "wo gang dao jia", 1640),
        Entry("我刚下班", "wo gang xia ban", 1630),
        Entry("今天有点累", "jin tian you dian lei", 1620),
        Entry("晚点聊", "wan dian liao", 1610),
        Entry("明天见", "ming tian jian", 1600),
        Entry("周末有空吗", "zhou mo you kong ma", 1590),
        Entry("吃饭了吗", "chi fan le ma", 1580),
        Entry("你在哪里", "ni zai na li", 1570),
        Entry("我现在有空", "wo xian zai you kong", 1560),
        Entry("我先忙了", "wo xian mang le", 1550),
        Entry("路上小心", "lu shang xiao xin", 1540),
        Entry("注意安全", "zhu yi an quan", 1530),
        Entry("我们慢慢聊", "wo men man man liao", 1520),
        Entry("我想好好和你说", "wo xiang hao hao he ni shuo", 1510),
        Entry("搜索", "sou suo", 1500),
        Entry("浏览器", "liu lan qi", 1490),
        Entry("小红书", "xiao hong shu", 1480),
        Entry("评论", "ping lun", 1470),
        Entry("小红书评论", "xiao hong shu ping lun", 1460),
        Entry("点赞", "dian zan", 1450),
        Entry("收藏", "shou cang", 1440),
        Entry("收藏了", "shou cang le", 1430),
        Entry("转发", "zhuan fa", 1420),
        Entry("蹲一个", "dun yi ge", 1410),
        Entry("求链接", "qiu lian jie", 1400),
        Entry("太有用了", "tai you yong le", 1390),
        Entry("说得很对", "shuo de hen dui", 1380),
        Entry("我也想知道", "wo ye xiang zhi dao", 1370),
        Entry("手机号", "shou ji hao", 1360),
        Entry("验证码", "yan zheng ma", 1350),
        Entry("密码", "mi ma", 1340),
        Entry("邮箱", "you xiang", 1330),
        Entry("网址", "wang zhi", 1320),
        Entry("登录", "deng lu", 1310),
        Entry("注册", "zhu ce", 1300),
        Entry("姓名", "xing ming", 1290),
        Entry("地址", "di zhi", 1280),
        Entry("表单", "biao dan", 1270),
        Entry("备注", "bei zhu", 1260),
        Entry("日期", "ri qi", 1250),
        Entry("时间", "shi jian", 1240),
        Entry("金额", "jin e", 1230),
        Entry("快递", "kuai di", 1220),
        Entry("门牌号", "men pai hao", 1210),
        Entry("微信", "wei xin", 1200),
        Entry("微信聊天", "wei xin liao tian", 1190),
        Entry("短信", "duan xin", 1180),
        Entry("短信验证码", "duan xin yan zheng ma", 1170),
        Entry("网页登录", "wang ye deng lu", 1160),
        Entry("注册账号", "zhu ce zhang hao", 1150),
        Entry("中文搜索", "zhong wen sou suo", 1140),
        Entry("英文网址", "ying wen wang zhi", 1130),
        Entry("抖音", "dou yin", 1120),
        Entry("抖音评论", "dou yin ping lun", 1110),
        Entry("表单备注", "biao dan bei zhu", 1100),
        Entry("收货地址", "shou huo di zhi", 1090),
        Entry("门牌号码", "men pai hao ma", 1080),
        Entry("手机号码", "shou ji hao ma", 1070),
        Entry("身份证号", "shen fen zheng hao", 1060),
        Entry("复制粘贴", "fu zhi zhan tie", 1050),
        Entry("语音输入", "yu yin shu ru", 1040),
        Entry("继续聊天", "ji xu liao tian", 1030),
        Entry("我马上回复你", "wo ma shang hui fu ni", 1020),
        Entry("发给我", "fa gei wo", 1800),
        Entry("我看一下", "wo kan yi xia", 1790),
        Entry("帮我看下", "bang wo kan xia", 1780),
        Entry("截图发我", "jie tu fa wo", 1770),
        Entry("地址发我", "di zhi fa wo", 1760),
        Entry("电话发我", "dian hua fa wo", 1750),
        Entry("链接发我", "lian jie fa wo", 1740),
        Entry("链接打不开", "lian jie da bu kai", 1730),
        Entry("验证码收不到", "yan zheng ma shou bu dao", 1720),
        Entry("重新发送", "chong xin fa song", 1710),
        Entry("多少钱", "duo shao qian", 1700),
        Entry("怎么购买", "zen me gou mai", 1690),
        Entry("有优惠吗", "you you hui ma", 1680),
        Entry("什么时候发货", "shen me shi hou fa huo", 1670),
        Entry("什么时候到", "shen me shi hou dao", 1660),
        Entry("我再想想", "wo zai xiang xiang", 1650),
        Entry("稍后回复", "shao hou hui fu", 1640),
        Entry("稍后联系", "shao hou lian xi", 1630),
        Entry("麻烦你了", "ma fan ni le", 1620),
        Entry("辛苦啦", "xin ku la", 1610),
        Entry("评论区", "ping lun qu", 1600),
        Entry("求推荐", "qiu tui jian", 1590),
        Entry("已关注", "yi guan zhu", 1580),
        Entry("已收藏", "yi shou cang", 1570),
        Entry("下次再说", "xia ci zai shuo", 1560),
        Entry("我试试看", "wo shi shi kan", 1550),
        Entry("请等一下", "qing deng yi xia", 1540),
        Entry("马上回复", "ma shang hui fu", 1530),
        Entry("收件人", "shou jian ren", 1520),
        Entry("快递到了", "kuai di dao le", 1510),
        Entry("发票抬头", "fa piao tai tou", 1500),
        Entry("申请退款", "shen qing tui kuan", 1490),
        Entry("我要退款", "wo yao tui kuan", 1480),
        Entry("优惠券", "you hui quan", 1470),
        Entry("登录密码", "deng lu mi ma", 1460),
        Entry("网页链接", "wang ye lian jie", 1450),
        Entry("视频打不开", "shi pin da bu kai", 1440),
        Entry("私信", "si xin", 1430),
        Entry("关注", "guan zhu", 1420),
        Entry("评论一下", "ping lun yi xia", 1410),
        Entry("这个太有用了", "zhe ge tai you yong le", 1400),
        Entry("求分享", "qiu fen xiang", 1390),
        Entry("明天再说", "ming tian zai shuo", 1380),
        Entry("我在路上", "wo zai lu shang", 1370),
        Entry("到了告诉你", "dao le gao su ni", 1360),
        Entry("电话会联系", "dian hua hui lian xi", 1350),
    )
}
