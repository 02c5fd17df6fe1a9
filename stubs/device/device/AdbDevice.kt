// Stand-in for a phone on USB, for the tests and the start command: attachAdbDevice attaches one,
// and ShadowAdbDevice, a Robolectric shadow of UsbDeviceConnection, plays the device's side of ADB
// with real shells on this machine.
package device

import android.hardware.usb.*
import java.io.DataInputStream
import java.io.PipedOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder.LITTLE_ENDIAN
import java.util.Random
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowUsbDeviceConnection
import org.robolectric.util.ReflectionHelpers.callInstanceMethod
import org.robolectric.util.ReflectionHelpers.getField

private const val CNXN = 0x4e584e43
private const val AUTH = 0x48545541
private const val OPEN = 0x4e45504f
private const val OKAY = 0x59414b4f
private const val WRTE = 0x45545257
private const val CLSE = 0x45534c43

fun attachAdbDevice(name: String, hasPermission: Boolean, intf: UsbInterface = UsbInterface(0, 0, "ADB", 255, 66, 1)): UsbDevice {
    intf.setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 512, 0), UsbEndpoint(1, 2, 512, 0)))
    val config = UsbConfiguration(1, "", 0x80, 250)
    config.setInterfaces(arrayOf(intf))
    val device = UsbDevice.Builder(name, 0x18d1, 0x4ee7, 0, 0, 0, "", "Phone", "1", arrayOf(config), name,
        false, false, false, false, false).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String) = name
    })
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java))
        .addOrUpdateUsbDevice(device, hasPermission)
    return device
}

@Implements(UsbDeviceConnection::class)
class ShadowAdbDevice : ShadowUsbDeviceConnection() {
    // One thread writes all that goes to the host: the pipe fails once its writer has ended.
    private val writer = Executors.newSingleThreadExecutor()
    private val shells = ConcurrentHashMap<Int, Process>()
    private var lastId = 0
    @Volatile private var opener: Thread? = null
    @Volatile private var released = false
    private val toHost by lazy {
        val request = callInstanceMethod<UsbRequest>(getField(this, "dataListener"), "getUsbRequest")
        getField<PipedOutputStream>(Shadow.extract(request), "incomingDataPipedOutputStream")
    }

    /**
     * Always returns true, even for an interface named "broken", unlike Android's claimInterface,
     * which returns false when the claim fails.
     */
    @Implementation
    override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean {
        super.claimInterface(intf, force)
        // One named "broken" takes no transfers.
        if (intf.name == "broken") getField<PipedOutputStream>(this, "outgoingDataPipedOutputStream").close()
        val input = DataInputStream(outgoingDataStream)
        // The host writes from several threads, and a read fails while the pipe is empty and its
        // last writer has ended: it is tried again.
        thread(isDaemon = true) { while (!released) runCatching { receive(input) }.onFailure { Thread.sleep(10) } }
        return true
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        if (length == 24 && ByteBuffer.wrap(buffer, offset, 4).order(LITTLE_ENDIAN).int == OPEN) opener = Thread.currentThread()
        return super.bulkTransfer(endpoint, buffer, offset, length, timeout)
            .also { getField<PipedOutputStream>(this, "outgoingDataPipedOutputStream").flush() }
    }

    @Implementation
    override fun releaseInterface(intf: UsbInterface): Boolean {
        released = true
        shells.values.forEach { it.destroy() }
        writer.shutdown()
        return super.releaseInterface(intf)
    }

    private fun receive(input: DataInputStream) {
        val header = ByteBuffer.allocate(24).order(LITTLE_ENDIAN)
        input.readFully(header.array())
        val (command, arg0, arg1) = List(3) { header.int }
        val payload = ByteArray(header.int).also { input.readFully(it) }
        when (command) {
            CNXN -> send(AUTH, 1, 0, token())
            // A signature is refused (no key is known yet), the public key taken as a user taps "allow".
            AUTH -> if (arg0 == 3) send(CNXN, 0x01000000, 4096, "device::\u0000".toByteArray()) else send(AUTH, 1, 0, token())
            // Every destination runs under sh here: one without "shell:" goes to sh -c as it
            // stands, unlike adbd, which serves other destinations otherwise.
            OPEN -> open(arg0, String(payload).trimEnd('\u0000').removePrefix("shell:"))
            WRTE -> shells[arg1]?.outputStream?.run {
                write(payload)
                flush()
                send(OKAY, arg1, arg0)
            }
            CLSE -> shells.remove(arg1)?.destroy()
        }
    }

    private fun token() = ByteArray(20).also { Random().nextBytes(it) }

    private fun open(hostId: Int, command: String) {
        val id = ++lastId
        val process = ProcessBuilder(if (command.isEmpty()) listOf("sh", "-i") else listOf("sh", "-c", command))
            .redirectErrorStream(true).start()
        shells[id] = process
        // adblib waits for OKAY only after sending OPEN, and misses one that comes earlier.
        while (opener?.state != Thread.State.WAITING) Thread.sleep(1)
        send(OKAY, id, hostId)
        thread(isDaemon = true) {
            runCatching {
                val buffer = ByteArray(4096)
                while (true) {
                    val n = process.inputStream.read(buffer)
                    if (n < 0) break
                    send(WRTE, id, hostId, buffer.copyOf(n))
                }
                Thread.sleep(50)
                shells.remove(id)
                send(CLSE, id, hostId)
            }
        }
    }

    private fun send(command: Int, arg0: Int, arg1: Int, payload: ByteArray = ByteArray(0)) {
        val message = ByteBuffer.allocate(24 + payload.size).order(LITTLE_ENDIAN).putInt(command).putInt(arg0)
            .putInt(arg1).putInt(payload.size).putInt(payload.sumOf { it.toInt() and 0xff })
            .putInt(command.inv()).put(payload).array()
        writer.execute { runCatching { toHost.run { write(message); flush() } } }
    }
}
