/*
 * Drives a USB-to-serial adapter for native code. connect finds the compatible device through
 * UsbSerialManager and, when permission is missing, asks native code to request it, with
 * onPermissionResult continuing from there. doOpen then opens the connection, claims every
 * interface, resets the chip, sets 19200 baud 8N1 and starts a thread that alternately polls reads
 * and flushes queued writes. write(byte[]) only appends to a shared queue that the thread drains.
 * Connection access is guarded by mConnectionLock, and nulling mConnection makes the thread exit.
 * Native callbacks are skipped while the listener pointer is 0.
 */
package com.belsavex.usbserial;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import com.belsavex.logger.Logger;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class SerialTransport
{
	/**
	 * Guards mConnection for the I/O thread, close and the control transfers.
	 */
	private final Object mConnectionLock = new Object();
	/**
	 * Native listener; while it is 0, every callback is skipped.
	 */
	private long m_nSafeListenerPtr = 0;
	private String m_strTargetAddress = null;
	private Context mContext = null;
	private UsbSerialManager mUsbSerialManager;
	private UsbDevice mUsbDevice;
	private UsbDeviceConnection mConnection;
	private Thread m_rwThread;
	private boolean m_bPairing = false;
	private byte[] mReadBuffer;
	private byte[] mWriteBuffer;
	/**
	 * Cleared by disconnect so the I/O thread leaves its loop after its current pass.
	 */
	private boolean m_bRunning = true;
	/**
	 * Queue of outgoing bytes; its position is the number queued. ByteBuffer.put throws
	 * BufferOverflowException if more than 4096 bytes are queued before the thread drains them.
	 */
	private final ByteBuffer mWriteBufferAsync = ByteBuffer.allocate(4096);

	// FTDI
	private static final int USB_TYPE_VENDOR = 0x40;
	private static final int USB_RECIP_DEVICE = 0;
	private static final int USB_ENDPOINT_OUT = 0;
	/**
	 * Vendor request, host-to-device, addressed to the device: 0x40 | 0 | 0 gives 0x40.
	 */
	private static final int FTDI_DEVICE_OUT_REQTYPE = USB_TYPE_VENDOR | USB_RECIP_DEVICE | USB_ENDPOINT_OUT;
	private static final int SIO_RESET_REQUEST = 0;
	private static final int SIO_RESET_PURGE_RX = 1;
	private static final int SIO_RESET_PURGE_TX = 2;
	private static final int SIO_RESET_SIO = 0;
	private static final int SIO_SET_BAUD_RATE_REQUEST = 3;
	private static final int SIO_SET_DATA_REQUEST = 4;
	/**
	 * Each USB packet read from the chip starts with this many status bytes, which
	 * filterStatusBytes removes.
	 */
	private static final int MODEM_STATUS_HEADER_LENGTH = 2;

	private static final int BUFSIZE = 4096;
	/**
	 * handleIO also passes this as the write timeout, so each loop pass waits at most this long
	 * per transfer.
	 */
	private static final int READ_WAIT_MILLIS = 200;
	private static final int USB_WRITE_TIMEOUT_MILLIS = 5000;

	private SerialTransport(Context context)
	{
		mContext = context;
		mReadBuffer = new byte[BUFSIZE];
		mWriteBuffer =  new byte[BUFSIZE];
		mUsbSerialManager = UsbSerialManager.getInstance(context);
	}

	public static SerialTransport create(Context context)
	{
		return UsbSerialManager.isSerialAvailable(context) ? new SerialTransport(context) : null;
	}

	public void setListener(long nSafeListenerPtr)
	{
		m_nSafeListenerPtr = nSafeListenerPtr;
	}

	// fake pair procedure right now
	public void pair(final String strAddress)
	{
		Logger.str("SerialTransport::pair()");
		m_bPairing = true;
		// Pairing goes through the same connect path.
		connect(strAddress);
	}

	public void connect(final String strAddress)
	{
		Logger.str("SerialTransport::connect()");
		m_strTargetAddress = strAddress;
		if (mUsbSerialManager == null)
		{
			Logger.err("no manager");
			// A failed connect still goes through disconnect, so native code receives
			// onDisconnected.
			disconnect();
			return;
		}

		// This device is the one used afterwards by doOpen, read and write.
		mUsbDevice = mUsbSerialManager.getCompatibleDevice();
		if (mUsbDevice == null)
		{
			Logger.err("no device");
			disconnect();
			return;
		}

		// The open then waits for onPermissionResult instead of proceeding here.
		if (!mUsbSerialManager.getUsbManager().hasPermission(mUsbDevice))
			requestPermission(m_nSafeListenerPtr, mUsbSerialManager.getUsbManager(), mUsbDevice);
		else
			doOpen();
	}

	public void onPermissionResult(boolean bSuccess)
	{
		// Permission is rechecked with the USB manager, not taken from the flag alone.
		if (bSuccess && mUsbSerialManager.getUsbManager().hasPermission(mUsbDevice))
			doOpen();
		else
			disconnect();
	}

	public void doOpen()
	{
        if (!openUsbDevice(mUsbDevice))
		{
			Logger.err("failed to open usb device");
			disconnect();
			return;
		}

		// Set again in case an earlier disconnect cleared it.
		m_bRunning = true;
		m_rwThread = new Thread(new Runnable()
		{
			public void run()
			{
				ByteBuffer localBuffer = ByteBuffer.allocate(BUFSIZE);
				while (true)
				{
					try
					{
						// The check runs under the lock so it sees a close from another thread.
						synchronized (mConnectionLock)
						{
							if (mConnection == null)
							{
								Logger.str("SerialTransport::m_rwThread::handleIO: connection is closed, exiting");
								break;
							}
						}
						// Each pass waits up to READ_WAIT_MILLIS for input, then sends whatever
						// write(byte[]) has queued.
						handleIO(localBuffer, mWriteBufferAsync);
					}
					catch (IOException e)
					{
						Logger.err("SerialTransport::m_rwThread::handleIO: " + e.getLocalizedMessage(), e);
						// Any IOException from a pass closes the connection and notifies native
						// code before the thread ends.
						disconnect();
						break;
					}
					if (!m_bRunning)
						break;
				}
				// clean up when thread is ending
				m_rwThread = null;
			}
		}, "Serial RW Thread");
		m_rwThread.start();

		// Fires from the calling thread right after the I/O thread starts.
		OnConnected();
	}

	private void handleIO(ByteBuffer localBuffer, ByteBuffer externalBuffer) throws IOException
	{
		// handle reads first
		int nReadBytes = read(localBuffer.array(), READ_WAIT_MILLIS);
		// read returns payload bytes with status bytes already removed, so 0 means only status
		// arrived.
		if (nReadBytes > 0)
		{
			Logger.str("Serial Read data len=" + nReadBytes);
			byte[] readData = new byte[nReadBytes];
			// read filled the backing array directly, leaving position at 0, so get copies the
			// first nReadBytes; clear then rewinds for the next pass.
			localBuffer.get(readData, 0, nReadBytes);
			onRead(readData, nReadBytes);
			((Buffer) localBuffer).clear();
		}

		// now writes
		int nWriteBytes;
		byte[] localCopy = null;
		synchronized (externalBuffer)
		{
			// Under the queue's lock, rewind and get copy out the bytes put since the last drain
			// and clear empties the queue, so write(byte[]) can't interleave.
			nWriteBytes = externalBuffer.position();
			if (nWriteBytes > 0)
			{
				localCopy = new byte[nWriteBytes];
				((Buffer) externalBuffer).rewind();
				externalBuffer.get(localCopy, 0, nWriteBytes);
				((Buffer) externalBuffer).clear();
			}
		}

		if (localCopy != null)
		{
			Logger.str("Serial Writing data len=" + nWriteBytes);
			// The transfer runs outside the queue lock, so callers can keep queuing during a slow
			// write.
			write(localCopy, READ_WAIT_MILLIS);
		}
	}

	public void disconnect()
	{
		// Cleared before closing so the I/O thread exits even if it is between its checks.
		m_bRunning = false;
		try
		{
			close();
		}
		catch (Exception e)
		{
			Logger.err("SerialTransport::disconnect():" + e.getLocalizedMessage(), e);
		}
		OnDisconnected();
	}

	private void OnConnected()
	{
		Logger.str("Serial OnConnected: safe listener = " + m_nSafeListenerPtr);
		if (m_nSafeListenerPtr != 0)
			onConnected(m_nSafeListenerPtr);
	}

	private void OnDisconnected()
	{
		Logger.str("Serial OnDisconnected: safe listener = " + m_nSafeListenerPtr);
		if (m_nSafeListenerPtr != 0)
			onDisconnected(m_nSafeListenerPtr);
	}

	private void OnPairResult(boolean bSuccess)
	{
		Logger.str("Serial OnPairResult: safe listener = " + m_nSafeListenerPtr + "; result = " + Boolean.toString(bSuccess));
		if (m_nSafeListenerPtr != 0)
			onPairResult(m_nSafeListenerPtr, bSuccess);
	}

	private void onRead(byte[] data, int dataLength)
	{
		Logger.str("Serial OnRead: " + Logger.bytesToHex(data));
		if (m_nSafeListenerPtr != 0)
			onRead(m_nSafeListenerPtr, data, dataLength);
	}

	public void write(byte[] data)
	{
		synchronized (mWriteBufferAsync)
		{
			mWriteBufferAsync.put(data);
		}
	}

	public int write(byte[] src, int timeout) throws IOException
	{
		if (src == null)
			return 0;

        int offset = 0;
		int writeLength;
        int amtWritten;

		// Endpoint 1 of interface 0 serves as the bulk OUT endpoint.
		final UsbEndpoint endpoint = mUsbDevice.getInterface(0).getEndpoint(1);
		while (offset < src.length)
		{
			// At most BUFSIZE bytes go per transfer. Example: 5000 bytes go out as 4096 straight
			// from src, then the remaining 904 copied into mWriteBuffer.
			writeLength = Math.min(src.length - offset, mWriteBuffer.length);
			byte[] writeBuffer;

			// bulkTransfer will copy this subset from src
			if (offset == 0)
				writeBuffer = src;
			else
			{
				// bulkTransfer will copy this subset from mWriteBuffer
				System.arraycopy(src, offset, mWriteBuffer, 0, writeLength);
				writeBuffer = mWriteBuffer;
			}

			synchronized (mConnectionLock)
			{
				final UsbDeviceConnection connection = mConnection;
				if (connection == null)
					throw new IOException("Setting parameters failed: connection is closed");

				amtWritten = connection.bulkTransfer(endpoint, writeBuffer, writeLength, timeout);
				// A zero or negative result ends the loop and is returned as is, instead of a byte
				// count.
				if (amtWritten <= 0)
				{
					Logger.err("Error writing " + writeLength + " bytes at offset " + offset + " length=" + src.length);
					return amtWritten;
				}
			}

			offset += amtWritten;
			Logger.str("Wrote amtWritten=" + amtWritten + " attempted=" + writeLength);
		}
		// Equals src.length when every chunk was sent.
		return offset;
	}

	public boolean openUsbDevice(UsbDevice device)
	{
		UsbDeviceConnection connection = mUsbSerialManager.getUsbManager().openDevice(device);
		if (connection == null)
		{
			Logger.err("Failed to create connection");
			return false;
		}
		else
		{
			try
			{
				// Parameters are sent only after open succeeds: 19200 baud, 8 data bits, 1 stop
				// bit, no parity.
				if (!open(connection) || !setParameters(19200, 8, 1, 0)) // defaults
				{
					Logger.err("Error setting up device");
					return false;
				}
			}
			catch (Exception e)
			{
				Logger.err("Error setting up device: " + e.getMessage(), e);
				try
				{
					close();
				}
				catch (Exception e2)
				{
					Logger.err("SerialTransport::openUSBDevice(): " + e2.getLocalizedMessage(), e2);
				}
				mUsbDevice = null;
				return false;
			}
		}

		Logger.str("Serial device opened");
		return true;
	}

    private boolean setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException
	{
		// throws if the connection is closed or a value is unsupported
		return setBaudRate(baudRate) && setDataParameters(dataBits, stopBits, parity);
	}

	private boolean setDataParameters(int dataBits, int stopBits, int parity) throws IOException
	{
		// Data bits fill the low bits, and stop bits 2 or 3 set bit 12 or bit 11. Example: 8 data
		// bits with 1 stop bit gives config 8. Only parity 0 passes; other values throw
		// IllegalArgumentException, which openUsbDevice catches.
		int config = dataBits;

		switch (parity)
		{
			case 0:
				break;
			default:
				throw new IllegalArgumentException("Unknown parity value: " + parity);
		}

		switch (stopBits)
		{
			case 1:
				break;
			case 2:
				config |= (1 << 12);
				break;
			case 3:
				config |= (1 << 11);
				break;
			default:
				throw new IllegalArgumentException("Unknown stopBits value: " + stopBits);
		}

		synchronized (mConnectionLock)
		{
			final UsbDeviceConnection connection = mConnection;
			if (connection == null)
				throw new IOException("Setting parameters failed: connection is closed");
			// No data stage; only a result of 0 counts as success.
			final int result = connection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_SET_DATA_REQUEST,
				config, 0 /* index */, null, 0, USB_WRITE_TIMEOUT_MILLIS);
			if (result != 0)
			{
				Logger.str("Setting parameters failed: result=" + result);
				return false;
			}
		}
		return true;
	}

	private boolean setBaudRate(int baudrate) throws IOException
	{
		// Holds the baud actually reached, then index, then value.
		long[] vals = convertBaudrate(baudrate);
		long actualBaudrate = vals[0];
		long index = vals[1];
		long value = vals[2];

		synchronized (mConnectionLock)
		{
			final UsbDeviceConnection connection = mConnection;
			if (connection == null)
				throw new IOException("setBaudRate failed: connection is closed");
			final int result = connection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_SET_BAUD_RATE_REQUEST,
				(int) value, (int) index, null, 0, USB_WRITE_TIMEOUT_MILLIS);
			if (result != 0)
			{
				Logger.err("Setting baudrate failed: result=" + result);
				return false;
			}
		}
		Logger.str("Actual baudrate =" + actualBaudrate);
		return true;
	}

	private long[] convertBaudrate(int baudrate)
	{
		// picks the divisor of the 24 MHz clock closest to the requested baudrate
		// and encodes it for the SIO_SET_BAUD_RATE_REQUEST value/index pair
		final int clk = 24000000;
		// Integer division; a baudrate of 0 throws ArithmeticException.
		final int divisor = clk / baudrate;
		int bestDivisor = 0;
		int bestBaud = 0;
		int bestBaudDiff = 0;

		final int[] roundedDivisors = new int[]
		{
			0, 3, 2, 4, 1, 5, 6, 7
		};

		// Tries the truncated divisor and the next one up and keeps whichever gives the baud
		// nearer the request; an exact match stops early.
		for (int i = 0; i < 2; i++)
		{
			int currentDivisor = divisor + i;

			// Clamps: 8 or below becomes 8, 9 to 11 become 12, a base divisor under 16 gives 16,
			// and anything above 131071 becomes 131071.
			if (currentDivisor <= 8)
			{
				currentDivisor = 8;
			}
			else if (currentDivisor < 12)
			{
				currentDivisor = 12;
			}
			else if (divisor < 16)
			{
				currentDivisor = 16;
			}
			else if (currentDivisor > 131071)
			{
				currentDivisor = 131071;
			}

			// Rounded clock / divisor. Example: for 19200, divisor 1250 gives 24000625 / 1250 =
			// 19200, an exact match.
			final int currentBaud = (clk + (currentDivisor / 2)) / currentDivisor;
			final int currentBaudDiff = currentBaud > baudrate ? currentBaud - baudrate : baudrate - currentBaud;

			if ((i == 0) || (currentBaudDiff < bestBaudDiff))
			{
				bestDivisor = currentDivisor;
				bestBaud = currentBaud;
				bestBaudDiff = currentBaudDiff;
				if (currentBaudDiff == 0)
				{
					break;
				}
			}
		}

		// The divisor shifted right by 3 keeps its upper bits, and its low 3 bits map through
		// roundedDivisors into bit 14 and above. Example: 1250 gives 156 | (2 << 14) = 32924.
		// Divisors 8 and 12 encode to 1 and 0x4001, which are replaced by 0 and 1.
		long encodedDivisor = (bestDivisor >> 3) | (roundedDivisors[bestDivisor & 0x7] << 14);
		if (encodedDivisor == 1)
		{
			encodedDivisor = 0;
		}
		else if (encodedDivisor == 0x4001)
		{
			encodedDivisor = 1;
		}
		final long value = encodedDivisor & 0xffff;
		// With divisors capped at 131071 the encoding fits in 17 bits, so index is 0 or 1.
		final long index = (encodedDivisor >> 16) & 0xffff;
		return new long[]
		{
			bestBaud, index, value
		};
	}

	private boolean open(UsbDeviceConnection connection) throws IOException
	{
		if (mConnection != null)
		{
			connection.close(); // already open!!! the fresh connection is not kept
			return false;
		}
		// Stored before claiming so reset and close, which read mConnection, act on this
		// connection.
		mConnection = connection;
		boolean weAreOpen = false;
		try
		{
			boolean claimed = true;
			for (int nIf = 0; nIf < mUsbDevice.getInterfaceCount(); nIf++)
			{
				// Each interface is claimed with force set, detaching any kernel driver; the first
				// failure stops the loop.
				if (!connection.claimInterface(mUsbDevice.getInterface(nIf), true))
				{
					Logger.err("Error claiming interface " + nIf);
					claimed = false;
					break;
				}
				Logger.str("claimed interface " + nIf);
			}
			if (claimed)
			{
				reset();
				weAreOpen = true;
			}
		}
		catch (Throwable t)
		{
			// treated as a failed open below
		}
		// Any failure, including an exception from reset, closes the new connection.
		if (!weAreOpen)
		{
			close();
			mConnection = null;
		}
		return weAreOpen;
	}

	private void close() throws IOException
	{
		synchronized (mConnectionLock)
		{
			// A repeated call returns at once because the field is already null.
			if (mConnection == null)
				return;
			try
			{
				mConnection.close();
			}
			finally
			{
				// The finally block nulls the field even if close throws, so the I/O thread still
				// sees a closed connection.
				mConnection = null;
			}
		}
	}

	private void reset() throws IOException
	{
		synchronized (mConnectionLock)
		{
			final UsbDeviceConnection connection = mConnection;
			if (connection == null)
			{
				throw new IOException("Reset failed: connection is closed");
			}

			final int result = connection.controlTransfer(FTDI_DEVICE_OUT_REQTYPE, SIO_RESET_REQUEST,
				SIO_RESET_SIO, 0 /* index */, null, 0, USB_WRITE_TIMEOUT_MILLIS);

			// A nonzero result throws, which open treats as a failed open.
			if (result != 0)
			{
				throw new IOException("Reset failed: result=" + result);
			}
		}
	}

	private int read(byte[] dest, int timeoutMillis) throws IOException
	{
		// Endpoint 0 of interface 0 serves as the bulk IN endpoint.
		final UsbEndpoint endpoint = mUsbDevice.getInterface(0).getEndpoint(0);
		final int totalBytesRead;
		final int readAmt = Math.min(dest.length, mReadBuffer.length);
		synchronized (mConnectionLock)
		{
			final UsbDeviceConnection connection = mConnection;
			if (connection == null)
				throw new IOException("read failed: connection is closed");
			totalBytesRead = connection.bulkTransfer(endpoint, mReadBuffer, readAmt, timeoutMillis);
		}

		// Fewer than 2 bytes, a negative error result included, throws and ends the I/O thread
		// through disconnect.
		if (totalBytesRead < MODEM_STATUS_HEADER_LENGTH)
			throw new IOException("Expected at least 2 bytes");

		return filterStatusBytes(mReadBuffer, dest, totalBytesRead, endpoint.getMaxPacketSize());
	}

	private final int filterStatusBytes(byte[] src, byte[] dest, int totalBytesRead, int maxBytesPerPacket)
	{
		// Each maxBytesPerPacket chunk starts with 2 status bytes, and payloads are packed end to
		// end into dest. Example: 130 bytes in 64-byte packets make 3 packets with payloads 62, 62
		// and 0, and 124 is returned.
		final int lastPacketSize = totalBytesRead % maxBytesPerPacket;
		final int packetsCount = totalBytesRead / maxBytesPerPacket + (lastPacketSize == 0 ? 0 : 1);

		for (int packetIdx = 0; packetIdx < packetsCount; ++packetIdx)
		{
			final int count = (packetIdx == (packetsCount - 1) && lastPacketSize != 0) ?
				lastPacketSize - MODEM_STATUS_HEADER_LENGTH :
				(maxBytesPerPacket - MODEM_STATUS_HEADER_LENGTH);

			if (count > 0)
			{
				System.arraycopy(src, packetIdx * maxBytesPerPacket + MODEM_STATUS_HEADER_LENGTH,
					dest, packetIdx * (maxBytesPerPacket - MODEM_STATUS_HEADER_LENGTH), count);
			}
		}

		return totalBytesRead - (packetsCount * MODEM_STATUS_HEADER_LENGTH);
	}

	public static native void requestPermission(long nListenerPtr, UsbManager manager, UsbDevice device);
	public static native void onConnected(long nListenerPtr);
	public static native void onDisconnected(long nListenerPtr);
	public static native void onPairResult(long nListenerPtr, boolean bSuccess);
	public static native void onRead(long nListenerPtr, byte[] data, int dataLength);
}
