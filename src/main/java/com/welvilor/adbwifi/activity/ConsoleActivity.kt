/*
 * Runs an interactive ADB shell on a device attached over USB. A device comes from the launching
 * intent, from onNewIntent, or from a scan of the USB device list. Devices that already have
 * permission go to connectToDevice, and the rest get a permission request that usbReceiver
 * handles. openInterface runs on a worker thread and reports to the main-thread handler with
 * message 1 (connecting), 0 (failed) or 2 (connected). On message 2 the handler opens a shell
 * stream, a reader thread appends its output, and sendCommand writes typed lines to the same
 * stream.
 */
package com.welvilor.adbwifi.activity

import adb.AdbConnection
import adb.AdbKeyManager
import adb.AdbStream
import adb.UsbChannel
import databinding.ActivityConsoleBinding
import toast.StyledToast

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.u918u902u91fu940u936u93eu938u94du924u94du930u940u92fu92du93eu930u940u935u93fu91au93eu930u932u94bu917u94bu902u926_2
import androidx.core.content.ContextCompat

import com.welvilor.adbwifi.R

import java.io.File
import java.nio.charset.StandardCharsets

class ConsoleActivity : AppCompatActivity(), Handler.Callback {
    /**
     * Built on the main looper in onCreate, so worker threads can post UI changes through it. It
     * must exist before any connection attempt sends messages.
     */
    private lateinit var handler: Handler
    private lateinit var binding: ActivityConsoleBinding

    private var usbManager: UsbManager? = null

    /**
     * Set only after a handshake succeeds and cleared by every call to openInterface, so a detach
     * is matched only against a live connection.
     */
    private var connectedDevice: UsbDevice? = null

    private var adbConnection: AdbConnection? = null

    private var keyManager: AdbKeyManager? = null

    /**
     * Opened by handleMessage on message 2. readShellOutput and sendCommand both use it.
     */
    private var adbStream: AdbStream? = null

    /**
     * Filled once, from the first output chunk that contains a slash. See appendOutput.
     */
    private var prompt = ""

    private val usbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
                // Devices are compared by deviceName. Passing nulls to openInterface closes the
                // connection, clears the state and shows the progress view again through message
                // 0.
                val detached = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                val current = connectedDevice
                if (current != null && current.deviceName == detached?.deviceName) {
                    openInterface(null, null)
                }
            }

            // This is the broadcast sent by the permission PendingIntent. If permission is still
            // missing and the user did not deny it, it is requested again.
            if ("com.welvilor.adb.usb.permission" == action) {

                val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)

                // The progress view is shown before either branch, even if the user denied the
                // request.
                handler.sendEmptyMessage(1)
                val manager = usbManager
                if (manager != null) {
                    if (manager.hasPermission(device)) {
                        connectToDevice(device)
                    } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true)) {
                        manager.requestPermission(
                            device,
                            PendingIntent.getBroadcast(
                                this@ConsoleActivity.applicationContext, 0, Intent(
                                    "com.welvilor.adb.usb.permission"
                                ), 0
                            )
                        )
                    }
                }

            }

        }
    }

    private fun focusCommandInput(activity: ConsoleActivity) {
        // Passes View.FOCUS_DOWN to the scroll container and then focuses the input, so new output
        // and the cursor stay in view.
        activity.binding.commandScroll.O000O0O00OOO0O0OOO0(View.FOCUS_DOWN)
        activity.binding.commandInput.requestFocus()
    }


    private fun onNavigationClick(activity: ConsoleActivity, view: View) {
        // The same call handles the typed exit command in sendCommand.
        u918u902u91fu940u936u93eu938u94du924u94du930u940u92fu92du93eu930u940u935u93fu91au93eu930u932u94bu917u94bu902u926_2.`पमानकिसीकादिलदहलानाटों`(activity)
    }

    private fun onSubmitClick(activity: ConsoleActivity, view: View) {
        sendCommand()
    }

    private fun appendOutput(activity: ConsoleActivity, output: String) {
        // For the chunk "shell:/ $ ", indexOf gives 6 and the prompt becomes "shell:/". With no
        // slash, i is -1, the substring is empty and the check runs again on the next chunk.
        if (activity.prompt.isBlank()) {
            val i = output.indexOf("/")
            activity.prompt = output.substring(0, i + 1)
        }
        activity.binding.outputText.append(output)
        // Posted so the focus change runs after the appended text has been laid out.
        activity.binding.commandScroll.post { focusCommandInput(activity) }
    }

    private fun readShellOutput(activity: ConsoleActivity) {
        try {
            val stream = activity.adbStream
            if (stream != null) {
                // Runs on its own thread until the stream reports closed. Any exception, such as
                // one raised when the connection closes during a read, ends the loop without a
                // message.
                while (!stream.isClosed) {
                    val buf = stream.read()
                    // Each chunk is decoded as UTF-8, as commands are sent.
                    val output = String(buf, StandardCharsets.UTF_8)
                    // The view is touched only on the UI thread.
                    runOnUiThread { appendOutput(activity, output) }
                }
            }
        } catch (ignored: Exception) {

        }

    }

    private fun openInterface(device: UsbDevice?, intf: UsbInterface?): Boolean {
        // Any earlier connection is closed and the state cleared first, so a failed attempt or a
        // detach (both arguments null) leaves no stale device behind.
        // A device without an ADB interface changes nothing.
        if (device != null && intf == null) return false
        // Also reached from the failed-handshake path, so the half-open connection is closed there
        // too.
        adbConnection?.close()
        adbConnection = null
        connectedDevice = null
        if (device != null && intf != null) {
            val usbConnection = usbManager?.openDevice(device)
            if (usbConnection != null) {
                // Claims without force, so a kernel driver that holds the interface makes the
                // claim fail.
                if (usbConnection.claimInterface(intf, false)) {
                    handler.sendEmptyMessage(1)
                    val adbConn = AdbConnection.create(
                        UsbChannel(usbConnection, intf), keyManager
                    )
                    adbConnection = adbConn
                    // A failed handshake closes the connection again and sends message 0.
                    try {
                        adbConn.connect()
                        // A throwaway "shell:exec date" stream is opened and closed to check that
                        // the device accepts commands before it is recorded as connected.
                        adbConnection?.open("shell:exec date")?.close()
                    } catch (ignored: Exception) {
                        // The recursive call with nulls clears the state, sends message 0 and
                        // returns false.
                        return openInterface(null, null)
                    }

                    connectedDevice = device
                    handler.sendEmptyMessage(2)
                    return true
                }
                // The USB connection is released when the claim fails, and the code falls through
                // to the failure message.
                usbConnection.close()
            }
        }
        handler.sendEmptyMessage(0)
        return false
    }

    private fun sendCommand() {
        binding.run {
            // The input is trimmed, so a line of only spaces counts as empty and shows the toast
            // instead.
            val command = commandInput.text.toString().trim()
            if (command.isNotEmpty()) {
                if (command.equals("clear", ignoreCase = true)) {
                    // keep only the last line, which holds the current prompt
                    val output = outputText.text.toString().split("\n")
                    // For "ls\nfoo\nshell:/ $ " the split has three parts, and only "shell:/ $ "
                    // stays on screen.
                    outputText.text = output[output.size - 1]
                } else if (command.equals("exit", ignoreCase = true)) {
                    u918u902u91fu940u936u93eu938u94du924u94du930u940u92fu92du93eu930u940u935u93fu91au93eu930u932u94bu917u94bu902u926_2.`पमानकिसीकादिलदहलानाटों`(this@ConsoleActivity)
                } else {
                    adbStream?.run {
                        // A newline is appended so the shell runs the line. If no stream is open,
                        // the command is dropped but the input is still cleared.
                        write((command + "\n").toByteArray(StandardCharsets.UTF_8))
                    }
                }
                commandInput.setText("")
            } else {
                showMessage("请输入命令")
            }
        }
    }

    private fun connectToDevice(activity: ConsoleActivity, device: UsbDevice) {
        // A device without a matching interface gets null here, and openInterface returns false
        // without touching the current connection.
        activity.openInterface(device, activity.findAdbInterface(device))
    }


    private fun connectToDevice(device: UsbDevice?) {

        if (device != null) {

            // Each call starts a new thread, so the USB handshake stays off the UI thread. Results
            // reach the UI only through handler messages.
            Thread {
                connectToDevice(this@ConsoleActivity, device)
            }.start()

        }
    }

    override fun handleMessage(message: Message): Boolean {
        binding.run {

            // Messages 0 and 1 produce the same view state. Unknown codes are still reported as
            // handled.
            return when (message.what) {
                0 -> {
                    progress.visibility = View.VISIBLE
                    outputContainer.visibility = View.GONE
                    true
                }
                1 -> {
                    progress.visibility = View.VISIBLE
                    outputContainer.visibility = View.GONE
                    true
                }
                2 -> {
                    progress.visibility = View.GONE
                    outputContainer.visibility = View.VISIBLE
                    // The old text is cleared before the new reader thread starts appending.
                    outputText.text = null
                    adbStream = adbConnection?.open("shell:")
                    Thread {
                        readShellOutput(this@ConsoleActivity)
                    }.start()
                    true
                }
                else -> {
                    true
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityConsoleBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.appBar.toolbar)
        binding.appBar.toolbar.setNavigationOnClickListener { v: View ->
            onNavigationClick(
                this,
                v
            )
        }
        supportActionBar?.apply {
            O000O0O00OOO0O0OOO0("")
            O000O0O00OOO0O0OO0O(true)
        }
        binding.appBar.titleText.text = "ADB&USB调试"
        binding.sendButton.setOnClickListener { v: View ->
            onSubmitClick(
                this,
                v
            )
        }

        usbManager = getSystemService(USB_SERVICE) as UsbManager
        handler = Handler(Looper.getMainLooper(), this)
        // Keys are encoded as Base64 with NO_WRAP, so each key stays on a single line.
        keyManager = AdbKeyManager.create { input ->
            Base64.encodeToString(
                input,
                Base64.NO_WRAP
            )
        }
        // Loads the key pair kept in the app's private files directory. The connections created
        // later receive this manager.
        keyManager?.load(File(filesDir, "private_key"), File(filesDir, "public_key"))
        val filter = IntentFilter().apply {
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction("com.welvilor.adb.usb.permission")
        }


        // Registered before any connection starts, so permission replies and detaches that arrive
        // during setup are not missed.
        registerReceiver(usbReceiver, filter)

        val device = intent.getParcelableExtra<UsbDevice>("device");
        if (device != null) {//connect usb immediately
            // A device handed in by the intent is connected without a permission check.
            connectToDevice(device)
        } else {//traverse all usb devices: connect the permitted ones, request permission for the rest
            usbManager?.deviceList?.let { deviceList ->
                deviceList.keys.forEach { key ->
                    val usbDevice = deviceList.get(key)
                    // Each device in the list shows the progress view and then either connects or
                    // requests permission. Each permitted device starts its own connection thread.
                    handler.sendEmptyMessage(1)
                    usbManager?.let { manager ->
                        if (manager.hasPermission(usbDevice)) {
                            connectToDevice(usbDevice)
                        } else {
                            manager.requestPermission(
                                usbDevice,
                                PendingIntent.getBroadcast(
                                    this@ConsoleActivity.applicationContext, 0, Intent(
                                        "com.welvilor.adb.usb.permission"
                                    ), 0
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Unregisters the receiver registered in onCreate and closes the connection, so a late
        // detach or permission broadcast cannot reach this activity.
        unregisterReceiver(usbReceiver)
        adbConnection?.close()
        adbConnection = null

    }

    private fun findAdbInterface(device: UsbDevice): UsbInterface? {
        // Returns the first interface with the vendor-specific class, subclass 66 and protocol 1,
        // or null if the device has none.
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            if (intf.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC && intf.interfaceSubclass == 66 && intf.interfaceProtocol == 1) {
                return intf
            }
        }
        return null
    }

    private fun showMessage(message: String) {
        StyledToast.create(
            applicationContext,
            message,
            null,
            ContextCompat.getColor(this@ConsoleActivity, R.color.colorAccent),
            ContextCompat.getColor(this@ConsoleActivity, R.color.textWhite),
            Toast.LENGTH_SHORT,
            false, true
        ).show()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        val device = intent.getParcelableExtra<UsbDevice>("device");
        // A missing "device" extra gives null, which the nullable overload ignores.
        connectToDevice(device)
    }
}
