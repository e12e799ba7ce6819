/*
 * Turns lowercase pinyin letters into Chinese candidate strings for a keyboard, keeping the typed
 * letters and a zero-based candidate page as mutable state. Each action (key, backspace, paging,
 * mode and option toggles) changes that state and returns a fresh InputState snapshot built by
 * state(). Candidates are merged in fixed priority order: user lexicon, exact phrase,
 * fuzzy-variant phrases, prefix completions, then a greedy per-syllable segmentation, falling back
 * to the raw letters. The merged list is de-duplicated, filtered for garbled text and sliced into
 * pages of six.
 */
package com.fennerix.keyboard.ime.engine

class LocalPinyinEngine(
    private val userLexiconStore: UserLexiconStore? = null
) : InputEngine {
    /**
     * Holds only lowercase a–z, because processKey drops every other key, so it can be used
     * directly as a dictionary key.
     */
    private val composing = StringBuilder()
    private var chineseMode = true
    /**
     * Zero-based; every change that alters the candidate list resets it to 0, and state() pulls it
     * back into range if it still overshoots.
     */
    private var candidatePage = 0
    private var fuzzyPinyin = false
    /**
     * Only stored and echoed in each InputState; no candidate logic shown here reads it.
     */
    private var simplifiedChinese = true

    /**
     * In English mode the key is ignored and a fixed empty snapshot is returned. Otherwise only
     * single letters are accepted (uppercase is folded, so "A" appends "a"), and digits,
     * punctuation or multi-character keys leave the state unchanged but still return it.
     */
    override fun processKey(key: String): InputState {
        if (!chineseMode) {
            return InputState(
                composingText = "",
                candidates = emptyList(),
                isChineseMode = false,
                engineName = ENGINE_NAME,
                fuzzyPinyinEnabled = fuzzyPinyin,
                simplifiedChineseEnabled = simplifiedChinese
            )
        }
        val normalized = key.lowercase()
        if (normalized.length == 1 && normalized[0] in 'a'..'z') {
            composing.append(normalized)
            candidatePage = 0
        }
        return state()
    }

    /**
     * The index is relative to the current page, not the whole list. An out-of-range index commits
     * the raw pinyin instead, which is "" when nothing is composed. clear() runs after the lookup
     * because it empties the buffer the candidates come from.
     */
    override fun commitCandidate(index: Int): String {
        val committed = candidates().getOrNull(index) ?: composing.toString()
        clear()
        return committed
    }

    /**
     * Resets to the first page because removing a letter changes the whole candidate list.
     */
    override fun backspace(): InputState {
        if (composing.isNotEmpty()) {
            composing.deleteCharAt(composing.length - 1)
            candidatePage = 0
        }
        return state()
    }

    override fun pageUp(): InputState {
        if (candidatePage > 0) {
            candidatePage -= 1
        }
        return state()
    }

    /**
     * Moves forward only while a later page holds at least one candidate, so canPageForward and
     * this check always agree.
     */
    override fun pageDown(): InputState {
        if (hasNextPage()) {
            candidatePage += 1
        }
        return state()
    }

    /**
     * Resets paging because fuzzy mode adds fuzzy-phrase and fuzzy-prefix candidates and shifts
     * the page boundaries.
     */
    override fun setFuzzyPinyin(enabled: Boolean): InputState {
        fuzzyPinyin = enabled
        candidatePage = 0
        return state()
    }

    override fun setSimplifiedChinese(enabled: Boolean): InputState {
        simplifiedChinese = enabled
        return state()
    }

    override fun clear(): InputState {
        composing.clear()
        candidatePage = 0
        return state()
    }

    /**
     * Turning the mode off discards any half-typed pinyin. Turning it on keeps the buffer, which
     * is empty anyway, since processKey appends nothing while the mode is off.
     */
    override fun setChineseMode(enabled: Boolean): InputState {
        chineseMode = enabled
        if (!enabled) {
            composing.clear()
        }
        candidatePage = 0
        return state()
    }

    override fun isComposing(): Boolean = composing.isNotEmpty()

    /**
     * Clamps an out-of-range page before slicing. Example: page 2 with 7 candidates gives 12 >= 7,
     * so page becomes (7-1)/6 = 1. With no candidates, the coerceAtLeast keeps it at 0. Page 0 is
     * never touched.
     */
    override fun state(): InputState {
        val allCandidates = allCandidates()
        if (candidatePage > 0 && candidatePage * pageSize >= allCandidates.size) {
            candidatePage = (allCandidates.size - 1).coerceAtLeast(0) / pageSize
        }
        return InputState(
            composingText = composing.toString(),
            candidates = allCandidates.drop(candidatePage * pageSize).take(pageSize),
            isChineseMode = chineseMode,
            engineName = ENGINE_NAME,
            candidatePage = candidatePage,
            canPageBackward = candidatePage > 0,
            canPageForward = hasNextPage(allCandidates),
            fuzzyPinyinEnabled = fuzzyPinyin,
            simplifiedChineseEnabled = simplifiedChinese
        )
    }

    private fun candidates(): List<String> = allCandidates()
        .drop(candidatePage * pageSize)
        .take(pageSize)

    /**
     * The order of the concatenation is the ranking: distinct() keeps the first occurrence, so a
     * user-lexicon entry outranks the same text from the dictionary. The last element is never
     * empty, because a failed segmentation is replaced by the raw key, so any non-blank input
     * yields at least one candidate unless the garble filter removes it.
     */
    private fun allCandidates(): List<String> {
        val key = composing.toString()
        if (key.isBlank()) {
            return emptyList()
        }
        // With no store, the safe call yields null and orEmpty() turns it into an empty list.
        val userCandidates = userLexiconStore?.candidates(key).orEmpty()
        val exactPhrases = phraseDictionary[key].orEmpty()
        val fuzzyExactPhrases = if (fuzzyPinyin) {
            fuzzyKeys(key).flatMap { phraseDictionary[it].orEmpty() }
        } else {
            emptyList()
        }
        val segmented = segment(key)
        val segmentedCandidates = if (segmented.isBlank()) listOf(key) else listOf(segmented)
        return (userCandidates + exactPhrases + fuzzyExactPhrases + prefixMatches(key) + segmentedCandidates)
            .distinct()
            .filterNot { it.looksLikeMojibake() }
    }

    /**
     * Example: 7 candidates on page 0 gives 1*6 = 6 < 7, so a second page exists. On page 1 it
     * gives 12 < 7, which is false.
     */
    private fun hasNextPage(allCandidates: List<String> = allCandidates()): Boolean {
        return (candidatePage + 1) * pageSize < allCandidates.size
    }

    /**
     * Scans every dictionary key that starts with the typed key or one of its fuzzy variants, and
     * takes only the first phrase of each. mapOf keeps insertion order, so completions follow
     * dictionary order. Example: "ni" matches nihao, nihaoya, nimen and nixianmang. Only the typed
     * key itself is excluded, and the result is capped at 6.
     */
    private fun prefixMatches(key: String): List<String> {
        val prefixKeys = if (fuzzyPinyin) listOf(key) + fuzzyKeys(key) else listOf(key)
        return prefixKeys
            .flatMap { searchKey ->
                phraseDictionary.filterKeys { it.startsWith(searchKey) && it != key }.values.flatMap { it.take(1) }
            }
            .filterNot { it.looksLikeMojibake() }
            .take(6)
    }

    /**
     * Each rule is tested against the original key and replaces every occurrence at once; rules
     * are never chained. Example: "si" yields only "shi". The set drops duplicate variants, and
     * the final filter drops any variant equal to the key.
     */
    private fun fuzzyKeys(key: String): List<String> {
        val variants = mutableSetOf<String>()
        fun addVariant(from: String, to: String) {
            if (key.contains(from)) {
                variants += key.replace(from, to)
            }
        }
        addVariant("zh", "z")
        addVariant("z", "zh")
        addVariant("ch", "c")
        addVariant("c", "ch")
        addVariant("sh", "s")
        addVariant("s", "sh")
        addVariant("ang", "an")
        addVariant("an", "ang")
        addVariant("eng", "en")
        addVariant("en", "eng")
        addVariant("ing", "in")
        addVariant("in", "ing")
        return variants.filter { it != key }
    }

    /**
     * Greedy longest match with no backtracking. "nihao" splits into ni + hao and concatenates the
     * first character of each entry. If at any position no syllable key starts there, the whole
     * result is "", and allCandidates then falls back to the raw pinyin.
     */
    private fun segment(key: String): String {
        val out = mutableListOf<String>()
        var cursor = 0
        while (cursor < key.length) {
            val match = syllables.keys
                .filter { key.startsWith(it, cursor) }
                .maxByOrNull { it.length }
                ?: return ""
            out += syllables[match]?.first().orEmpty()
            cursor += match.length
        }
        return out.joinToString("")
    }

    // Candidates containing any of these characters are treated as garbled text.
    private fun String.looksLikeMojibake(): Boolean {
        // Used both on the final merged list and inside prefixMatches, so a single matching
        // character removes the whole candidate string.
        return listOf(
            "\u9359", "\u93b4", "\u9422", "\u95be", "\u6960", "\u93c9", "\u7f01",
            "\u6d93", "\u7039", "\u6fa7", "\u701b", "\u923d", "\ufffd"
        ).any { contains(it) }
    }

    companion object {
        private const val ENGINE_NAME = "LocalPinyin"
        /**
         * Governs both slicing in state()/candidates() and the page arithmetic in hasNextPage and
         * the clamp.
         */
        private const val pageSize = 6

        /**
         * Only segment() reads this table, and it uses just the first character of each list, so
         * any later entries in a list are never produced.
         */
        private val syllables = mapOf(
            "a" to listOf("\u554a"),
            "ai" to listOf("\u7231"),
            "an" to listOf("\u5b89"),
            "ba" to listOf("\u5427", "\u628a"),
            "bao" to listOf("\u62b1"),
            "bei" to listOf("\u88ab"),
            "bie" to listOf("\u522b"),
            "bu" to listOf("\u4e0d"),
            "chi" to listOf("\u5403"),
            "da" to listOf("\u6253"),
            "dao" to listOf("\u5230"),
            "de" to listOf("\u7684"),
            "deng" to listOf("\u7b49"),
            "dui" to listOf("\u5bf9"),
            "fa" to listOf("\u53d1"),
            "fan" to listOf("\u996d"),
            "gan" to listOf("\u5e72"),
            "ge" to listOf("\u4e2a"),
            "hao" to listOf("\u597d"),
            "he" to listOf("\u548c"),
            "hui" to listOf("\u4f1a"),
            "jian" to listOf("\u89c1"),
            "jie" to listOf("\u63a5"),
            "jin" to listOf("\u4eca"),
            "jiu" to listOf("\u5c31"),
            "kan" to listOf("\u770b"),
            "ke" to listOf("\u53ef"),
            "le" to listOf("\u4e86"),
            "liao" to listOf("\u804a"),
            "ma" to listOf("\u5417"),
            "man" to listOf("\u6162"),
            "mei" to listOf("\u6ca1"),
            "men" to listOf("\u4eec"),
            "ming" to listOf("\u660e"),
            "ni" to listOf("\u4f60"),
            "pei" to listOf("\u966a"),
            "qing" to listOf("\u8bf7"),
            "rang" to listOf("\u8ba9"),
            "shao" to listOf("\u7a0d"),
            "shou" to listOf("\u6536"),
            "shuo" to listOf("\u8bf4"),
            "ta" to listOf("\u4ed6"),
            "tian" to listOf("\u5929"),
            "ting" to listOf("\u542c"),
            "wan" to listOf("\u665a"),
            "wo" to listOf("\u6211"),
            "xiang" to listOf("\u60f3"),
            "xia" to listOf("\u4e0b"),
            "xie" to listOf("\u8c22"),
            "yao" to listOf("\u8981"),
            "yi" to listOf("\u4e00"),
            "you" to listOf("\u6709"),
            "zai" to listOf("\u5728"),
            "zen" to listOf("\u600e"),
            "zhen" to listOf("\u771f"),
            "zhi" to listOf("\u77e5")
        )

        /**
         * Keys are whole pinyin strings without separators, and their insertion order fixes the
         * order of prefix completions. Several keys share the same phrase, and distinct() in
         * allCandidates collapses the repeats.
         */
        private val phraseDictionary: Map<String, List<String>> = mapOf(
            "ni" to listOf("\u4f60"),
            "wo" to listOf("\u6211"),
            "hao" to listOf("\u597d"),
            "nihao" to listOf("你好"),
            "nihaoya" to listOf("你好呀"),
            "nimen" to listOf("你们"),
            "women" to listOf("我们"),
            "zaima" to listOf("在吗"),
            "zaiganma" to listOf("在干嘛"),
            "ganmane" to listOf("干嘛呢"),
            "mangma" to listOf("忙吗"),
            "youkongma" to listOf("有空吗"),
            "shenme" to listOf("什么"),
            "zenmele" to listOf("怎么了"),
            "zenmeban" to listOf("怎么办"),
            "haode" to listOf("好的"),
            "keyi" to listOf("可以"),
            "bukeyi" to listOf("不可以"),
            "meishi" to listOf("没事"),
            "meiguanxi" to listOf("没关系"),
            "duibuqi" to listOf("对不起"),
            "buhaoyisi" to listOf("不好意思"),
            "bukeqi" to listOf("不客气"),
            "xiexie" to listOf("谢谢"),
            "wanan" to listOf("晚安"),
            "zaoan" to listOf("早安"),
            "jintian" to listOf("今天"),
            "mingtian" to listOf("明天"),
            "woxiangni" to listOf("我想你"),
            "woxiangnile" to listOf("我想你了"),
            "woaini" to listOf("我爱你"),
            "woxihuanni" to listOf("我喜欢你"),
            "xiangni" to listOf("想你"),
            "xiangnile" to listOf("想你了"),
            "woyexiangni" to listOf("我也想你"),
            "xiangjianni" to listOf("想见你"),
            "yihuijian" to listOf("一会见"),
            "xiabanlema" to listOf("下班了吗"),
            "jintiankaixinma" to listOf("今天开心吗"),
            "daojialema" to listOf("到家了吗"),
            "zaodianxiuxi" to listOf("早点休息"),
            "jidechifan" to listOf("记得吃饭"),
            "wotingnide" to listOf("我听你的"),
            "wodengni" to listOf("我等你"),
            "wopeini" to listOf("我陪你"),
            "nixianmang" to listOf("你先忙"),
            "wobudaraoni" to listOf("不打扰你"),
            "wobuzhidao" to listOf("我不知道"),
            "womingbai" to listOf("我明白"),
            "wozaizheli" to listOf("我在这里"),
            "biezhaoji" to listOf("别着急"),
            "bienanguo" to listOf("别难过"),
            "manmanshuo" to listOf("慢慢说"),
            "baobao" to listOf("抱抱"),
            "qinqin" to listOf("亲亲"),
            "womanyidianhuini" to listOf("我晚一点回你"),
            "woganggangzaimang" to listOf("我刚刚在忙"),
            "wohuini" to listOf("我回你"),
            "wohuigaide" to listOf("我会改的"),
            "woxianghaoheshuo" to listOf("我想好好和你说"),
            "woxianghaohaoheshuo" to listOf("我想好好和你说"),
            "woxianghaohaohenishuo" to listOf("我想好好和你说"),
            "womenmanmanliao" to listOf("我们慢慢聊"),
            "xinkuleni" to listOf("辛苦了你"),
            "wotingzhe" to listOf("我听着"),
            "xianbieji" to listOf("先别急"),
            "fageiwo" to listOf("发给我"),
            "wokanyixia" to listOf("我看一下"),
            "bangwokanxia" to listOf("帮我看下"),
            "jietufawo" to listOf("截图发我"),
            "dizhifawo" to listOf("地址发我"),
            "dianhuafawo" to listOf("电话发我"),
            "lianjiefawo" to listOf("链接发我"),
            "lianjiedabukai" to listOf("链接打不开"),
            "yanzhengmashoubudao" to listOf("验证码收不到"),
            "chongxinfasong" to listOf("重新发送"),
            "duoshaoqian" to listOf("多少钱"),
            "zenmegoumai" to listOf("怎么购买"),
            "youyouhuima" to listOf("有优惠吗"),
            "shenmeshihoufahuo" to listOf("什么时候发货"),
            "shenmeshihoudao" to listOf("什么时候到"),
            "wozaixiangxiang" to listOf("我再想想"),
            "shaohouhuifu" to listOf("稍后回复"),
            "shaohoulianxi" to listOf("稍后联系"),
            "mafannile" to listOf("麻烦你了"),
            "xinkula" to listOf("辛苦啦"),
            "pinglunqu" to listOf("评论区"),
            "qiutuijian" to listOf("求推荐"),
            "yiguanzhu" to listOf("已关注"),
            "yishoucang" to listOf("已收藏"),
            "xiacizaishuo" to listOf("下次再说"),
            "woshishikan" to listOf("我试试看"),
            "qingdengyixia" to listOf("请等一下"),
            "mashanghuifu" to listOf("马上回复"),
            "shoujianren" to listOf("收件人"),
            "shouhuodizhi" to listOf("收货地址"),
            "kuaididaole" to listOf("快递到了"),
            "fapiaotaitou" to listOf("发票抬头"),
            "shenqingtuikuan" to listOf("申请退款"),
            "woyaotuikuan" to listOf("我要退款"),
            "youhuiquan" to listOf("优惠券"),
            "denglumima" to listOf("登录密码"),
            "wangyelianjie" to listOf("网页链接"),
            "shipindabukai" to listOf("视频打不开"),
            "sixin" to listOf("私信"),
            "guanzhu" to listOf("关注"),
            "dianzan" to listOf("点赞"),
            "zhuanfa" to listOf("转发"),
            "pinglunyixia" to listOf("评论一下"),
            "zhegetaiyouyongle" to listOf("这个太有用了"),
            "qiufenxiang" to listOf("求分享"),
            "mingtianzaishuo" to listOf("明天再说"),
            "wozailushang" to listOf("我在路上"),
            "daolegaosuni" to listOf("到了告诉你"),
            "dianhuahuilianxi" to listOf("电话会联系"),
            "zhongwensousuo" to listOf("中文搜索"),
            "xiaohongshupinglun" to listOf("小红书评论"),
            "xingming" to listOf("姓名")
        )
    }
}
