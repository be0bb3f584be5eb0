/*
 * Drives BLEControlActivity.handleResponse directly with hand-built 20-byte replies, then checks
 * which command, if any, the app writes next. Each session is opened through the device list. The
 * device answers its first command with an error, so the opening retry can be checked too.
 * answerTo idles the looper, notes how many commands were already written and returns the first
 * new one. After each test, requestExit runs if the service is still bound.
 */
package tw.org.raldetec.control_activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.org.raldetec.control_activity.Screens.*;


import host.MorSensor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.org.raldetec.morsensor_2_1.SpO2ViewActivity_2_1;

/** handleResponse's branches, each a reply handed to a running session. */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {
    MorSensor device;
    BLEControlActivity control;

    @Before
    public void session() {
        MorSensor.preparePhone();
        // The first command is answered with an error that echoes its code (0xE1, code). Every
        // later command gets the normal answer, so the app must resend its first query to get
        // going.
        device = new MorSensor("MorSensor", "00:11:22:33:44:55", 2, 1, true, 0xA0) {
            @Override
            protected void answer(byte[] command) {
                if (commands.size() == 1) {
                    reply(0xE1, command[0]);
                } else {
                    super.answer(command);
                }
            }
        };
        control = (BLEControlActivity) BleJobsTest.connectFromList(device);
    }

    @After
    public void endSession() {
        if (BLEControlActivity.serviceBound) {
            control.requestExit();
        }
    }

    /** Hands a reply to the session; returns the first command written in answer, -1 for none. */
    int answerTo(int... values) {
        // Answers still queued from earlier commands are run first; otherwise the commands they
        // cause would be counted as answers to this packet.
        idle();
        byte[] packet = new byte[20];
        for (int i = 0; i < values.length; i++) {
            packet[i] = (byte) values[i];
        }
        int sent = device.commands.size();
        BLEControlActivity.deviceData = "";
        control.handleResponse(packet);
        // Example: with 5 commands before the call and one written by handleResponse, get(5)[0] is
        // masked to 0..255 and returned, such as 0x31; with none written the result is -1.
        return device.commands.size() == sent ? -1 : device.commands.get(sent)[0] & 0xFF;
    }

    @Test
    public void errorWithinTheFirstRepliesResendsTheFirmwareQuery() {
        // Command 1 is the firmware query 0x03 sent again after the first attempt got the error.
        assertEquals(0x03, device.commands.get(1)[0]);
        assertTrue(next(control) instanceof SpO2ViewActivity_2_1);
        // Once the session runs, the same error reply writes nothing.
        assertEquals("no retry once the session runs", -1, answerTo(0xE1, 0x02));
    }

    @Test
    public void transmissionAcknowledgementContinuesBySensor() {
        // The second byte of a 0x21 acknowledgement picks what follows. 0x52 leads to 0x31. 0x80
        // leads to another 0x21 whose second byte is 0xC0. 0xA0 leads to 0x23.
        assertEquals(0x31, answerTo(0x21, 0x52, 1));
        assertEquals(0x21, answerTo(0x21, 0x80, 0));
        assertEquals((byte) 0xC0, device.commands.get(device.commands.size() - 1)[1]);
        assertEquals(0x23, answerTo(0x21, 0xA0, 1));
    }

    @Test
    public void ledAndRegisterAcknowledgementsOpenTheViewAndRequestData() {
        next(control);
        // An acknowledgement for LED 1 writes nothing. For LED 3 it requests data with 0xF3 and
        // opens the SpO2 view.
        assertEquals("LED 1 ends there", -1, answerTo(0x31, 1, 1));
        assertEquals(0xF3, answerTo(0x31, 3, 1));
        assertTrue(next(control) instanceof SpO2ViewActivity_2_1);
        // A register acknowledgement for 0xA0 also requests data and opens the view again.
        assertEquals(0xF3, answerTo(0x23, 0xA0, 0, 1));
        assertTrue(next(control) instanceof SpO2ViewActivity_2_1);
    }
}
