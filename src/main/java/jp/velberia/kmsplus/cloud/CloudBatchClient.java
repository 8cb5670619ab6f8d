package jp.velberia.kmsplus.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

// Sends one binary request [count][item x count] over TCP and reads the reply [count][byte x count]
public class CloudBatchClient {
	private byte[] request;
	private byte[] response;
	private int errorCode;

	public void setRequest(byte[] request) {
		this.request = request;
	}

	public byte[] getResponse() {
		return response;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public boolean connect(String host, int port, int timeoutMs) {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), timeoutMs);
			socket.setSoTimeout(timeoutMs);
			OutputStream out = socket.getOutputStream();
			out.write(request);
			out.flush();
			InputStream in = socket.getInputStream();
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int expected = 1 + (request[0] & 0xff);
			byte[] b = new byte[expected];
			int read;
			while (buffer.size() < expected && (read = in.read(b, 0, expected - buffer.size())) > 0) {
				buffer.write(b, 0, read);
			}
			response = buffer.toByteArray();
			errorCode = 0;
			return true;
		} catch (UnknownHostException e) {
			errorCode = -1;
		} catch (SocketTimeoutException e) {
			errorCode = -2;
		} catch (IOException e) {
			errorCode = -3;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
		return false;
	}
}
