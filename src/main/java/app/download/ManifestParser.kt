/*
 * Reads the package name, versions and SDK levels from an APK's binary AndroidManifest.xml.
 * readManifest opens the APK as a zip and passes the entry stream to parseManifest, which walks a
 * little-endian buffer chunk by chunk. readStringPool decodes the string pool, and later
 * start-element chunks resolve tag and attribute names as indexes into that list, so elements seen
 * before the pool cannot match. Only attributes of manifest and uses-sdk fill the result, and the
 * code skips all else.
 */
package app.download

import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipFile

/**
 * ManifestParser - 纯 Kotlin 实现的 APK AndroidManifest 解析器
 *
 * 解析二进制 AXML 格式提取 package、minSdkVersion、targetSdkVersion 等信息。
 * 不依赖 AAPT、apktool 或任何 Android 框架 API，可在 JVM 上运行。
 */
object ManifestParser {

    /**
     * 从 APK 文件中读取并解析 AndroidManifest.xml
     */
    fun readManifest(apkFile: File): ApkManifestInfo? {
        // Any zip, I/O or parse error, including a bad magic, becomes null, and so does an APK
        // with no manifest entry.
        return try {
            ZipFile(apkFile).use { zip ->
                val entry = zip.getEntry("AndroidManifest.xml") ?: return null
                zip.getInputStream(entry).use { stream ->
                    parseManifest(stream)
                }
            }
        } catch (_: Throwable) {
            null
        }
    }

    // ── AXML 二进制解析 ──

    /** 解析 string pool chunk */
    private fun readStringPool(buf: ByteBuffer, offset: Int, chunkSize: Int): List<String> {
        // After the 8-byte chunk header come counts, flags and a strings start relative to the
        // chunk, then one offset per string relative to that start.
        buf.position(offset + 8) // skip chunk header
        val stringCount = buf.int
        val styleCount = buf.int
        val flags = buf.int
        val stringsStart = buf.int
        @Suppress("UNUSED_VARIABLE") val stylesStart = buf.int

        val isUtf8 = (flags and (1 shl 8)) != 0
        val offsets = IntArray(stringCount) { buf.int }

        val absoluteStart = offset + stringsStart
        val result = mutableListOf<String>()

        for (i in 0 until stringCount) {
            // Unreadable entries are stored as empty strings so that list positions keep matching
            // pool indexes.
            val stringOffset = absoluteStart + offsets[i]
            if (stringOffset >= buf.capacity()) {
                result.add("")
                continue
            }
            buf.position(stringOffset)

            if (isUtf8) {
                // UTF-8 string: utf16len, utf8len, then bytes
                @Suppress("UNUSED_VARIABLE") val utf16len = readUtf8Length(buf)
                // Only the byte length drives decoding; the character count before it is read just
                // to step past it.
                val utf8len = readUtf8Length(buf)
                if (utf8len > 0 && buf.position() + utf8len <= buf.capacity()) {
                    val bytes = ByteArray(utf8len)
                    buf.get(bytes)
                    result.add(String(bytes, Charsets.UTF_8))
                } else {
                    result.add("")
                }
            } else {
                // UTF-16 string: length, then 2*length bytes
                val charCount = readStringLength(buf)
                // The length counts 16-bit units, so 5 characters means 10 bytes.
                val byteLen = charCount * 2
                if (byteLen > 0 && buf.position() + byteLen <= buf.capacity()) {
                    val bytes = ByteArray(byteLen)
                    buf.get(bytes)
                    result.add(String(bytes, Charsets.UTF_16LE))
                } else {
                    result.add("")
                }
            }
        }

        return result
    }

    /** 读取 AXML 可变长度字符串长度（utf16） */
    private fun readStringLength(buf: ByteBuffer): Int {
        // When the high bit is set, the length spans two shorts and the low 15 bits form the upper
        // half; e.g. 0x8001 then 0x0002 gives 0x10002 = 65538.
        val v = buf.short.toInt()
        return if (v and 0x8000 != 0) {
            // 长度占两个 short
            ((v and 0x7FFF) shl 16) or (buf.short.toInt() and 0xFFFF)
        } else {
            v and 0xFFFF
        }
    }

    /** 读取 AXML 可变长度 UTF-8 字符串长度 */
    private fun readUtf8Length(buf: ByteBuffer): Int {
        // This uses the same scheme with bytes, e.g. 0x81 then 0x05 gives 0x105 = 261; a byte
        // below 0x80 is the length itself.
        val v = buf.get().toInt()
        return if (v and 0x80 != 0) {
            ((v and 0x7F) shl 8) or (buf.get().toInt() and 0xFF)
        } else {
            v and 0xFF
        }
    }

    /** 解析 AndroidManifest.xml 二进制 AXML */
    fun parseManifest(stream: InputStream): ApkManifestInfo {
        val data = stream.readBytes()
        val buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

        // chunk header
        val magic = buf.int
        // The first int must equal RES_XML_TYPE; the second is the document size that bounds the
        // chunk loop.
        if (magic != RES_XML_TYPE) {
            throw IllegalStateException("Invalid AXML magic: 0x${Integer.toHexString(magic)}")
        }
        val fileSize = buf.int

        var strings = emptyList<String>()
        var packageName = ""
        var versionName = ""
        var versionCode = 0L
        // These defaults are returned when attributes are absent, and a value of 1 also marks an
        // SDK field as unset for the positional fallback.
        var minSdkVersion = 1
        var targetSdkVersion = 1

        // 遍历所有 chunk
        while (buf.hasRemaining() && buf.position() < fileSize) {
            val chunkStart = buf.position()
            if (buf.remaining() < 8) break
            val chunkType = buf.short.toInt() and 0xFFFF
            val chunkHeaderSize = buf.short.toInt() and 0xFFFF
            val chunkSize = buf.int

            // A zero, negative or overrunning chunk size ends the walk and returns the values
            // collected so far.
            if (chunkSize <= 0) break
            val chunkDataEnd = chunkStart + chunkSize

            if (chunkDataEnd > data.size) break

            when (chunkType) {
                RES_STRING_POOL_TYPE -> {
                    strings = readStringPool(buf, chunkStart, chunkSize)
                }
                RES_XML_START_ELEMENT_TYPE -> {
                    // RES_XML_START_ELEMENT_TYPE 结构（chunk 头之后）:
                    // 0: uint32 lineNumber
                    // 4: uint32 commentRef
                    // 8: uint32 namespaceRef
                    // 12: uint32 nameRef
                    // 16: uint16 attrStart (attributeStart)
                    // 18: uint16 attrSize (attributeSize)
                    // 20: uint16 attrCount (attributeCount)
                    // 22: uint16 idIndex
                    // 24: uint16 classIndex
                    // 26: uint16 styleIndex
                    buf.int  // skip lineNumber at 0-3
                    buf.int  // commentRef at 4-7
                    val nsRef = buf.int  // namespaceRef at 8-11
                    val nameRef = buf.int // nameRef at 12-15
                    val attrStart = buf.short.toInt() and 0xFFFF   // at 16-17
                    val attrSize = buf.short.toInt() and 0xFFFF   // at 18-19
                    val attrCount = buf.short.toInt() and 0xFFFF  // at 20-21
                    buf.short // idIndex at 22-23
                    buf.short // classIndex at 24-25
                    buf.short // styleIndex at 26-27

                    // An index outside the pool, e.g. -1, gives an empty name that matches no
                    // element.
                    val tagName = strings.getOrNull(nameRef) ?: ""

                    // attributeBase = chunkStart + headerSize + attributeStart
                    val attrPos = if (attrStart < 20) 20 else attrStart
                    val eachSize = if (attrSize < 20) 20 else attrSize
                    val attributeBase = chunkStart + chunkHeaderSize + attrPos
                    for (i in 0 until attrCount) {
                        val curPos = attributeBase + (i * eachSize)
                        // An attribute that would run past the data is skipped, and the loop goes
                        // on.
                        if (curPos + 20 > data.size) continue
                        buf.position(curPos)
                        val nsIdx = buf.int
                        val attrNameIdx = buf.int
                        val rawValueIdx = buf.int
                        // Only the top byte of this int is kept as the value type.
                        val typedValueType = (buf.int shr 24) and 0xFF
                        val valueData = buf.int

                        val attrName = strings.getOrNull(attrNameIdx) ?: ""

                        when {
                            // ── manifest 元素 ──
                            tagName == "manifest" -> {
                                when (attrName) {
                                    "package" -> {
                                        // A raw string wins; otherwise a type-3 value is read as a
                                        // string index, and anything else gives an empty string.
                                        packageName = strings.getOrNull(rawValueIdx)
                                            ?: (if (typedValueType == 3) strings.getOrNull(valueData) else null)
                                            ?: ""
                                    }
                                    "versionName" -> {
                                        versionName = strings.getOrNull(rawValueIdx)
                                            ?: (if (typedValueType == 3) strings.getOrNull(valueData) else null)
                                            ?: ""
                                    }
                                    "versionCode" -> {
                                        // Only types 16 to 18 carry the number itself; any other
                                        // form resets the code to 0.
                                        versionCode = if (typedValueType in 16..18) {
                                            valueData.toLong()
                                        } else {
                                            0L
                                        }
                                    }
                                }
                            }
                            // ── uses-sdk 元素 ──
                            tagName == "uses-sdk" -> {
                                val intValue = when {
                                    // A non-numeric string gives null and leaves the field
                                    // unchanged.
                                    typedValueType in 16..18 -> valueData
                                    else -> strings.getOrNull(rawValueIdx)?.toIntOrNull()
                                        ?: if (typedValueType == 3) strings.getOrNull(valueData)?.toIntOrNull() else null
                                }
                                // When an attribute name is not in the pool, positive values fill
                                // minSdkVersion first and then targetSdkVersion while each is at
                                // most 1; e.g. unnamed 21 then 34 give min 21 and target 34.
                                if (attrName == "minSdkVersion" && intValue != null) {
                                    minSdkVersion = intValue
                                } else if (attrName == "targetSdkVersion" && intValue != null) {
                                    targetSdkVersion = intValue
                                } else if (attrName.isEmpty() && intValue != null && intValue > 0) {
                                    // fallback: positional — first unnamed attr = minSdk, second = targetSdk
                                    if (minSdkVersion <= 1) minSdkVersion = intValue
                                    else if (targetSdkVersion <= 1) targetSdkVersion = intValue
                                }
                            }
                        }
                    }
                    // seek to chunk end
                    buf.position(chunkDataEnd)
                    // The position already sits at the chunk end, so the shared move below is
                    // skipped.
                    continue
                }
            }

            // 移动到下一个 chunk
            buf.position(chunkDataEnd)
        }

        return ApkManifestInfo(packageName, minSdkVersion, targetSdkVersion, versionCode, versionName)
    }

    /** 将 SDK int 转换为 Android 版本名 */
    fun toAndroidVersion(sdk: Int): String = when (sdk) {
        // Levels above 35 fall back to sdk minus 20, e.g. 36 gives "16".
        14, 15 -> "4.0"
        16, 17, 18 -> "4.1~4.3"
        19 -> "4.4"
        21 -> "5.0"
        22 -> "5.1"
        23 -> "6.0"
        24 -> "7.0"
        25 -> "7.1"
        26 -> "8.0"
        27 -> "8.1"
        28 -> "9.0"
        29 -> "10"
        30 -> "11"
        31, 32 -> "12"
        33 -> "13"
        34 -> "14"
        35 -> "15"
        else -> if (sdk < 19) "4.x" else "${sdk - 20}"
    }

    // ── 常量 ──
    private const val RES_XML_TYPE = 0x00080003
    /**
     * These two are matched against the unsigned 16-bit chunk type, while RES_XML_TYPE is compared
     * with the file's whole first int.
     */
    private const val RES_STRING_POOL_TYPE = 0x0001
    private const val RES_XML_START_ELEMENT_TYPE = 0x0102
}
