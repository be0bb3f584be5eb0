/*
 * Runs a TCP accept loop on the activity's server socket and gives each connecting device a
 * numbered slot, shared through static lists and arrays with WiFiControlActivity. For each slot a
 * receive thread reads packets, logs them as hex, passes them to ViewHelper and the activity
 * handler, then picks the next command to send back from the packet bytes. The constructor must
 * run after WiFiControlActivity.deviceAddresses is filled, since it sizes the per-slot arrays from
 * it. A reconnecting address reuses its old slot.
 */
package tw.org.raldetec.protocol;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.org.raldetec.common.SensorCodes;
import tw.org.raldetec.common.ViewHelper;
import tw.org.raldetec.control_activity.MainTabActivity;
import tw.org.raldetec.control_activity.WiFiControlActivity;

public class WifiServerThread extends Thread {
	public static boolean running = false;
	public static boolean sameClient = false;
	
	public static boolean dataReceived[];
	
	/**
	 * Number of slots handed out; a new client takes slot clientCount, and handleClient raises the
	 * count afterwards.
	 */
	static short clientCount = 0;
	
	public static List<Socket> sockets = new ArrayList<Socket>();
	public static List<String> clientAddresses = new ArrayList<String>();
	
	/**
	 * Per slot, false during the power handshake and true once the receive thread has moved on to
	 * requesting sensor data.
	 */
	public static boolean delayStatus[];

	/**
	 * Size of each read buffer and of the socket send and receive buffers.
	 */
	public static int packetLength = 1412;
	public static int delayMillis = 5;
	
	public static Thread receiveThreads[];

	Socket clientSocket;

	public WifiServerThread() {
		clientCount = 0;
		running = true;
		dataReceived = new boolean[WiFiControlActivity.deviceAddresses.size()];
		delayStatus = new boolean[WiFiControlActivity.deviceAddresses.size()];
		receiveThreads = new Thread[WiFiControlActivity.deviceAddresses.size()];
	}

	/**
	 * Stores the socket and its output stream at index so sendCommand can reach this slot, then
	 * replaces any receive thread already started for it.
	 */
	private void handleClient(final boolean sameClient, final int index, Socket socket, final List<String> addresses) {
		try {
			sockets.add(index, socket);
			WiFiControlActivity.outputStreams.add(index, new BufferedOutputStream(
	                 socket.getOutputStream()));
			
			Log.i("WifiServerThread", "Accepted connection from " + addresses.get(index) + " (" + (sameClient ? "same" : "different") + ") " + index);
			WiFiControlActivity.handler.sendMessage(WiFiControlActivity.handler
					.obtainMessage(2, addresses));

			final BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
			
			// Each new connection restarts the handshake, so power status is asked for before any
			// sensor data.
			delayStatus[index] = false;
			if(receiveThreads[index] != null) {
				// The old thread stops when it next reaches sleep(delayMillis), which then throws
				// InterruptedException.
				receiveThreads[index].interrupt();
			}
			
			receiveThreads[index] = new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] b = new byte[packetLength];
					int len;
					StringBuilder sb = new StringBuilder(packetLength);
					
					try {
						while ((len = in.read(b)) > 0) {
							dataReceived[index] = true;
							
							sb.setLength(0);
							// The whole buffer is formatted, not just len bytes, so a 1412-byte
							// buffer always yields 2824 hex digits.
							for (byte c : b) {
								sb.append(String.format("%02X", c));
							}

							Log.d("WifiServerThread", "receviceDelayStatus[mClientTemp]:"+delayStatus[index] +"  " + addresses.get(index) + " Client["+index+"]" + "-length:" + len + " Data:"+sb + " ("+ (sameClient ? "same" : "different") + ") ");


							ViewHelper.onDataReceived(b, index, len - 1);

							WiFiControlActivity.handler.sendMessage(WiFiControlActivity.handler
									.obtainMessage(1, sb));
							
							sleep(delayMillis);
							
							// Recomputed for every packet from this slot's frame.
							short request_data = SensorCodes.findKnownCode(SensorCodes.frames.get(index));

							// In the data phase, temperature-humidity and UV readings alternate by
							// each requesting the other, and other codes are requested again after
							// each packet.
							if(delayStatus[index]) {
								if (b[1] == SensorCodes.TEMP_HUMI) {
									Log.d("WifiServerThread", "receive Thread - UV");
									WiFiControlActivity.sendCommand(index, 0, SensorCodes.UV);
								} else if (b[1] == SensorCodes.UV) {
									Log.d("WifiServerThread", "receive Thread - TH");
									WiFiControlActivity.sendCommand(index, 0, SensorCodes.TEMP_HUMI);

								} else if (b[0] == -31) {	// Error
									Log.d("WifiServerThread", "receive Thread - Error.");
								} else if ((request_data == SensorCodes.SPO2) && WiFiControlActivity.sensorStarted[index]) {
									Log.d("WifiServerThread", "receive Thread - SpO2 request data.");
									WiFiControlActivity.sendCommand(index, 0, request_data);
								} else if ((request_data == SensorCodes.IRI) && WiFiControlActivity.sensorInitialized[index]) {
									Log.d("WifiServerThread", "receive Thread - IRI request data.");
									WiFiControlActivity.sendCommand(index, 0, request_data);
								// SpO2 and IRI requests are only forwarded when their flags are set
								} else if ((request_data != SensorCodes.SPO2) && (request_data != SensorCodes.IRI)) {
									Log.d("WifiServerThread", "receive Thread - request data.");
									WiFiControlActivity.sendCommand(index, 0, request_data);
								}
							} else {
								// In the handshake phase, a power-percentage reply is answered
								// with a charging request.
								if (b[3] == SensorCodes.POWER_PERCENTAGE) {
									Log.d("WifiServerThread", "receive Thread false - 2 Charging");
									WiFiControlActivity.sendCommand(index, 0, SensorCodes.POWER_CHARGING);
								} 
								else if ( (b[3] == SensorCodes.POWER_CHARGING) && (MainTabActivity.device_start[index]) || b[0] == -31 /*Error*/) {
									Log.d("WifiServerThread", "receive Thread false - 3 request data");
									delayStatus[index] = true;
									if ((request_data != SensorCodes.SPO2) && (request_data != SensorCodes.IRI)){
										WiFiControlActivity.sendCommand(index, 0, request_data);
										Log.d("WifiServerThread", "receive Thread - 3 request data Start");
									}
								} else if (b[3] == SensorCodes.POWER_CHARGING) {
									// A charging reply before the device starts sends nothing
									// back.
									Log.d("WifiServerThread", "receiveThread false - 0 receview charging");
								} else if (b[1] == SensorCodes.TEMP_HUMI) {
									Log.d("WifiServerThread", "receive Thread false - 4 UV");
									WiFiControlActivity.sendCommand(index, 0, SensorCodes.UV);
								} else {
									// Any other packet asks for power percentage again.
									Log.d("WifiServerThread", "receive Thread false - 1 Power");
									WiFiControlActivity.sendCommand(index, 0, SensorCodes.POWER_PERCENTAGE);
								}
							}

							// Zeroing keeps bytes from a longer earlier packet out of the next
							// packet's trailing positions.
							Arrays.fill(b, (byte) 0);
						}
						// read returns -1 at end of stream, which ends the loop and closes this
						// slot's socket.
						socket.close();
					} catch (IOException e) {
						Log.e("WifiServerThread", "in.read(b):" + e.toString());

						// A read failure shuts the whole server down, not only this slot, when the
						// activity is enabled.
						if (WiFiControlActivity.enabled)
							WiFiControlActivity.closeServer();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
			});
			
			receiveThreads[index].start();
			
			// The count rises only when sockets holds more entries than counted; a new client at
			// slot 0 makes sockets size 1, so clientCount becomes 1.
			if(!sameClient && (clientCount < sockets.size()) ) {
				clientCount += 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("WifiServerThread", "init Socket:" + e.toString());

			if (WiFiControlActivity.enabled)
				WiFiControlActivity.closeServer();
		}
	}

	@Override
	public void run() {
		while(running) {
			try {
				Log.i("WifiServerThread", "Waiting for client connection...");

				clientSocket = WiFiControlActivity.serverSocket.accept();
				
				clientSocket.setTcpNoDelay(true);
				clientSocket.setKeepAlive(false);
				clientSocket.setReceiveBufferSize(packetLength);
				clientSocket.setSendBufferSize(packetLength);
						
				boolean knownClient = false;
				// Compares the new peer's host address with each counted slot; a match reuses slot
				// i.
				for (int i = 0; i < clientCount; i++) {
					if (clientAddresses.size() != 0 && clientAddresses.get(i).equals(clientSocket.getInetAddress().getHostAddress())) {
						knownClient = true;
						sameClient = true;
						// The old connection is closed and its stream dropped, so that index i
						// stays this client's in both lists.
						sockets.remove(i).close();
						WiFiControlActivity.outputStreams.remove(i);
						sameClient = false;
						
						handleClient(sameClient, i, clientSocket, clientAddresses);
					}
				}

				// A known client keeps its slot; only a new one takes the next.
				if (knownClient || clientCount >= receiveThreads.length || clientCount >= dataReceived.length
						|| clientCount >= delayStatus.length) {
					if (!knownClient) {
						Log.w("WifiServerThread", "No free client slot for " + clientSocket.getInetAddress().getHostAddress());
						clientSocket.close();
					}
					continue;
				}

				// The address is stored before handleClient so the handler message and logs can
				// read it at this index.
				clientAddresses.add(clientCount, clientSocket.getInetAddress().getHostAddress());
				handleClient(sameClient, clientCount, clientSocket, clientAddresses);
				sameClient = false;
				
				// clientCount-1 is the slot just filled, since handleClient raised the count.
				Log.e("WifiServerThread", clientAddresses.get(clientCount-1) + " (different) PacketLength:" + packetLength);
			} catch (Exception e) {
				// Errors on one connection are logged and the loop keeps accepting while running
				// is true.
				Log.e("WifiServerThread", "Wifi Server Thread:" + e.toString());
			}
		}
		
	}
}
