/*
 * Runs a background thread that listens for incoming Bluetooth connections on a server socket that
 * a subclass creates, and hands each accepted socket to BtServer. init() gets the socket from
 * initSocket, and the run loop then blocks in accept until terminate() clears and closes it. For
 * each accepted connection, the listening port is pushed to BtMan and the socket is offered to
 * BtServer.OnConnection. A socket that is not taken is closed here, and the owning BtServer is
 * told whenever the acceptor terminates.
 */
package com.belsavex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.belsavex.logger.Logger;

import java.io.IOException;
import java.lang.reflect.Field;

abstract class Acceptor extends Thread
{
	/**
	 * Owner that terminate() notifies, so it can drop this acceptor.
	 */
	private BtServer m_owner;
	/**
	 * Volatile because terminate() may run on a thread other than the accept loop; null means
	 * stopped, and the run loop exits as soon as it sees null.
	 */
	protected volatile BluetoothServerSocket m_serverSocket = null;
	
	public Acceptor(BtServer owner)
	{
		super("AcceptorThread");
		m_owner = owner;
		Logger.str("Acceptor()");
	}
	
	/**
	 * Reads the RFCOMM channel by reflection through the server socket's inner mSocket object and
	 * its mPort field.
	 */
	int getPort()
	{
		try
        {
            if (m_serverSocket != null)
            {
                Field f = m_serverSocket.getClass().getDeclaredField("mSocket");
                f.setAccessible(true);
                Object bsObj = f.get(m_serverSocket);

                f = bsObj.getClass().getDeclaredField("mPort");
                f.setAccessible(true);
                return f.getInt(bsObj);
            }
        }
        catch (Exception e)
        {
            // TODO printStackTrace()
        }

        // Returned when there is no socket or when either reflective lookup or read throws.
        return BtMan.NO_PORT;
	}
	
	/**
     * sub-classes should implement in order to create a server socket
     * to listen for incoming BT connections according to the needed type
     * @param adapter
     * @return
     */
    protected abstract BluetoothServerSocket initSocket(BluetoothAdapter adapter);

    /**
     * Must be called before start(), otherwise run() finds a null socket and exits at once. If
     * initSocket returns null, the thread also exits immediately.
     */
    public void init()
    {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return; // TODO ??? unlikely to happen

        m_serverSocket = initSocket(adapter);

        Logger.str("created server socket " + m_serverSocket);
    }

    @Override
    public void run()
    {
        Logger.str("AcceptThread.run on " + getName());
        while (m_serverSocket != null)
        {
            BluetoothSocket connectionSocket = null;
            try
            {
                Logger.str("before accept on " + getName());
                // Checked again because terminate() may have nulled the field since the loop
                // condition was evaluated.
                if (m_serverSocket != null)
                    connectionSocket = m_serverSocket.accept();
                Logger.str("after accept on " + getName());
            }
            catch (IOException e)
            {
                Logger.str("[E]AcceptThread.run(): exception on " + getName() + ": " + e.getMessage());

                // the server socket has been closed
                if (e.getMessage().startsWith("[JSR82] accept: Connection is not created") ||
                        e.getMessage().contains("socket might closed"))
                {
					/* ensure that the thread terminates */
                    terminate();
                    BtServer.OnConnectionError();
                }

                // TODO other errors ???
            }

            // Reached after an exception, or when accept ran on a socket that had already been
            // cleared.
            if (connectionSocket == null)
            {
                Logger.str("[E]AcceptThread.run(): socket == null on " + getName());
                continue;
            }

            final BluetoothDevice device = connectionSocket.getRemoteDevice();
            if (device != null)
            {
                Logger.str("got device: name = \"" + device.getName() + "\", address = " + device.getAddress());
            }
            else
            {
                Logger.str("[E]device is null");
            }

            // TODO I don't know whether this is necessary; not sure we're not just confusing things
            BtMan.pushPort(getPort());

            boolean bRet = false;
            if (device != null)
                bRet = BtServer.OnConnection(connectionSocket, device.getName(), device.getAddress());

            // bRet stays false when the device is null or when BtServer rejects the connection;
            // either way the socket is closed so it does not leak.
            if (!bRet)
            {
				/* the connection was not taken over, so drop it right here */
                try
                {
                    connectionSocket.close();
                }
                catch (Exception e)
                {
                }
            }
        }

        Logger.str("[E]AcceptThread.run: exiting due to m_serverSocket == null on " + getName());
    }

    public void terminate()
    {
        Logger.str("Acceptor.terminate() on "+ getName());
        if (m_serverSocket != null)
        {
            // The field is cleared before close so that the accept loop sees null and exits; close
            // makes a blocked accept throw.
            final BluetoothServerSocket tmp = m_serverSocket;
            m_serverSocket = null;
            try
            {
                tmp.close();
            }
            catch (Exception e)
            {
                //<do nothing>
            }
        }

        // Called even when the socket was already null, so the owner is notified on every
        // terminate.
        m_owner.notifyTerminate(this);
    }
}
