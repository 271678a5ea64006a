/*
 * Records a Bluetooth headset's microphone over SCO and streams the samples to native code through
 * the listener handle. connect waits for BtMan to turn Bluetooth on and then gets a HEADSET
 * profile proxy. It also registers for ACL connect and disconnect broadcasts and polls until the
 * target address shows up among the connected devices. startBluetoothSco then asks for SCO audio,
 * and when onReceive sees SCO connected it starts AudioRecord and a thread that pushes buffers to
 * onData. disconnect undoes these steps in turn and always reports onDisconnected, with
 * isRecording as the shared flag that gates starting and stopping.
 */
package com.belsavex.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import com.belsavex.logger.Logger
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

/**
 * listener is an opaque native handle passed back in every external callback; clearListener sets
 * it to 0.
 */
class AudioDeviceConnector(private val context: Context, private var listener: Long) : BroadcastReceiver() {
	external fun onConnected(listener: Long)
	external fun onData(listener: Long, samples: ShortArray)

	external fun onDisconnected(listener: Long)

	private lateinit var deviceAddress: String

	val FREQ = 4000
	val BufferElements2Rec = 1024
	val BytesPerElement = 2 // 2 bytes in 16bit format

	private var recordingThread: Thread? = null

	private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
	/**
	 * 4000 Hz mono 16-bit PCM with a 1024 × 2 = 2048-byte buffer; created once per connector and
	 * released only in disconnect.
	 */
	private var audioRecord: AudioRecord = AudioRecord(MediaRecorder.AudioSource.MIC, FREQ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, BufferElements2Rec * BytesPerElement)
	private var isRecording = false
	internal var bluetoothProfile: BluetoothProfile? = null

	/**
	 * Cancelled both by startBluetoothSco and by disconnect.
	 */
	internal var connectCheckTimer = Timer()

	fun clearListener() {
		listener = 0L
	}

	fun connect(address: String) : Boolean {
		deviceAddress = address
		// connect returns true at once and reports the outcome later through the native callbacks;
		// each BtMan outcome unregisters this listener, so it fires only once.
		BtMan.TurnBluetooth(true, false, object : BtMan.Listener() {
			override fun onBluetoothTurnedOn() {
				Logger.str("AudioDeviceConnector::BtMan.Listener::onBluetoothTurnedOn()")
				BtMan.unregisterListener(this)
				BluetoothAdapter.getDefaultAdapter().getProfileProxy(context,
					object: BluetoothProfile.ServiceListener
					{
						override fun onServiceConnected(
							profile: Int,
							proxy: BluetoothProfile
						) {
							Logger.str("AudioDeviceConnector::onServiceConnected()")
							bluetoothProfile = proxy

							val filter = IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED)
							filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
							context.applicationContext.registerReceiver(this@AudioDeviceConnector, filter)

							// Polls every 500 ms after a 500 ms delay, which covers a headset that
							// was already connected and so sends no ACL_CONNECTED broadcast.
							connectCheckTimer.schedule(
								object : TimerTask() {
									override fun run()
									{
										val devices = bluetoothProfile?.connectedDevices
										Logger.str("AudioDeviceConnector devices found: " + devices?.size)
										val device = devices?.find { it.address == address }
										if (device != null) {
											startBluetoothSco()
										}
									}
								},
								500, 500
							)
						}

						override fun onServiceDisconnected(profile: Int) {
							Logger.str("AudioDeviceConnector::onServiceDisconnected()")
							disconnect()
						}
					}, BluetoothProfile.HEADSET)
			}

			override fun onTimeout() {
				Logger.str("AudioDeviceConnector::BtMan.Listener::onTimeout()")
				BtMan.unregisterListener(this)
				// Timeout and error report onDisconnected without a prior onConnected.
				this@AudioDeviceConnector.onDisconnected(listener)
			}

			override fun onError() {
				Logger.str("AudioDeviceConnector::BtMan.Listener::onError()")
				BtMan.unregisterListener(this)
				this@AudioDeviceConnector.onDisconnected(listener)
			}

		})
		return true
	}

	fun disconnect() {
		Logger.str("AudioDeviceConnector::disconnect()")
		if (isRecording)
		{
			isRecording = false
			audioRecord.stop()
			audioRecord.release()
		}

		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered, for example when disconnect runs before the profile service connected;
			// that case is ignored.
			context.unregisterReceiver(this)
		} catch (ex: IllegalArgumentException) {}

		if (audioManager.isBluetoothScoOn) {
			audioManager.stopBluetoothSco()
		}

		val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
		if (bluetoothProfile != null) {
			bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothProfile)
		}

		connectCheckTimer.cancel()
		recordingThread = null
		// Reached on every path through disconnect, including a failed start in onReceive and a
		// lost profile service.
		onDisconnected(listener)
	}

	/**
	 * Runs on the recording thread until isRecording turns false; the same array is refilled on
	 * each pass, so its contents hold only during one onData call.
	 */
	private fun sendData() {
		val sData = ShortArray(BufferElements2Rec)

		while (isRecording) {
			audioRecord.read(sData, 0, BufferElements2Rec)

			try {
				onData(listener, sData)
			} catch (e: IOException) {
				e.printStackTrace()
			}
		}
	}

	override fun onReceive(context: Context, intent: Intent?) {
		intent ?: return
		// The -1 default means a missing state extra never matches CONNECTED, and the isRecording
		// check ignores repeated SCO updates.
		if (intent.action == AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED &&
			intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1) == AudioManager.SCO_AUDIO_STATE_CONNECTED &&
			!isRecording)
		{
			Logger.str("AudioDeviceConnector::onReceive()")
			// Up to five attempts, 500 ms apart, because startRecording throws
			// IllegalStateException while the recorder cannot start; isRecording is set before the
			// thread starts so its loop runs.
			for (i in 0 until 5) {
				try {
					audioRecord.startRecording()
					onConnected(listener)
					isRecording = true
					recordingThread = Thread({  sendData() }, "AudioRecorder Thread")
					recordingThread!!.start()
					break
				}
				catch (ex: IllegalStateException) {
					Logger.str("AudioDeviceConnector::onReceive() ex: " + ex.message)
					Thread.sleep(500)
				}
			}
			// All five attempts failed, so everything is torn down and onDisconnected is reported.
			if (!isRecording)
				disconnect()
		} else {
			if (intent.action == BluetoothDevice.ACTION_ACL_CONNECTED) {
				Logger.str("AudioDeviceConnector::ACTION_ACL_CONNECTED")
				val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
				val address = device?.address
				if (address == deviceAddress) {
					// Blocks the receiving thread for 500 ms before SCO is requested for the
					// matching device.
					Thread.sleep(500)
					startBluetoothSco()
				}
			} else if (intent.action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
				Logger.str("AudioDeviceConnector::ACTION_ACL_DISCONNECTED")
				val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
				// An ACL drop only matters while recording and only for the target address; other
				// devices are ignored.
				if (isRecording) {
					val address = device?.address
					if (address == deviceAddress) {
						disconnect()
					}
				}
			}
		}
	}

	internal fun startBluetoothSco() {
		// Both the polling timer and the ACL broadcast can call this, and the guard stops a second
		// SCO request once recording has begun.
		if (isRecording)
			return

		Logger.str("AudioDeviceConnector::startBluetoothSco")
		connectCheckTimer.cancel()
		context.registerReceiver(this, IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED))
		audioManager.startBluetoothSco()
	}
}
