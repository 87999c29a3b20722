package com.lanvolin.jscapi;

/**
 * Rappresenta la risposta ad un comando per la smartcard
 * 
 */
public class ResponseAPDU
{
	private short sw1;
	private short sw2;
	private byte [] data;

	/**
	 * chiamato da SmartCard
	 */
	ResponseAPDU() {
		data = new byte[0];
	}

	/**
	 * Test per determinare se SW1=9xH o 61H, se true l'ultimo comando
	 * è stato eseguito con successo
	 * @return
	 */
    public boolean isSuccess() {
    	boolean bRet=false;

    	// SW1 from 0x90 to 0x9F, or 0x61 (more data available), counts as success.
    	if ((sw1 >= 0x90) && (sw1 <= 0x9F))
    		bRet = true;
    	
    	if(sw1==0x61)
    		bRet = true;
    	
    	return bRet;
    }

    /**
     * Restituisce il SW1
     * @return
     */
    public short getSW1() {
    	return sw1;
    }

    /**
     * chiamato da SmartCard
     */
    void setSW1(short sw1) {
    	this.sw1=sw1;
    }

    /**
     * Restituisce il SW2
     * @return
     */
    public short getSW2() {
    	return sw2;
    }

    /**
     * chiamato da SmartCard
     */
    void setSW2(short sw2) {
    	this.sw2=sw2;
    }

    /**
     * Restituisce i dati di risposta
     * @return
     */
    public byte[] getData() {
    	return data;
    }

    /**
     * chiamato da SmartCard
     */
    void setData(byte[] data) {
    	this.data=data;
    }
    
    public short getSW1SW2() {
    	// SW1 0x90 and SW2 0x00 give 0x9000, which as a short is negative.
    	return (short) ((sw1<<8)+ sw2);
    }
    
    public byte[] getBytes() {
    	// Data comes first, followed by SW1 and SW2, the same layout as the card's response.
    	byte [] buffer = new byte[2+data.length];
    	
    	System.arraycopy(data, 0, buffer,0,data.length);
    	buffer[buffer.length-2]=(byte) sw1;
    	buffer[buffer.length-1]=(byte) sw2;
    	
    	return buffer;
    }

}
