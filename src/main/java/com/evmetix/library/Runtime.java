/*
 * Emulates a card's side of a reader exchange on Android. A select naming the application
 * FD000001FD is answered at once with the stored card id. Other commands go to the native process
 * routine under CloudCard.lock, unless Stop is set or a successful 80 54 came within the last 1500
 * ms. An 80 50 command fills transactionInfo from its payload, and a later 80 54 reports the
 * outcome through the PaymentCallback. Every call that passes the select check appends a Log, and
 * onDeactivated writes all of them out and clears the list.
 */
package com.evmetix.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.evmetix.library.callback.PaymentCallback;
import com.evmetix.library.model.TransactionInfo;

import java.util.ArrayList;

public class Runtime {

	Context context;

	public Runtime(Context _context) {
		context = _context;
		device = getDeviceId();
	}

	private byte[] cardId = null;

	/**
	 * Lazily decodes the hex id kept in shared preferences. With nothing stored, getId returns
	 * "9000", so the reply is the two bytes 90 00.
	 */
	public byte[] getCardId() {
		if (cardId == null) {
			cardId = CardUtils.hexStringToBytes(getId(context));
		}
		return cardId;
	}

	/**
	 * Appends the 9000 status word so the stored id is a complete reply, e.g. "0102" is saved as
	 * "01029000" and cached as bytes 01 02 90 00.
	 */
	public void setCardId(String id) {
		id = id + "9000";
		setId(context, id);
		cardId = CardUtils.hexStringToBytes(id);
	}

	public byte[] process(byte[] bytes, PaymentCallback callback) {
		// The 6A81 default stays when Stop is set or the native call is skipped inside the time
		// window.
		byte[] response = NOT_RESPONSE;
		// 获取卡号
		if (bytes != null && bytes.length >= 2 && bytes[0] == 0x00
				&& bytes[1] == (byte) 0xA4) {// 选择钱包
			// A matching select returns before the callback is stored, the lock is taken or a Log
			// is created, so it is not logged.
			String commandHex = CardUtils.toHexString(bytes);
			if (commandHex.indexOf(SAMPLE_LOYALTY_CARD_AID) > -1) {
				return getCardId();
			}
		}

		this.callback = callback;
		Log log = new Log();

		try {
			synchronized (CloudCard.lock) {

				if (!Stop) {

					// After a successful 80 54 the native routine is skipped for 1500 ms: with
					// trade_time 10000, a command at 11000 gives 1000, which is not above
					// MAX_TIME, and gets 6A81; one at 11501 gets through.
					if (System.currentTimeMillis() - trade_time > MAX_TIME) {
						response = process(bytes, device);
					}
				} else {
					CardUtils.printLog("stop locking");
				}

			}

			// 更新交易信息
			if (bytes[0] == (byte) 0X80 && bytes[1] == (byte) 0X54) {
				// Only a reply ending in 9000 counts as success, and only success moves
				// trade_time. No reply, or one shorter than a status word, is a failure.
				if (response != null && response.length >= 2
						&& response[response.length - 2] == (byte) 0x90
						&& response[response.length - 1] == 0x00) {
					trade_time = System.currentTimeMillis();
					callback.onSuccess(transactionInfo);
					log.setState(true);
				} else {
					callback.onError(CloudError.ERR_AUTH, "交易失败");
					log.setState(false);
				}

			} else if (bytes.length >= 16 && bytes[0] == (byte) 0X80
					&& bytes[1] == (byte) 0X50) {

				// Each 80 50 replaces the previous record. The 80 54 branch passes on whichever
				// was built last, or null if none was.
				transactionInfo = new TransactionInfo();

				byte[] temp = new byte[4];
				System.arraycopy(bytes, 6, temp, 0, 4);
				// Bytes 6 to 9 hold hundredths, e.g. an int of 1234 becomes "12.34".
				transactionInfo.setAmount("" + CardUtils.byteToInt2(temp)
						/ 100.0F);
				transactionInfo
						.setDatetime(System.currentTimeMillis() + "");

				temp = new byte[6];
				// Bytes 10 to 15 become a 12-character hex id; the length check above ensures they
				// exist.
				System.arraycopy(bytes, 10, temp, 0, 6);
				transactionInfo.setDeviceId(CardUtils.toHexString(temp));
			}
			// These three status words are reported as ERR_NOT_UPDATE, in addition to any result
			// already sent for an 80 54.
			if ((response[0] == 0x6a && response[1] == (byte) 0x82)
					|| (response[0] == 0x6d && response[1] == 0x00)
					|| (response[0] == (byte) 0x93 && response[1] == 0x02)) {
				callback.onError(CloudError.ERR_NOT_UPDATE, "卡片未更新");
			}

		} catch (Exception e) {
			CardUtils.printException(e);
		}
		// A null native reply is replaced by 6281 before logging, so this path does not return
		// null.
		if (response == null) {
			response = NULL_RESPONSE;
		}
		log.s(bytes);
		log.r(response);
		logs.add(log);
		return response;
	}

	/**
	 * Calls onFinished unless code is 4, then formats every logged exchange as times, hex command,
	 * hex reply and state. It clears the list and hands the text to LogWriter on a new thread. The
	 * header line makes the text non-empty, so it is written even with no exchanges. An exception
	 * ends the method silently before the list is cleared.
	 */
	public void onDeactivated(int code) {
		try {
			if (code != 4) {
				callback.onFinished();
			}
			int size = logs.size();
			sb = new StringBuilder();
			sb.append("=========================\r\n");
			for (int i = 0; i < size; i++) {
				log = logs.get(i);

				sb.append(log.getSend_time());
				sb.append("\t");
				sb.append("device_send:  ");
				sb.append(CardUtils.toHexString(log.getSend()));
				sb.append("\r");
				sb.append("\t");
				sb.append(log.getRecv_time());
				sb.append("\t");
				sb.append("cos_send:  ");
				sb.append(CardUtils.toHexString(log.getRecv()));
				sb.append("\r");
				sb.append("\t");
				sb.append(log.getState());
				sb.append("\r\n");
			}
			logs = new ArrayList<Runtime.Log>();
			if (sb.length() > 0) {
				final String text = sb.toString();
				new Thread(new Runnable() {
					@Override
					public void run() {
						LogWriter.i("RUNTIME", text);
					}
				}).start();
			}
		} catch (Exception e) {

		}
	}

	private void updateCard() {
	}

	private byte[] device;

	/**
	 * Builds a 16-byte id from the telephony device id string. An id under 16 bytes is copied and
	 * zero-padded, e.g. 15 bytes leave one trailing zero. Sixteen or more bytes copy only the
	 * first 8 and leave 8 zeros. Any exception leaves 16 zero bytes.
	 */
	private byte[] getDeviceId() {
		if (device == null) {
			device = new byte[16];
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				byte[] bs = tm.getDeviceId().getBytes();
				if (bs.length < 16) {
					System.arraycopy(bs, 0, device, 0, bs.length);
				} else {
					System.arraycopy(bs, 0, device, 0, 8);
				}
			} catch (Exception e) {
				device = new byte[16];
			}
		}
		return device;
	}

	private ArrayList<Log> logs = new ArrayList<Runtime.Log>();

	private Log log = null;

	/**
	 * Records one command and reply. state stays 0 unless setState runs, which only the 80 54
	 * branch does, and getState prints anything but 1 as FAIL.
	 */
	class Log {
		private long send_time = 0;

		public void s(byte[] send) {
			send_time = System.currentTimeMillis();
			this.send = send;
		}

		public void r(byte[] recv) {
			recv_time = System.currentTimeMillis();
			this.recv = recv;
		}

		public void setState(boolean success) {
			if (success) {
				this.state = 1;
			} else {
				this.state = 2;
			}
		}

		public String getState() {
			String string = "";
			if (state == 1) {
				string = "SUCCESS";
			} else {
				string = "FAIL";
			}
			return string;
		}

		private long recv_time = 0;
		private byte state = 0;
		private byte[] send;

		public long getSend_time() {
			return send_time;
		}

		public long getRecv_time() {
			return recv_time;
		}

		public byte[] getSend() {
			return send;
		}

		public byte[] getRecv() {
			return recv;
		}

		private byte[] recv;
	}

	private StringBuilder sb;

	private static final String LOCK = "LOCK";

	private static final String CARDMANAGE = "CARDMANAGE_ID";

	/**
	 * Both accessors lock on an interned string literal, so they are serialized across all Runtime
	 * instances; commit writes synchronously.
	 */
	private void setId(Context c, String info) {
		synchronized (LOCK) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(c);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(CARDMANAGE, info).commit();
		}
	}

	private String getId(Context c) {
		synchronized (LOCK) {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(c);

			return sp.getString(CARDMANAGE, "9000");
		}
	}

	private final byte[] NOT_RESPONSE = { 0x6A, (byte) 0x81 },
			NULL_RESPONSE = { 0x62, (byte) 0x81 };

	private final String TAG = "RUNTIME";

	private native byte[] process(byte[] send, byte[] device);

	public boolean Stop = false;
	private final long MAX_TIME = 1500;
	private long trade_time = 0;
	private TransactionInfo transactionInfo = null;

	private static final String SAMPLE_LOYALTY_CARD_AID = "FD000001FD";
	PaymentCallback callback;
}
