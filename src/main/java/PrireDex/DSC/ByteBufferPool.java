/*
 * Singleton pool of 1024-byte slices cut from a single direct buffer. getBuffer blocks until a
 * slice is free, and putBuffer returns one and wakes the waiting callers. Until initialize has
 * added slices, getBuffer waits for a putBuffer.
 */
package PrireDex.DSC;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class ByteBufferPool {	
	public final static int BYTE_SIZE = 1024;
	
	private final ArrayList<ByteBuffer> memoryQueue = new ArrayList<ByteBuffer>();	
	private static ByteBufferPool instance = null;
	private static Object lockObject = new Object();
	
	private ByteBufferPool(){
	}
	
	public void initialize(int p_bufferCount){
		if( p_bufferCount > 0 ){
			// For example, 4 buffers give 4096 bytes, cut into four 1024-byte slices.
			int l_size = p_bufferCount * BYTE_SIZE;
			ByteBuffer directBuf = ByteBuffer.allocateDirect(l_size);
			divideBuffer(directBuf, BYTE_SIZE, memoryQueue);
		}
	}
	
	public static ByteBufferPool getInstance(){
		if( instance == null ){
			synchronized(lockObject){
				if( instance == null ){
					instance = new ByteBufferPool();
				}
			}
		}
		
		return instance;
	}
	
    private void divideBuffer(ByteBuffer p_buf, int p_blockSize, ArrayList<ByteBuffer> p_list){
    	int l_bufferCount = p_buf.capacity() / p_blockSize;
    	int l_position = 0;
    	int l_end = 0;
    	for (int i=0; i < l_bufferCount; i++) {
    		l_end = l_position + p_blockSize;
    		// Each slice covers position to limit, so the limit is set to the block end before
    		// slicing and the position is moved to that end afterwards.
    		p_buf.limit(l_end);
        	p_list.add(p_buf.slice());        	
        	l_position = l_end;        	
        	p_buf.position(l_position);    
        }
    }

    public ByteBuffer getBuffer(){
		synchronized(memoryQueue){
	        while( memoryQueue.isEmpty() ){
				try{
					memoryQueue.wait();
		        }catch( InterruptedException ex ){
		        	// An interrupt ends the wait with null, which callers must handle.
		        	return null;
		        }            
	        }
		        
	        return memoryQueue.remove(0);
		}
    }
    
    public void putBuffer(ByteBuffer p_buffer){
    	// Only direct buffers are taken back, and clear resets position and limit for the next
    	// user.
    	if( p_buffer != null && p_buffer.isDirect() == true ){    		
    		p_buffer.clear();
    		synchronized(memoryQueue){
    			memoryQueue.add(p_buffer);
    			memoryQueue.notifyAll();
    		}
    	}
    }
}
