/*
 * Holds the emoji picker's fixed data and the functions that turn a tab and a search string into
 * the cells to draw. Each Tab parses its space-separated item string once into a list, and `all`
 * joins those lists in declaration order. `shown` returns one tab's list, or, when the filter is
 * not blank, runs every item through `matches` and moves exact keyword hits to the front. `halves`
 * splits whatever `shown` returned into two columns, and `shortName` gives each cell its caption.
 * Nothing here is mutable, and the `nameOf` callback is only passed through to EmojiNames.name, so
 * the caller decides how a code point becomes a name.
 */
package com.quamevio.bastion.module.excheck.table

/**
 * The emoji picker's logic: search matching, category grouping and the
 * visual column split.
 *
 * Search does two things: it substring-matches the emoji's name and it
 * matches a hand-curated keyword map that carries the synonyms names
 * can't (share your "location" quickly).
 */
object EmojiPicker {

    /** Search keywords per emoji. Each list is ordered: the first entry is
     *  the short name the picker shows on cells. */
    val KEYWORDS: Map<String, List<String>> = mapOf(
        // Alerts
        "⚠️" to listOf("warning", "caution", "danger", "alert"),
        "🚨" to listOf("siren", "police light", "alarm", "emergency", "alert"),
        "💣" to listOf("bomb", "explosive", "ied"),
        "🔥" to listOf("fire", "flame", "hot", "burning"),
        "🛡️" to listOf("shield", "defense", "protection", "security"),
        "⚡" to listOf("lightning", "high voltage", "electric", "power", "zap"),
        "🔴" to listOf("red circle", "red", "dot", "stop"),
        "🎯" to listOf("target", "bullseye", "goal"),
        "📍" to listOf("pin", "location", "position", "here"),
        "🚁" to listOf("helicopter", "chopper", "medevac", "air"),
        "⚓" to listOf("anchor", "harbor", "port", "navy"),
        "🔔" to listOf("bell", "alarm", "ring", "notice"),
        "📢" to listOf("loudspeaker", "announcement", "public address"),
        "📣" to listOf("megaphone", "bullhorn", "shout"),
        "☢️" to listOf("radioactive", "radiation", "nuclear"),
        "☣️" to listOf("biohazard", "biological", "contamination"),
        "🧯" to listOf("fire extinguisher", "extinguisher"),
        "🚧" to listOf("construction", "roadblock", "barrier", "works"),
        "⛔" to listOf("no entry", "blocked", "closed"),
        "🚫" to listOf("prohibited", "forbidden", "no", "banned"),
        "🛑" to listOf("stop sign", "stop", "halt"),
        "💥" to listOf("explosion", "collision", "boom", "blast"),
        "🔒" to listOf("lock", "locked", "secure", "closed"),
        "📡" to listOf("satellite dish", "antenna", "radio", "signal", "comms"),
        // Vehicles
        "🚗" to listOf("car", "auto", "automobile", "sedan"),
        "🚙" to listOf("suv", "jeep", "car", "four by four"),
        "🚚" to listOf("delivery truck", "truck", "van", "lorry"),
        "🚛" to listOf("semi truck", "lorry", "truck", "articulated"),
        "🚌" to listOf("bus", "coach"),
        "🏍️" to listOf("motorcycle", "motorbike", "bike"),
        "🚲" to listOf("bicycle", "bike", "cycle"),
        "🚤" to listOf("speedboat", "boat", "motorboat"),
        "🚢" to listOf("ship", "boat", "vessel"),
        "✈️" to listOf("airplane", "plane", "aircraft", "flight", "jet"),
        "🚂" to listOf("locomotive", "train", "steam"),
        "🚜" to listOf("tractor", "farm"),
        "🚓" to listOf("police car", "police", "cop", "patrol"),
        "🚑" to listOf("ambulance", "medic", "medical", "casualty"),
        "🚒" to listOf("fire engine", "fire truck", "firefighter"),
        "🚕" to listOf("taxi", "cab"),
        "🚐" to listOf("minibus", "van"),
        "🏎️" to listOf("racing car", "race car", "fast"),
        "🛵" to listOf("scooter", "moped", "motor scooter"),
        "🛩️" to listOf("small airplane", "light aircraft", "plane", "drone"),
        "🚀" to listOf("rocket", "launch", "missile", "space"),
        "⛵" to listOf("sailboat", "sailing", "yacht", "boat"),
        "🚆" to listOf("train", "rail", "railway"),
        "🛶" to listOf("canoe", "kayak", "boat", "paddle"),
        // Faces
        "🙂" to listOf("slight smile", "smile", "smiley", "happy", "ok"),
        "😀" to listOf("grin", "grinning", "smiley", "happy"),
        "😐" to listOf("neutral", "blank", "meh"),
        "😟" to listOf("worried", "concerned", "anxious"),
        "😡" to listOf("angry", "mad", "rage", "furious"),
        "😴" to listOf("sleeping", "asleep", "tired", "zzz"),
        "🤐" to listOf("zipper mouth", "quiet", "secret", "silent"),
        "🤫" to listOf("shush", "quiet", "silence", "hush"),
        "😷" to listOf("mask", "sick", "ill", "medical mask"),
        "🤕" to listOf("injured", "hurt", "bandage", "wounded"),
        "💀" to listOf("skull", "dead", "death", "kia"),
        "👻" to listOf("ghost", "spooky", "boo"),
        "😂" to listOf("laughing", "tears of joy", "lol", "funny"),
        "😃" to listOf("smiley", "smile", "happy", "grin"),
        "😉" to listOf("wink", "winking"),
        "😎" to listOf("cool", "sunglasses", "shades"),
        "🤔" to listOf("thinking", "hmm", "unsure", "question"),
        "😢" to listOf("crying", "sad", "tear"),
        "😱" to listOf("scream", "shocked", "fear", "scared"),
        "🤢" to listOf("nauseated", "sick", "nausea", "gross"),
        "🥵" to listOf("hot face", "hot", "heat", "sweating"),
        "🥶" to listOf("cold face", "cold", "freezing", "frozen"),
        "🤬" to listOf("cursing", "swearing", "furious", "angry"),
        "👽" to listOf("alien", "ufo", "extraterrestrial", "unknown"),
        // Symbols & status
        "✅" to listOf("check", "done", "yes", "ok", "complete", "tick"),
        "❌" to listOf("cross", "no", "cancel", "wrong", "x"),
        "❓" to listOf("question", "unknown", "what"),
        "❗" to listOf("exclamation", "important", "attention"),
        "⬆️" to listOf("up", "north", "arrow up"),
        "⬇️" to listOf("down", "south", "arrow down"),
        "⬅️" to listOf("left", "west", "arrow left"),
        "➡️" to listOf("right", "east", "arrow right"),
        "🔺" to listOf("red triangle", "triangle", "up"),
        "🔵" to listOf("blue circle", "blue", "dot", "friendly"),
        "⭐" to listOf("star", "favorite"),
        "⏰" to listOf("alarm clock", "clock", "time", "wake"),
        "🏁" to listOf("chequered flag", "checkered flag", "finish", "race"),
        "🚩" to listOf("red flag", "flag", "warning", "triangular flag"),
        "🏳️" to listOf("white flag", "surrender", "truce"),
        "🏴" to listOf("black flag", "pirate"),
        "❤️" to listOf("heart", "love", "red heart"),
        "💯" to listOf("hundred", "100", "perfect", "full"),
        "♻️" to listOf("recycle", "recycling", "again", "reuse"),
        "🔄" to listOf("repeat", "refresh", "again", "cycle", "arrows"),
        "⏳" to listOf("hourglass", "waiting", "time", "pending"),
        "🆗" to listOf("ok", "okay", "ok button"),
        "🆘" to listOf("sos", "help", "distress", "mayday"),
        "➕" to listOf("plus", "add", "more", "positive"),
        // Flags — country names plus their usual short forms
        "🇺🇸" to listOf("united states", "usa", "us", "america", "american", "united states of america"),
        "🇬🇧" to listOf("united kingdom", "uk", "britain", "great britain", "england", "british", "english", "gb"),
        "🇩🇪" to listOf("germany", "german", "deutschland"),
        "🇮🇹" to listOf("italy", "italian", "italia"),
        "🇪🇸" to listOf("spain", "spanish", "espana", "españa"),
        "🇹🇷" to listOf("turkey", "turkish", "turkiye", "türkiye"),
        "🇳🇱" to listOf("netherlands", "holland", "dutch"),
        "🇧🇪" to listOf("belgium", "belgian"),
        "🇵🇱" to listOf("poland", "polish", "polska"),
        "🇳🇴" to listOf("norway", "norwegian", "norge"),
        "🇵🇹" to listOf("portugal", "portuguese"),
        "🇬🇷" to listOf("greece", "greek", "hellas"),
        "🇷🇴" to listOf("romania", "romanian"),
        "🇫🇷" to listOf("france", "french"),
        "🇩🇰" to listOf("denmark", "danish"),
        "🇪🇪" to listOf("estonia", "estonian"),
        "🇱🇻" to listOf("latvia", "latvian"),
        "🇱🇹" to listOf("lithuania", "lithuanian"),
        "🇫🇮" to listOf("finland", "finnish", "suomi"),
        "🇺🇦" to listOf("ukraine", "ukrainian"),
        "🇷🇺" to listOf("russia", "russian", "russian federation"),
        "🇨🇳" to listOf("china", "chinese", "prc"),
        "🇮🇷" to listOf("iran", "iranian", "persia"),
        "🇰🇵" to listOf("north korea", "dprk", "korea", "korean"),
        // Fun
        "💩" to listOf("poop", "poo", "pile of poo", "crap"),
        "🍆" to listOf("eggplant", "aubergine"),
        "🐶" to listOf("dog", "puppy"),
        "🐱" to listOf("cat", "kitten"),
        "🐭" to listOf("mouse"),
        "🦊" to listOf("fox"),
        "🐻" to listOf("bear"),
        "🐼" to listOf("panda"),
        "🐸" to listOf("frog"),
        "🐵" to listOf("monkey"),
        "🐷" to listOf("pig"),
        "🐮" to listOf("cow"),
        "🦄" to listOf("unicorn"),
        "🐔" to listOf("chicken", "hen"),
        "🐧" to listOf("penguin"),
        "🦅" to listOf("eagle", "bird"),
        "🦈" to listOf("shark", "fish"),
        "🐍" to listOf("snake"),
        "🐢" to listOf("turtle", "tortoise", "slow"),
        "🍕" to listOf("pizza", "food"),
        "🌮" to listOf("taco", "tacos", "food"),
        "🍺" to listOf("beer", "drink", "pub"),
        "🎃" to listOf("pumpkin", "jack-o-lantern", "halloween"),
        "🎉" to listOf("party", "celebration", "party popper", "congratulations"),
    )

    /** Every emoji across all the tabs, in tab order. */
    val all: List<String>
        get() = Tab.entries.flatMap { it.emojis }

    /** The short name a cell shows right under the emoji: the first
     *  keyword where there is one, the emoji name otherwise. */
    fun shortName(emoji: String, nameOf: (codePoint: Int) -> String): String =
        KEYWORDS[emoji]?.first() ?: EmojiNames.name(emoji, nameOf)

    /** Does the emoji match the search well enough to show? Either the
     *  emoji's name contains what the user typed, or a keyword matches:
     *  a prefix of the whole keyword ("pizz" → "pizza") or of any word
     *  inside a multi-word keyword. */
    fun matches(emoji: String, filter: String, nameOf: (Int) -> String): Boolean {
        // All KEYWORDS entries are written in lowercase, so lowercasing the query lets "Pizza" or
        // " PIZZ " hit "pizza". When called from `shown` the filter is already normalized, and
        // repeating trim and lowercase on it changes nothing.
        val q = filter.trim().lowercase()
        // An empty or whitespace-only filter matches every emoji, for example "   " trims to ""
        // and returns true. `shown` returns before calling this for such input, so the branch only
        // matters to other callers.
        if (q.isEmpty()) return true
        // The name test is a substring test at any position, which is looser than the keyword test
        // below. That test only accepts prefixes of a whole keyword or of one of its words.
        if (EmojiNames.name(emoji, nameOf).contains(q)) return true
        // An emoji with no KEYWORDS entry gets an empty list here, so only the name test above can
        // match it. Worked cases: "volt" fails against "high voltage" as a whole, but splitting
        // gives "high" and "voltage", and "voltage" starts with "volt". "lantern" hits
        // "jack-o-lantern" through the '-' split. A query with a space, such as "police c", can
        // only match the whole-keyword prefix "police car", because the split words never contain
        // spaces.
        return KEYWORDS[emoji].orEmpty().any { keyword ->
            keyword.startsWith(q) || keyword.split(' ', '-').any { it.startsWith(q) }
        }
    }

    /**
     * The emojis to show for a tab and filter: the tab's own ones, or —
     * with a filter — every known emoji matching it. Emojis whose keyword
     * list contains exactly what was typed come first; the stable sort
     * keeps the picker order otherwise.
     */
    fun shown(tab: Tab, filter: String, nameOf: (Int) -> String): List<String> {
        // Normalizing once here means the exact-keyword ranking below ignores case and surrounding
        // spaces too: " Bike " becomes "bike".
        val q = filter.trim().lowercase()
        // With no filter, the tab's own list comes back unchanged and in its own order. With a
        // filter, the `tab` argument is ignored and the search spans every tab.
        if (q.isEmpty()) return tab.emojis
        // `distinct` compares whole strings and keeps the first occurrence, so an item listed on
        // two tabs appears once, in its earlier tab's position. `sortedBy` is stable: items whose
        // keyword list contains the query exactly get key 0, and everything else gets 1. For
        // "car", 🚗 and 🚙 list "car" itself and come first. 🚓 ("police car") and 🏎️ ("racing car")
        // match only through a split word, so they follow in tab order.
        return all
            .distinct()
            .filter { matches(it, q, nameOf) }
            .sortedBy { if (KEYWORDS[it].orEmpty().contains(q)) 0 else 1 }
    }

    /** Split emojis into the two columns, longest column first: an odd
     *  count puts the extra item on the left. */
    fun halves(shown: List<String>): Pair<List<String>, List<String>> {
        // Rounding up puts the odd item on the left. 5 items give 3 and 2, 4 give 2 and 2, 1 gives
        // 1 and 0, and 0 gives two empty lists.
        val left = (shown.size + 1) / 2
        // `take` and `drop` keep the order, so reading the left column top to bottom and then the
        // right one follows the order `shown` produced.
        return shown.take(left) to shown.drop(left)
    }

    /** Emoji tabs, each given as a space-separated list. */
    enum class Tab(val label: String, itemsSpaceSeparated: String) {
        /**
         * Declaration order here is the order of `all`, and through it the order of equally ranked
         * search results. Items must be separated by exactly one space, with none leading or
         * trailing, because any extra space becomes an empty-string item after the split.
         */
        ALERTS(
            "Alerts",
            "\u26A0\uFE0F \uD83D\uDEA8 \uD83D\uDCA3 \uD83D\uDD25 \uD83D\uDEE1\uFE0F \u26A1 \uD83D\uDD34 \uD83C\uDFAF \uD83D\uDCCD " +
                "\uD83D\uDE81 \u2693 \uD83D\uDD14 \uD83D\uDCE2 \uD83D\uDCE3 \u2622\uFE0F \u2623\uFE0F " +
                "\uD83E\uDDEF \uD83D\uDEA7 \u26D4 \uD83D\uDEAB \uD83D\uDED1 \uD83D\uDCA5 \uD83D\uDD12 \uD83D\uDCE1",
        ),
        /**
         * Every continuation piece before a "+" ends in a space inside its quotes. Without that
         * space, the concatenation would fuse the last item of one piece and the first of the next
         * into a single list entry.
         */
        VEHICLES(
            "Vehicles",
            "\uD83D\uDE97 \uD83D\uDE99 \uD83D\uDE9A \uD83D\uDE9B \uD83D\uDE8C \uD83C\uDFCD\uFE0F " +
                "\uD83D\uDEB2 \uD83D\uDEA4 \uD83D\uDEA2 \u2708\uFE0F \uD83D\uDE82 \uD83D\uDE9C " +
                "\uD83D\uDE93 \uD83D\uDE91 \uD83D\uDE92 \uD83D\uDE95 \uD83D\uDE90 \uD83C\uDFCE\uFE0F " +
                "\uD83D\uDEF5 \uD83D\uDEE9\uFE0F \uD83D\uDE80 \u26F5 \uD83D\uDE86 \uD83D\uDEF6",
        ),
        /**
         * Faces come after Alerts and Vehicles in `all`. For "hot", both 🔥 and 🥵 list "hot"
         * exactly and rank 0, so the stable sort shows the Alerts item first.
         */
        FACES(
            "Faces",
            "\uD83D\uDE42 \uD83D\uDE00 \uD83D\uDE10 \uD83D\uDE1F \uD83D\uDE21 \uD83D\uDE34 \uD83E\uDD10 " +
                "\uD83E\uDD2B \uD83D\uDE37 \uD83E\uDD15 \uD83D\uDC80 \uD83D\uDC7B \uD83D\uDE02 " +
                "\uD83D\uDE03 \uD83D\uDE09 \uD83D\uDE0E \uD83E\uDD14 \uD83D\uDE22 \uD83D\uDE31 " +
                "\uD83E\uDD22 \uD83E\uDD75 \uD83E\uDD76 \uD83E\uDD2C \uD83D\uDC7D",
        ),
        SYMBOLS(
            "Symbols",
            "\u2705 \u274C \u2753 \u2757 \u2B06\uFE0F \u2B07\uFE0F \u2B05\uFE0F " +
                "\u27A1\uFE0F \uD83D\uDD3A \uD83D\uDD35 \u2B50 \u23F0 \uD83C\uDFC1 " +
                "\uD83D\uDEA9 \uD83C\uDFF3\uFE0F \uD83C\uDFF4 \u2764\uFE0F \uD83D\uDCAF \u267B\uFE0F " +
                "\uD83D\uDD04 \u23F3 \uD83C\uDD97 \uD83C\uDD98 \u2795",
        ),
        /**
         * Each flag item is written as two consecutive surrogate pairs with no space between them,
         * so the split on spaces keeps each pair of pairs together as one list entry.
         */
        FLAGS(
            "Flags",
            "\uD83C\uDDFA\uD83C\uDDF8 \uD83C\uDDEC\uD83C\uDDE7 \uD83C\uDDE9\uD83C\uDDEA \uD83C\uDDEE\uD83C\uDDF9 \uD83C\uDDEA\uD83C\uDDF8 " +
                "\uD83C\uDDF9\uD83C\uDDF7 \uD83C\uDDF3\uD83C\uDDF1 \uD83C\uDDE7\uD83C\uDDEA \uD83C\uDDF5\uD83C\uDDF1 " +
                "\uD83C\uDDF3\uD83C\uDDF4 \uD83C\uDDF5\uD83C\uDDF9 \uD83C\uDDEC\uD83C\uDDF7 " +
                "\uD83C\uDDF7\uD83C\uDDF4 \uD83C\uDDEB\uD83C\uDDF7 \uD83C\uDDE9\uD83C\uDDF0 " +
                "\uD83C\uDDEA\uD83C\uDDEA \uD83C\uDDF1\uD83C\uDDFB \uD83C\uDDF1\uD83C\uDDF9 " +
                "\uD83C\uDDEB\uD83C\uDDEE \uD83C\uDDFA\uD83C\uDDE6 \uD83C\uDDF7\uD83C\uDDFA " +
                "\uD83C\uDDE8\uD83C\uDDF3 \uD83C\uDDEE\uD83C\uDDF7 \uD83C\uDDF0\uD83C\uDDF5",
        ),
        /**
         * The last entry ends with a semicolon because the enum body follows. Its items are last
         * in `all`, so they come last among equally ranked search results.
         */
        FUN(
            "Fun",
            "\uD83D\uDCA9 \uD83C\uDF46 \uD83D\uDC36 \uD83D\uDC31 \uD83D\uDC2D \uD83E\uDD8A " +
                "\uD83D\uDC3B \uD83D\uDC3C \uD83D\uDC38 \uD83D\uDC35 \uD83D\uDC37 \uD83D\uDC2E " +
                "\uD83E\uDD84 \uD83D\uDC14 \uD83D\uDC27 \uD83E\uDD85 \uD83E\uDD88 \uD83D\uDC0D " +
                "\uD83D\uDC22 \uD83C\uDF55 \uD83C\uDF2E \uD83C\uDF7A \uD83C\uDF83 \uD83C\uDF89",
        );

        /**
         * The split runs once per entry when the enum is first initialized, and the list order is
         * the grid order for that tab. The list is later returned directly by `shown` when the
         * filter is blank.
         */
        val emojis: List<String> = itemsSpaceSeparated.split(" ")
    }
}
