/*
 * Stand-in for the device-drivers agent that the back-office serves (part of the back-office
 * stand-in, see ../../../../../BackOffice.java): it prints its arguments, the port and the slot,
 * then stays up as the real agent does.
 */
package com.mimerel.desk;

public class MainApplicationNoJWS {

	public static void main(String[] args) throws InterruptedException {
		System.out.println("Device drivers agent stand-in: port=" + args[0] + " slot=" + args[1]);
		System.out.flush();
		Thread.currentThread().join();
	}
}
