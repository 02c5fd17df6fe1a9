// The app's ADB layer, handing the protocol on to com.tananaev.adblib: a connection over a USB
// channel, authenticated with a key pair kept in files.
package adb

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import com.tananaev.adblib.AdbBase64
import com.tananaev.adblib.AdbCrypto
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.nio.ByteBuffer

typealias AdbStream = com.tananaev.adblib.AdbStream

class AdbConnection private constructor(private val connection: com.tananaev.adblib.AdbConnection) {
    fun connect() = connection.connect()

    fun open(destination: String): AdbStream = connection.open(destination)

    fun close() = connection.close()

    companion object {
        fun create(channel: UsbChannel, keyManager: AdbKeyManager?) =
            AdbConnection(com.tananaev.adblib.AdbConnection.create(channel, keyManager?.crypto))
    }
}

class AdbKeyManager private constructor(private val base64: AdbBase64) {
    var crypto: AdbCrypto? = null

    /** Loads the key pair when both files exist; otherwise generates one and saves it there. */
    fun load(privateKey: File, publicKey: File) {
        crypto = if (privateKey.exists() && publicKey.exists()) {
            AdbCrypto.loadAdbKeyPair(base64, privateKey, publicKey)
        } else {
            AdbCrypto.generateAdbKeyPair(base64).also { it.saveAdbKeyPair(privateKey, publicKey) }
        }
    }

    companion object {
        fun create(base64: AdbBase64) = AdbKeyManager(base64)
    }
}

/** A Socket for adblib over a claimed ADB interface's bulk endpoints; closing it releases both. */
class UsbChannel(private val connection: UsbDeviceConnection, private val intf: UsbInterface) : Socket() {
    private val endpoints = (0 until intf.endpointCount).map { intf.getEndpoint(it) }
        .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
    private val outEndpoint = endpoints.first { it.direction == UsbConstants.USB_DIR_OUT }
    private val request = UsbRequest().apply {
        initialize(connection, endpoints.first { it.direction == UsbConstants.USB_DIR_IN })
    }

    private val input = object : InputStream() {
        override fun read(): Int {
            val b = ByteArray(1)
            return if (read(b, 0, 1) < 0) -1 else b[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val buffer = ByteBuffer.wrap(b, off, len)
            if (!request.queue(buffer) || connection.requestWait() == null) return -1
            return buffer.position() - off
        }
    }

    private val output = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()))

        // adbd reads a message's 24-byte header and its payload as two transfers.
        override fun write(b: ByteArray, off: Int, len: Int) {
            val header = minOf(len, 24)
            transfer(b, off, header)
            if (len > header) transfer(b, off + header, len - header)
        }

        private fun transfer(b: ByteArray, off: Int, len: Int) {
            if (connection.bulkTransfer(outEndpoint, b, off, len, 0) < 0) throw IOException("USB write failed")
        }
    }

    override fun getInputStream(): InputStream = input

    override fun getOutputStream(): OutputStream = output

    /**
     * Empty, unlike java.net.Socket, which sets TCP_NODELAY: no TCP connection lies under this
     * Socket.
     */
    override fun setTcpNoDelay(on: Boolean) {}

    override fun close() {
        connection.releaseInterface(intf)
        connection.close()
    }
}
