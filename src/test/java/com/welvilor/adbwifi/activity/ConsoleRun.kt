/*
 * Starts the console against a permitted device at /dev/bus/usb/001/002, runs each command from
 * the semicolon-separated commands system property in turn, and prints the final output.
 */
package com.welvilor.adbwifi.activity

import device.attachAdbDevice
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The README's start: the console as the launcher starts it, with the stand-in device attached. */
@RunWith(RobolectricTestRunner::class)
class ConsoleRun {
    @Test
    fun run() {
        attachAdbDevice("/dev/bus/usb/001/002", true)
        val controller = Robolectric.buildActivity(ConsoleActivity::class.java).setup()
        val activity = controller.get()
        activity.awaitPrompt()
        val prompt = Regex("[#$] ")
        System.getProperty("commands", "").split(";").filter { it.isNotBlank() }.forEach {
            val prompts = prompt.findAll(activity.output()).count()
            activity.send(it)
            // A command is done when the output holds one more prompt than it did before the
            // command was sent.
            idleUntil { prompt.findAll(activity.output()).count() > prompts }
        }
        println(activity.output())
        controller.destroy()
    }
}
