package com.brivonix.gigaserver.communication.controllers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.brivonix.gigaserver.business.commands.ControllerBI;
import com.brivonix.gigaserver.business.commands.DeviceTimeBI;
import com.brivonix.gigaserver.control.parser.CommandParser;
import com.brivonix.gigaserver.view.MonitorMock;
import com.brivonix.gigautil.enumerator.TypeResponseEnum;
import com.brivonix.gigautil.packages.Package;
import com.brivonix.gigautil.vo.Controller;
import com.brivonix.gigautil.vo.DeviceTime;
import com.brivonix.gigautil.vo.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The frame rules the controller jobs rest on, as CommandBuilder builds a frame and CommandParser
 * reads one (STX, size, index, destination, source, command, payload, XOR, SUM, ETX, ciphered with
 * the seed 0x12345678 = ipass.encrypt.seed), on frames of controller 5.
 */
class ControllerProtocolTest {

	/**
	 * This is the NACK asking for index 0x0102, as the first test reads it.
	 */
	private static final String NACK_0102 = "02 00 00 87 4a 87 b2 34 81 f0 b2 e6 47 03";

	private static byte[] hex(String text) {
		return HexFormat.ofDelimiter(" ").parseHex(text);
	}

	private static Package parse(String frame) {
		CommandParser parser = new CommandParser();
		// This is the same model the dispatcher below is given for controller 5.
		parser.setControllerModel(3);
		return parser.parseCommand(hex(frame));
	}

	@Test
	void repliesParseAsTheServerReadsThem() {
		Package time = parse("02 00 0c 86 48 87 b2 34 81 f0 22 98 47 8d b1 25 80 e8 2b 92 48 84 b1 c6 84 03");
		DeviceTime deviceTime = (DeviceTime) time.getObject();
		assertEquals(2, time.getCommand());
		assertEquals(5, time.getSourceId());
		// The comparison is in whole seconds, so no sub-second part affects it.
		assertEquals(Timestamp.valueOf("2024-04-17 10:15:30").getTime() / 1000, deviceTime.getDeviceTime().getTime() / 1000);
		assertEquals(List.of(20, 3, 3), List.of(deviceTime.getFirmwareVersion(), deviceTime.getHardwareVersion(), deviceTime.getModel()));

		Package ack = parse("02 00 00 86 48 87 b2 34 81 f0 b3 e4 43 03");
		assertEquals(0, ack.getCommand());
		assertEquals(Boolean.TRUE, ack.getObject());

		Package nack = parse(NACK_0102);
		assertEquals(List.of(99, 0x0102, false), List.of(nack.getCommand(), nack.getIndexOfController(), nack.getObject()));

		Package noLog = parse("02 00 00 86 48 87 b2 34 81 f0 21 76 43 03");
		assertEquals(6, noLog.getCommand());
		// Command 6 with an empty payload means no log was waiting, which gives a Log with no
		// type.
		assertNull(((Log) noLog.getObject()).getTypeId());
	}

	@Test
	void aBrokenSumOrXorMakesTheReplyAnError() {
		// SUM off by one
		assertEquals(TypeResponseEnum.ERROR, parse("02 00 00 86 48 87 b2 34 81 f0 b3 e4 44 03").getType());
		// two payload bytes changed so that SUM still holds: only XOR catches it
		assertEquals(TypeResponseEnum.ERROR,
				parse("02 00 0c 86 48 87 b2 34 81 f0 22 98 48 8c b1 25 80 e8 2b 92 48 84 b1 c6 84 03").getType());
	}

	@Test
	void aReplyShorterThanItsCommandReadsIsAnError() {
		// a device time reply with one payload byte instead of twelve
		assertEquals(TypeResponseEnum.ERROR, parse("02 00 01 86 49 87 b2 34 81 f0 22 86 ba 10 03").getType());
	}

	@Test
	void nackIsSentAgainWithTheControllerIndexThenHandedToTheRequester() throws Exception {
		SocketContainer.getInstance().setControllerMonitor(new MonitorMock());
		List<String> received = new CopyOnWriteArrayList<String>();
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread device = new Thread(() -> {
				try (Socket s = listener.accept()) {
					DataInputStream in = new DataInputStream(s.getInputStream());
					for (byte[] frame = new byte[14];; ) {
						in.readFully(frame);
						received.add(HexFormat.ofDelimiter(" ").formatHex(frame));
						// Only the first four frames get a NACK; after that the device stays
						// silent.
						if (received.size() <= 4) {
							s.getOutputStream().write(hex(NACK_0102));
						}
					}
				} catch (IOException e) {
					// the dispatcher closed the connection
				}
			});
			device.start();
			BlockingQueue<Package> answer = new ArrayBlockingQueue<Package>(4);
			CommandDispatcher dispatcher = validating(listener.getLocalPort(), answer);
			// The requester hears nothing until the resends are spent, and then it gets the NACK
			// itself.
			Package response = answer.poll(30, TimeUnit.SECONDS);
			dispatcher.stopDispatcher();
			device.join(5000);

			// index 1 first, then ipass.max.nack.retry (3) times the index the NACK asked for
			String again = "02 00 00 87 4a 87 b7 34 84 f0 22 76 4f 03";
			assertEquals(List.of("02 00 00 86 49 87 b7 34 84 f0 22 74 4b 03", again, again, again), received.subList(0, 4));
			assertEquals(List.of(99, false), List.of(response.getCommand(), response.getObject()));
		}
	}

	/** A dispatcher for controller 5 on the port, started with the validate command, answering to the queue. */
	private static CommandDispatcher validating(int port, BlockingQueue<Package> answer) {
		Controller controller = new Controller();
		controller.setName("5");
		controller.setControllerId(5);
		controller.setNumberController(5);
		controller.setModel(3);
		controller.setIp("127.0.0.1");
		controller.setIpPort(port);
		CommandDispatcher dispatcher = new CommandDispatcher(controller);
		// The command is queued before start(), so it is the first frame sent once connected.
		dispatcher.sendCommand(new DeviceTimeBI().getValidateControllerCmd(controller), new DeviceTimeBI().getRetrivePackage(), answer::offer);
		dispatcher.start();
		return dispatcher;
	}

	@Test
	void logPollsLeftUnansweredMarkTheLinkDownAndReachNoEarlierClient() throws Exception {
		SocketContainer.getInstance().setControllerMonitor(new MonitorMock());
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// the device answers the client's command with an ACK, then nothing more
			Thread device = new Thread(() -> {
				try (Socket s = listener.accept()) {
					new DataInputStream(s.getInputStream()).readFully(new byte[14]);
					s.getOutputStream().write(hex("02 00 00 86 48 87 b2 34 81 f0 b3 e4 43 03"));
					// Draining what the dispatcher sends keeps its writes from blocking while
					// nothing is answered.
					s.getInputStream().transferTo(OutputStream.nullOutputStream());
				} catch (IOException e) {
					// the dispatcher closed the connection
				}
			});
			device.start();
			BlockingQueue<Package> answer = new ArrayBlockingQueue<Package>(4);
			CommandDispatcher dispatcher = validating(listener.getLocalPort(), answer);
			assertEquals(Boolean.TRUE, answer.poll(30, TimeUnit.SECONDS).getObject());
			// past ipass.max.nack.retry (3) polls of 15 s each
			for (int i = 0; i < 90 && dispatcher.isConnected(); i++) {
				Thread.sleep(1000);
			}
			// The state is read before stopping, since stopping disconnects in any case.
			boolean connected = dispatcher.isConnected();
			dispatcher.stopDispatcher();
			device.join(5000);
			assertEquals(false, connected);
			// The client already had its ACK, so unanswered polls must not reach it as further
			// packages.
			assertNull(answer.poll());
		}
	}

	@Test
	void controllerBIMainPrintsItsSampleBytes() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped inside try/finally so a failing main cannot leave later output
		// going into this buffer.
		System.setOut(new PrintStream(printed));
		try {
			ControllerBI.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertArrayEquals(new String[] {"1 |0 |0 |0 |0 |0 |0 |0 |"}, printed.toString().trim().split("\n"));
	}
}
