/*
 * Contract pairing a decode step for received data with an encode step that builds data to send.
 */
package com.velvora.dexpre.parser;

public interface DataParser{
	public void decomposeTransData(Object receivedData) throws Exception;
	public Object compositeTransData() throws Exception;
}
