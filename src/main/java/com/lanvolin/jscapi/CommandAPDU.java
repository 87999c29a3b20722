package com.lanvolin.jscapi;

/**
 * Rappresenta un comando per la smartcard
 * 
 */
public class CommandAPDU {
	int cla;
	int ins;
	int p1;
	int p2;
	/**
	 * -1 marks Lc as absent; getAPDU then emits no Lc byte or data.
	 */
	int lc = -1;
	/**
	 * Fixed 256-byte buffer: any Lc above 256 makes the copying constructors and setData throw
	 * ArrayIndexOutOfBoundsException.
	 */
	byte [] data = new byte[256];
	int le = -1;
	
    public CommandAPDU() {
    	
    }
	
	/**
	 * Inizializza il comando solo con CLA, INS,P1,P2
	 * 
	 * @param CLA
	 * @param INS
	 * @param P1
	 * @param P2
	 */
    public CommandAPDU(int CLA, int INS, int P1, int P2) {
    	this.cla = CLA;
    	this.ins = INS;
    	this.p1 = P1;
    	this.p2 = P2;
    }

    /**
     * Inizza il comando assegnando CLA,INS,P1,P2 e P3 (come valore di Le)
     * 
     * @param CLA
     * @param INS
     * @param P1
     * @param P2
     * @param P3LE
     */
    public CommandAPDU(int CLA, int INS, int P1, int P2, int P3LE) {
    	this(CLA, INS, P1, P2);
    	this.le = P3LE;
    }

    /**
     * Inizializza il comando con CLA,INS,P1,P2, Lc e relativi dati
     * 
     * @param CLA
     * @param INS
     * @param P1
     * @param P2
     * @param LC
     * @param data
     */
    public CommandAPDU(int CLA, int INS, int P1, int P2, int LC, byte[] data) {
    	this(CLA, INS, P1, P2);
    	this.lc = LC;
    	
    	// Copies exactly LC bytes, so data must hold at least LC bytes; a null data array throws
    	// NullPointerException.
    	System.arraycopy(data, 0, this.data, 0, LC);
    }	

    /**
     * Inizializza il comando con CLA,INS,P1,P2, Lc e relativi dati e Value Le
     * 
     * @param CLA
     * @param INS
     * @param P1
     * @param P2
     * @param LC
     * @param data
     * @param LE
     */
    public CommandAPDU(int CLA, int INS, int P1, int P2, int LC, byte[] data, int LE) {
    	this(CLA, INS, P1, P2, LC, data);
    	this.le = LE;
    }  

    
    /**
     * Crea il comando partendo dai byte dell'APDU
     * 
     * @param apdu
     */
    public CommandAPDU(byte[] apdu) {
    	// Needs at least four bytes; a shorter array throws ArrayIndexOutOfBoundsException. The
    	// header bytes pass through as signed values, so 0x80 becomes -128.
    	this(apdu[0], apdu[1], apdu[2], apdu[3]);
    
    	if(apdu.length==5)
    	{
    		lc = -1;
    		le = apdu[4] & 0xFF;
    	}
    	else if(apdu.length>5)
    	{
    	// Masking with 0xFF turns a length byte such as 0xFF into 255 rather than -1.
    	lc = apdu[4] & 0xFF;
    	if(lc>0)
    		System.arraycopy(apdu, 5, this.data, 0, lc);
    	// With Lc 3, bytes 0-7 are header, Lc and data, so Le is read only if a ninth byte exists.
    	if(apdu.length>5+lc) 
    		le = apdu[5+lc] & 0xFF;
    	else
    		le = -1;
    	}
    	else 
    	{
    		lc= le = -1;
    	}
    }
    
    private byte[] getAPDU()
    {
    	byte [] apdu;
    	
    	if(lc>0) //presenza di LC
    	{
    		// When CLA, INS, P1 and P2 sum to zero, the whole 256-byte data buffer is returned as
    		// the raw command, with no header added.
    		if(cla+ins+p1+p2==0) //se anche CLA,INS,P1,P2 = 0 comando manuale
    			return data;
    		
    		if(le==-1)
    		{
    			apdu = new byte[5+lc]; //CLA,INS,P1,P2,LC
    		}
    		else 
    		{
    			apdu = new byte[6+lc]; //CLA,INS,P1,P2,LC,LE
    			apdu[5+lc] = (byte) le;
    		}
			// The cast keeps only the low 8 bits, so Lc 256 is written as 0.
			apdu[4] = (byte) lc;
			System.arraycopy(data, 0, apdu, 5, lc);
    	}
    	else //no lc,solo LE
    	{
    		// Lc of 0 or -1 is treated as absent, so any data held is not sent.
    		if(le==-1) //e anche no LE
    		{
    			apdu = new byte[4]; //CLA,INS,P1,P2
    		}
    		else 
    		{
    			apdu = new byte[5]; //CLA,INS,P1,P2,LE
    			apdu[4] = (byte) le;
    		}
    	}
    	
		apdu[0] = (byte) cla;
		apdu[1] = (byte) ins;
		apdu[2] = (byte) p1;
		apdu[3] = (byte) p2;
    	
    	return apdu;
    }
    
    public int getCLA() {
    	return cla;
    }

    public void setCLA(int cla) {
    	this.cla = cla;
    }

    public int getINS() {
    	return ins;
    }

    public void setINS(int ins) {
    	this.ins = ins;
    }

    public int getP1() {
    	return p1;
    }

    public void setP1(int p1) {
    	this.p1 = p1;
    }

    public int getP2() {
    	return p2;
    }

    public void setP2(int p2) {
    	this.p2 = p2;
    }

    public int getLC() {
    	return lc;
    }

    public void setLC(int lc) {
    	this.lc = lc;
    }

    /**
     * P3 is an alias for Lc here, not for Le.
     */
    public int getP3() {
    	return lc;
    }

    public void setP3(int p3) {
    	this.lc = p3;
    }

    public byte[] getData() {
    	// Returns the internal 256-byte buffer, not a copy trimmed to Lc.
    	return data;
    }

    public void setData(byte[] data) {
    	setData(data, 0, data.length);
    }

    public void setData(byte[] data, int offset, int len) {
    	System.arraycopy(data, offset, this.data, 0, len);
    	// Lc follows the copied length, so len 0 turns the data part off.
    	lc=len;
    }

    public int getLE() {
    	return le;
    }

    public void setLE(int le) {
    	this.le = le;
    }

    public byte[] getBytes() {
    	return getAPDU();
    }
    
}
