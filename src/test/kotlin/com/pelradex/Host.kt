package com.pelradex

import android.Manifest
import android.app.Application
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.security.keystore.KeyGenParameterSpec
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelradex.api.notesJson
import com.pelradex.app.RecordingService
import org.robolectric.Robolectric
import org.robolectric.fakes.BaseCursor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import kotlin.math.PI
import kotlin.math.sin

/**
 * What a device and its user supply to the app, set up through Robolectric's shadows: an
 * "AndroidKeyStore" provider, microphone samples in real time, an AAC encoder, media info for the
 * player, the granted permissions, WorkManager, and the system starting the app's service. Used by
 * the tests and by [AppRunner].
 */
object Host {
    fun install(app: Application) {
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        Security.addProvider(KeystoreProvider)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowAudioRecord.setSource(Microphone())
        // The "encoder" packs every 16 input bytes into one output byte, as a real one shrinks PCM.
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output ->
            while (input.remaining() >= 16) { output.put(input.get()); input.position(input.position() + 15) }
            input.position(input.limit())
        })
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
    }

    /** Writes the app's settings file with [base] as its server, before the app starts. */
    fun pointAt(app: Application, base: String, chunkSeconds: Int? = null) {
        val root = File(app.filesDir, "notes").apply { mkdirs() }
        val file = File(root, "settings.json")
        val current = runCatching { notesJson.decodeFromString(Settings.serializer(), file.readText()) }.getOrNull()
        val next = (current ?: Settings(deviceId = "host${System.nanoTime()}", baseUrl = base)).copy(baseUrl = base)
        file.writeText(notesJson.encodeToString(Settings.serializer(), chunkSeconds?.let { next.copy(chunkSeconds = it) } ?: next))
    }

    /** The system's part of a start: runs the service the app asked for (Robolectric only records it). */
    fun startServices(app: Application) {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: return
            if (intent.component?.className == RecordingService::class.java.name)
                Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1)
        }
    }

    /**
     * The user's part of a document pick: answers the picker [activity] opened with a file named
     * [name] holding [bytes], or cancels it when [name] is null. False when no picker was open.
     */
    fun answerPick(activity: Activity, name: String?, bytes: ByteArray = ByteArray(0)): Boolean {
        shadowOf(Looper.getMainLooper()).idle() // the app opens the picker from the main thread
        val asked = shadowOf(activity).nextStartedActivityForResult ?: return false
        if (name == null) {
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null)
            shadowOf(Looper.getMainLooper()).idle() // and takes the answer there
            return true
        }
        val uri = Uri.parse("content://host.documents/${Uri.encode(name)}")
        val resolver = shadowOf(activity.contentResolver)
        resolver.registerInputStream(uri, ByteArrayInputStream(bytes))
        resolver.setCursor(uri, object : BaseCursor() {
            override fun getCount() = 1
            override fun moveToFirst() = true
            override fun getString(columnIndex: Int) = name
            override fun getLong(columnIndex: Int) = bytes.size.toLong()
            override fun isNull(columnIndex: Int) = false
            override fun close() {}
        })
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        shadowOf(Looper.getMainLooper()).idle()
        return true
    }

    /** 16 kHz mono 16-bit: a tone with pauses, delivered no faster than real time. */
    class Microphone : ShadowAudioRecord.AudioRecordSource {
        private var sample = 0L
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            Thread.sleep((sizeInBytes / 32L).coerceAtLeast(1))
            for (i in 0 until sizeInBytes / 2) {
                val t = sample++
                val loud = (t / 16_000) % 3 != 2L
                val v = if (loud) (sin(2 * PI * 440 * t / 16_000) * 8000).toInt() else 0
                audioData[offsetInBytes + 2 * i] = v.toByte()
                audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
            }
            return sizeInBytes - sizeInBytes % 2
        }
    }

    /** The part of the Android Keystore the app uses: AES keys made by alias and read back. */
    object KeystoreProvider : Provider("AndroidKeyStore", "1.0", "host keystore") {
        private fun readResolve(): Any = KeystoreProvider
        val secretKeys: MutableMap<String, SecretKey> = Collections.synchronizedMap(LinkedHashMap())
        init {
            put("KeyStore.AndroidKeyStore", Store::class.java.name)
            put("KeyGenerator.AES", Generator::class.java.name)
        }

        class Generator : KeyGeneratorSpi() {
            private var alias = ""
            override fun engineInit(random: SecureRandom?) {}
            override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
                alias = (params as KeyGenParameterSpec).keystoreAlias
            }
            override fun engineInit(keysize: Int, random: SecureRandom?) {}
            override fun engineGenerateKey(): SecretKey =
                SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { secretKeys[alias] = it }
        }

        class Store : KeyStoreSpi() {
            override fun engineGetKey(alias: String, password: CharArray?): Key? = secretKeys[alias]
            override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
            override fun engineGetCertificate(alias: String?): Certificate? = null
            override fun engineGetCreationDate(alias: String?): Date = Date()
            override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
                secretKeys[alias] = key as SecretKey
            }
            override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) {}
            override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) {}
            override fun engineDeleteEntry(alias: String) { secretKeys.remove(alias) }
            override fun engineAliases(): Enumeration<String> = Collections.enumeration(secretKeys.keys.toList())
            override fun engineContainsAlias(alias: String): Boolean = alias in secretKeys
            override fun engineSize(): Int = secretKeys.size
            override fun engineIsKeyEntry(alias: String): Boolean = alias in secretKeys
            override fun engineIsCertificateEntry(alias: String?): Boolean = false
            override fun engineGetCertificateAlias(cert: Certificate?): String? = null
            override fun engineStore(stream: OutputStream?, password: CharArray?) {}
            override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        }
    }
}
