/*
 * Moves bytes over one SocketChannel with buffers borrowed from ByteBufferPool and returned in
 * finally blocks. One read collects exactly p_size bytes with polling and a timeout, the other
 * returns what a single channel read yields, and send writes the data in pool-sized chunks under a
 * lock. Each read and send stamps latestConnectedTime when it starts.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.Utility.StringHandler;

import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

public class NIOTransmissionAgent implements ITransmissionAgent {
	private SocketChannel socketChannel;
	private long latestConnectedTime = 0;
	private final int THREAD_SLEEP_TIME = 1;
	/**
	 * Serializes send so messages from two threads are not interleaved on the channel.
	 */
	private Object lockObjectForSend = new Object();


	public NIOTransmissionAgent(SocketChannel p_socketChannel) {
		socketChannel = p_socketChannel;
		setLatestConnectedTime();
	}



	public byte[] read(int p_size,  int requestTimeout) throws RequestTimeoutException, IOException, SocketException, Exception {
		setLatestConnectedTime();

		ByteBuffer buf = ByteBufferPool.getInstance().getBuffer();
		int l_remained = p_size;
		int l_offset = 0;
		int l_length = 0;
		int l_warningCount = 0;
		byte[] l_result = new byte[p_size];
		long l_startReading = System.currentTimeMillis();
		
		try {
			while (true) {
				// Caps each read at the bytes still wanted, so nothing past p_size is taken from
				// the channel.
				buf.limit(Math.min(ByteBufferPool.BYTE_SIZE, l_remained));
				l_length = socketChannel.read(buf);
				
				if(l_length==0){
					l_warningCount++;
					
					// Checked only on every fifth empty read; the reads between spin without
					// sleeping.
					if((l_warningCount % 5) == 0){
						// A zero timeout gives up after five empty reads and returns null while
						// nothing has arrived; once part of the message has, it waits for the rest.
						if( requestTimeout == 0 && l_offset == 0 ){
							l_result = null;
							break;
						}else{
							// Elapsed time runs from the start of the call, not the last data, so
							// a slow but steady sender can still time out.
							if( requestTimeout != 0 && (System.currentTimeMillis() - l_startReading) > requestTimeout){
								throw new RequestTimeoutException();
							} // end if
							Thread.sleep(THREAD_SLEEP_TIME);
						} // end if
					} // end inner if
				}else if(l_length==-1){
					throw new IOException("Connection is disconnected to server.");
				}else{
					buf.flip();
					buf.get(l_result, l_offset, l_length);
					// The limit is reset at the loop top, so only the position needs rewinding.
					buf.position(0);
					l_offset+=l_length;
					l_remained = p_size - l_offset;
					if(l_remained == 0){
						Logger.getInstance().write("NIOTransmissionAgent : " + p_size + "byte Message received.", Logger.DEBUG);
						break;
					}
				}
			} // end while
		} finally {
			ByteBufferPool.getInstance().putBuffer(buf);
		}
		
		return l_result;
	}

	/**
	 * One channel read: null when it returns 0, a copy of the bytes when positive, IOException at
	 * end of stream.
	 */
	public byte[] read(int p_requestTimeout) throws RequestTimeoutException, IOException, SocketException, Exception {
		setLatestConnectedTime();
		
		ByteBuffer buf = ByteBufferPool.getInstance().getBuffer();
		int l_length = 0;
		byte[] l_result = null;
		try {
			l_length = socketChannel.read(buf);
			
			if(l_length>0){
				l_result = new byte[l_length];
				buf.flip();
				buf.get(l_result, 0, l_length);
			}else if(l_length==-1){
				throw new IOException("Connection is disconnected with server.");
			}
		} finally {
			ByteBufferPool.getInstance().putBuffer(buf);
		}
		
		return l_result;
	}

	public void send(byte[] p_data) throws IOException, Exception {
		synchronized (lockObjectForSend) {
			setLatestConnectedTime();
			ByteBuffer buffer = ByteBufferPool.getInstance().getBuffer();
			int l_offset = 0;
			int l_length = 0;
			int l_continuousZeroSentCount = 0;
			int ZeroSentCountLimit = 200;

			try {
				while (true) {
					// Example: data of 2.5 × BYTE_SIZE goes out as two full chunks and a half
					// chunk; empty data writes nothing and leaves at once.
					l_length = Math.min(ByteBufferPool.BYTE_SIZE, p_data.length - l_offset);

					buffer.clear();
					buffer.put(p_data, l_offset, l_length);
					buffer.flip();
					while (buffer.remaining() > 0 ) {
						try {
							int sentBytes = socketChannel.write(buffer);

							// Zero writes retry after 300 ms; the count resets on any progress, so
							// 201 consecutive zero writes, about 60 s of sleeping, raise the
							// exception.
							if (sentBytes == 0) {
								Thread.sleep(300);
								if (++l_continuousZeroSentCount > ZeroSentCountLimit) {
									throw new Exception(
											"Can not send message. Reconnect connection.");
								}
								continue;
							}

							l_continuousZeroSentCount = 0; // Send성공
						} catch (Exception t) {
							Logger.getInstance().write(
									"NIOTransmissionAgent : "
											+ StringHandler.getStackTrace(t),
											Logger.RUN);
							throw t;
						}
					}

					// A short chunk or reaching the end finishes; data of exactly BYTE_SIZE stops
					// through the second test.
					if (l_length < ByteBufferPool.BYTE_SIZE || p_data.length <= l_offset + l_length) {
						Logger.getInstance().write("NIOTransmissionAgent : Message is sent.", Logger.DEBUG);
						break;
					}

					l_offset += l_length;
				}
			} finally {
				if (buffer != null) { ByteBufferPool.getInstance().putBuffer(buffer); }
			}
		}
	}

	public void close() {
		// An already closed channel is skipped; errors are logged, never thrown.
		if (socketChannel != null && socketChannel.isOpen()) {
			try {
				Logger.getInstance().write("NIOTransmissionAgent : SocketChannel closing. LOCAL INFO IS [" + socketChannel.socket().getLocalAddress().toString() + ":" + socketChannel.socket().getLocalPort() + "] REMOTE INFO IS [" + socketChannel.socket().getRemoteSocketAddress().toString() + "]", Logger.DEBUG);
				socketChannel.close();
			} catch (Exception ex) {
				Logger.getInstance().write("NIOTransmissionAgent : " + StringHandler.getStackTrace(ex), Logger.RUN);
			}
		}
	}

	/**
	 * Stamps call time, so a call that later fails still counts as activity.
	 */
	private void setLatestConnectedTime() {
		latestConnectedTime = System.currentTimeMillis();
	}

	public long getLatestConnectedTime() {
		return latestConnectedTime;
	}

	public Object getTransporter() {
		return socketChannel;
	}
}
