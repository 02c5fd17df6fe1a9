/*
 * Robolectric tests of the console against devices from attachAdbDevice, with helpers that the
 * other console tests share. The helpers read state only from views: isConnected means the
 * progress view is gone and the output container is visible. awaitPrompt idles until that holds
 * and the output ends in a prompt. start records every controller, so destroy after each test
 * tears down all the activities a test made.
 */
package com.welvilor.adbwifi.activity

import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.welvilor.adbwifi.R
import device.attachAdbDevice
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Idles the main looper until [done] holds, for at most 30 seconds. */
fun idleUntil(done: () -> Boolean) {
    // The deadline is checked before each idle, so a condition that is already true returns at
    // once. The sleep lets the device's background threads move on between idles.
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

fun ConsoleActivity.output() = requireViewById<TextView>(R.id.output_text).text.toString()

fun ConsoleActivity.isConnected() = requireViewById<View>(R.id.progress).visibility == View.GONE &&
    requireViewById<View>(R.id.output_container).visibility == View.VISIBLE

/**
 * (?s) lets the pattern run across newlines, and the output must end in "# " or "$ ".
 */
fun ConsoleActivity.awaitPrompt() = idleUntil { isConnected() && output().matches(Regex("(?s).*[#$] ")) }

fun ConsoleActivity.send(command: String) {
    requireViewById<TextView>(R.id.command_input).text = command
    requireViewById<View>(R.id.send_button).performClick()
}

@RunWith(RobolectricTestRunner::class)
class UsbConsoleTest {
    private val controllers = mutableListOf<ActivityController<ConsoleActivity>>()

    private fun start(intent: Intent? = null) =
        Robolectric.buildActivity(ConsoleActivity::class.java, intent).also { controllers += it }.setup().get()

    private fun ConsoleActivity.broadcast(action: String, device: UsbDevice) {
        sendBroadcast(Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device))
        // Idling lets the registered receiver run before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun destroy() = controllers.forEach { it.destroy() }

    @Test
    fun sentCommandRunsInTheShell() {
        attachAdbDevice("/dev/bus/usb/001/002", true)
        val activity = start()
        activity.awaitPrompt()
        // A device with no ADB interface leaves the session open.
        activity.broadcast("com.welvilor.adb.usb.permission", attachAdbDevice("/dev/bus/usb/001/009", true, UsbInterface(0, 0, "HID", 3, 1, 1)))
        // Gives the device side time to react to the broadcast before the command is sent.
        Thread.sleep(500)
        // sh joins hel''lo into hello, so seeing "hello 中文" shows that the command ran in the
        // shell rather than being echoed back.
        activity.send("echo hel''lo 中文")
        idleUntil { activity.output().contains("hello 中文\n") }
    }

    @Test
    fun connectsOncePermissionIsGranted() {
        val device = attachAdbDevice("/dev/bus/usb/001/002", false)
        // A device whose handshake fails is not shown as connected.
        attachAdbDevice("/dev/bus/usb/001/003", true, UsbInterface(0, 0, "broken", 255, 66, 1))
        val activity = start()
        // Gives the connection attempts time to run before the check.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isConnected())
        // Re-adding the device with permission set models the user granting it before the
        // permission broadcast arrives.
        attachAdbDevice("/dev/bus/usb/001/002", true)
        activity.broadcast("com.welvilor.adb.usb.permission", device)
        activity.awaitPrompt()
    }

    @Test
    fun connectsToTheDeviceItIsStartedFor() {
        val first = attachAdbDevice("/dev/bus/usb/001/002", true)
        val second = attachAdbDevice("/dev/bus/usb/001/003", true)
        val activity = start(Intent().putExtra("device", first))
        activity.awaitPrompt()
        // The output is cleared so that awaitPrompt waits for a fresh prompt from the second
        // device, not the first device's prompt.
        activity.requireViewById<TextView>(R.id.output_text).text = ""
        // Delivers the intent for the second device to the running activity.
        controllers[0].newIntent(Intent().putExtra("device", second))
        activity.awaitPrompt()
        // Only the connected device's detach shows the progress view again.
        activity.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, second)
        assertFalse(activity.isConnected())
    }

    @Test
    fun detachOfTheConnectedDeviceCloses() {
        val device = attachAdbDevice("/dev/bus/usb/001/002", true)
        val activity = start()
        activity.awaitPrompt()
        // Detaching a device that was never connected leaves the session shown.
        activity.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, attachAdbDevice("/dev/bus/usb/001/009", false))
        assertTrue(activity.isConnected())
        activity.broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, device)
        assertFalse(activity.isConnected())
    }

    @Test
    fun keyPairIsKeptAcrossStarts() {
        // The first start creates both key files, and their bytes are read right after it.
        val keys = listOf("private_key", "public_key").map { File(start().filesDir, it) }
        val first = keys.map { it.readBytes() }
        // A second activity in the same app must reuse the files rather than write new keys.
        start()
        keys.forEachIndexed { i, key -> assertArrayEquals(first[i], key.readBytes()) }
    }
}
