package jp.co.melnetec.vrstatemetacamera.service

object VersionComparator {
    /**
     * 2つのバージョン文字列を比較します。
     * `v1` が `v2` より新しい場合に 1、同じなら 0、古い場合に -1 を返します。
     * 文字列には数値の後に英字が続く場合があり、英字は無視されます (例: "1.2.3b")。
     */
    fun compare(v1: String, v2: String): Int {
        // Missing trailing parts count as 0, so "1.2" and "1.2.0" compare equal.
        val v1Parts = sanitizeAndSplit(v1)
        val v2Parts = sanitizeAndSplit(v2)
        val length = maxOf(v1Parts.size, v2Parts.size)
        for (i in 0 until length) {
            // A part with no leading digits is dropped entirely rather than kept as 0, which
            // shifts later parts left: "1.x.3" compares as "1.3".
            val part1 = v1Parts.getOrNull(i) ?: 0
            val part2 = v2Parts.getOrNull(i) ?: 0
            if (part1 > part2) return 1
            if (part1 < part2) return -1
        }
        return 0
    }

    /**
     * バージョン文字列を「.」で分割し、
     * 各部分から数値部分のみを抽出して Int のリストに変換します。
     */
    private fun sanitizeAndSplit(version: String): List<Int> {
        // 1. "."で分割します。
        return version.split(".")
            // 2. 分割された各文字列から数値部分のみを抽出します。
            // この例では、"3b" から "3" を抽出します。
            .map { part ->
                // 文字列の先頭から数字が連続する部分を抽出
                part.takeWhile { it.isDigit() }
            }
            // 3. 抽出された文字列を Int に変換します。無効な文字列は無視 (mapNotNull)
            .mapNotNull { it.toIntOrNull() }
    }

    // 現在のバージョンより新しいバージョンがあるか
    fun isUpdateAvailable(currentVersion: String, latestVersion: String): Boolean {
        // True only when latest is strictly newer; equal or older versions return false.
        return compare(currentVersion, latestVersion) < 0
    }
}
