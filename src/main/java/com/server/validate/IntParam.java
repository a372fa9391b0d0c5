/*
 * Wraps one int for the protocol codec: encode writes it and decode reads it back, as when a kick
 * error code is sent.
 */
package com.server.validate;

import com.game.params.BufferBuilder;
import com.game.params.IProtocol;

public class IntParam implements IProtocol{
	
	public int param;

	@Override
	public void decode(BufferBuilder reader) {
		param = reader.getInt();
	}

	@Override
	public void encode(BufferBuilder builder) {
		builder.putInt(param);
	}
	
	public String toString(){
		return "包含1个int类型的vo(IntParam):int参数("+this.param +")";
	}
}
