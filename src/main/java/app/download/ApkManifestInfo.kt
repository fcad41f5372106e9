package app.download

// ── 数据模型 ──

data class ApkManifestInfo(
    val packageName: String,
    val minSdkVersion: Int,
    val targetSdkVersion: Int,
    val versionCode: Long,
    val versionName: String,
)
