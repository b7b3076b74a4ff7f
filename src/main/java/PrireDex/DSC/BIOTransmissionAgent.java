/*
 * Wraps one blocking Socket to read and write raw bytes. Reads share one lock and sends share
 * another, so a read and a send can run at the same time but two reads, or two sends, cannot. The
 * buffered streams are created on first use and then reused. Every read and send refreshes the
 * activity timestamp that getLatestConnectedTime returns. A read that times out throws
 * RequestTimeoutException, and end of stream throws IOException.
 */
package PrireDex.DSC;

import PrireDex.PeakPerformance.Utility.StringHandler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class BIOTransmissionAgent implements ITransmissionAgent{
	private Socket socket;
	private BufferedInputStream bufferedInputStream = null;	
	private BufferedOutputStream bufferedOutputStream = null;
	/**
	 * Set by the constructor and at the start of each read and send, not when the I/O finishes, so
	 * it marks when an operation began.
	 */
	private long latestConnectedTime = 0;

	private Object lockObjectForSend = new Object();
	private Object lockObjectForReceive = new Object();
	
	/**
	 * Constructor
	 * @param p_socket
	 */
	public BIOTransmissionAgent(Socket p_socket) {
		socket = p_socket;
		setLatestConnectedTime();
	}
	
	/**
	 * read data from fixed size
	 * @param p_size
	 * @param requestTimeout 0 waits until the whole message arrives
	 * @return
	 * @throws RequestTimeoutException
	 * @throws IOException
	 * @throws SocketException
	 * @throws Exception
	 */
	@Override
	public byte[] read(int p_size, int requestTimeout) throws RequestTimeoutException, IOException, SocketException, Exception{
		byte[] l_result = null;
		
		synchronized(lockObjectForReceive){
			this.setLatestConnectedTime();
			if( bufferedInputStream == null ){
				bufferedInputStream = new BufferedInputStream(socket.getInputStream());
			}
			
			int l_read = 0;
			int l_offset = 0;
			int l_length = p_size;
			l_result = new byte[p_size];
			
			// With 0, the socket timeout is 60000 ms. A timeout before any byte has arrived
			// retries for as long as the socket stays open, while a timeout after some bytes
			// throws. For example, with p_size 100, if 40 bytes arrive and then nothing for 60 s,
			// l_read is 40 and RequestTimeoutException is thrown.
			if( requestTimeout == 0 ){
				socket.setSoTimeout(60000);
				Logger.getInstance().write( "BIOTransmissionAgent : " + p_size + "byte Message will receive.", (short) 20);
				while(true){
					try{
						// A single read may return fewer bytes than asked for, so the offset and
						// remaining length carry the progress across calls, and across timeout
						// retries, until the whole p_size is filled.
						while((l_read = bufferedInputStream.read(l_result, l_offset, l_length)) != -1){
							l_offset = l_offset + l_read;
							l_length = l_length - l_read;
							if(l_length == 0){
								break;
							}
						}
						if( l_read == -1 ){
							throw new IOException("Connection is disconnected to server.");
						}
						Logger.getInstance().write( "BIOTransmissionAgent : " + p_size + "byte Message received.", (short) 20);
						break;
					}catch( SocketTimeoutException ste ){
						if(l_read==0){
							if(socket.isClosed()) {
								throw new SocketException("Socket Disconnected.");
							}else{
								continue;
							}
						}else if(l_read>0){
							throw new RequestTimeoutException(ste);
						} 
					} 
				}
			}else{
				// SO_TIMEOUT applies to each read call, not to the whole message, so data that
				// keeps trickling in can make the total wait longer than requestTimeout.
				socket.setSoTimeout(requestTimeout);
				Logger.getInstance().write( "BIOTransmissionAgent : " + p_size + "byte Message will receive.", (short) 20);
				
				try{
					while((l_read = bufferedInputStream.read(l_result, l_offset, l_length)) != -1){
						l_offset = l_offset + l_read;
						l_length = l_length - l_read;
						if(l_length == 0){
							break;
						}
					}
					if( l_read == -1 ){
						throw new IOException("Connection is disconnected to server.");
					}else{
						Logger.getInstance().write( "BIOTransmissionAgent : " + p_size + "byte Message received.", (short) 20);
					}
				}catch( SocketTimeoutException ste ){
					throw new RequestTimeoutException(ste);
				}
			}
		}
			
		return l_result;
	}

	@Override
	public byte[] read(int p_requestTimeout) throws RequestTimeoutException, IOException, SocketException, Exception{
		byte[] l_buffer = null;
		byte[] l_result = null;
		int l_read = 0;
		
		synchronized(lockObjectForReceive){
			this.setLatestConnectedTime();
			if( bufferedInputStream == null ){
				bufferedInputStream = new BufferedInputStream(socket.getInputStream());
			}
			
			// Performs one read of at most 1024 bytes and returns a copy trimmed to what arrived;
			// for example, 300 bytes yield a 300-byte array. A longer message may come back in
			// pieces, and a timeout of 0 makes the socket wait with no limit.
			l_buffer = new byte[1024];
			
			socket.setSoTimeout(p_requestTimeout);
			
			try{
				l_read = bufferedInputStream.read(l_buffer);
				if( l_read > 0 ){
					l_result = new byte[l_read];
					System.arraycopy(l_buffer, 0, l_result, 0, l_read);		
				}else if( l_read == -1 ){
					throw new IOException("Connection is disconnected to server.");
				}
			}catch( SocketTimeoutException ste ){
				throw new RequestTimeoutException(ste);
			}
		}
		
		return l_result;
	}
	
	@Override
	public void send(byte p_data[]) throws IOException, Exception{
		synchronized(lockObjectForSend){
			setLatestConnectedTime();
			if( bufferedOutputStream == null ){
				bufferedOutputStream  = new BufferedOutputStream(socket.getOutputStream());
			}
			
			bufferedOutputStream.write(p_data);
			// The flush pushes the data out at once instead of leaving it in the buffer until more
			// is written.
			bufferedOutputStream.flush();
			
			Logger.getInstance().write( "BIOTransmissionAgent : Message sent.", (short) 20);
		}
	}
		
	@Override
	public void close(){
		// Takes neither lock; closing the socket also closes its streams, which makes a blocked
		// read fail. Errors are logged, not thrown.
		if( socket != null && socket.isClosed() == false ){
			try{
				Logger.getInstance().write( "BIOTransmissionAgent : Socket closing..", (short) 20);
				socket.close();
			}catch(Exception ex){
				Logger.getInstance().write("BIOTransmissionAgent : " + StringHandler.getStackTrace(ex), (short) 10);
			}
		} 
	}
	
	private void setLatestConnectedTime(){
		latestConnectedTime = System.currentTimeMillis();
	}
	
	@Override
	public long getLatestConnectedTime(){
		return latestConnectedTime;
	}

	@Override
	public Object getTransporter() {
		return socket;
	}	
}
