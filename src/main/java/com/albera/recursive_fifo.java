package com.albera;

/**
 * 创建缓冲区， 使用 setByte存数据； getByte取数据
 * 使用 insert存全部数据
 * 取到数据时，布尔值isValid 为 true；缓冲区满时 isOverflow 为 true
 *
 */
public class recursive_fifo
{
	/**
	 * Ring buffer. It first reports full after len-1 bytes.
	 */
	private byte[] fifo   = null;
	private int fifo_len  = 0;
	private int inIndex   = 0;
	private int outIndex  = 0;
	
	public boolean isOverflow  = false;
	public boolean isEmpty     = true;
	public boolean isValid     = false;
	
	/**
	 * 需要传入缓冲长度
	 * @param len  缓冲区长度
	 */
	public recursive_fifo(int len){
		fifo_len = len;          //队列长度
		fifo = new byte[fifo_len];
		
		//reset
		inIndex      = 0;
		// Starts one slot before 0, so the first getByte moves it to slot 0.
		outIndex     = fifo_len-1;        

	}
	
	public boolean insert(byte[] data, int num){
		
		//stop as soon as the buffer overflows
		for (int i=0; i<num; i++){
			this.setByte(data[i]);
		
			// The byte that fills the buffer is stored. Bytes after it are not.
			if(isOverflow){
				return false;
			}
		}
		
		return true;
	}

	public void setByte(byte data){
		int nextInIndex;
	
		//1. checking...full
		nextInIndex = getNextIndex(inIndex);
		// While full, each new byte is dropped unless getByte has moved outIndex on.
		if(isOverflow){
			if(nextInIndex == outIndex){
				return;
			} else {
				inIndex = nextInIndex;
				nextInIndex = getNextIndex(inIndex);
			}
		}
		
		//2. inserting...
		fifo[inIndex] = data;
	
		if(nextInIndex  == outIndex){
			isOverflow = true;
		} else {
			inIndex    = nextInIndex;
		    isOverflow = false;
		}
	
	}

    public byte getByte(){
    int nextOutIndex;	
	byte tmp = 0;
	//when full, inIndex holds the last stored byte, so the data ends one slot after it
	int endIndex = isOverflow ? getNextIndex(inIndex) : inIndex;

	//fifo is empty, return 0 with invalid flags
	nextOutIndex = getNextIndex(outIndex);
	// When empty, returns 0 with isValid false. Check isValid, since 0 is also a legal data byte.
	if (isEmpty){
		if(nextOutIndex  == endIndex){
		isValid = false;
		return tmp;
		} else {
		outIndex = nextOutIndex;
		nextOutIndex = getNextIndex(outIndex);
		}
	}

	//fetch the next byte data
	tmp = fifo[outIndex];

	//update the pointer and empty status
	if(nextOutIndex  == endIndex){
		isEmpty = true;
	} else {
		outIndex = nextOutIndex;
		isEmpty  = false;
	}

	isValid = true;
    return  tmp;
}


	private int getNextIndex(int curIndex){
		if(curIndex + 1 > fifo_len-1){
			return 0;
		} else {
	    return (curIndex + 1);
		}
	}

}
