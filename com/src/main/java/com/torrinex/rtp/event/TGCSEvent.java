package com.torrinex.rtp.event;

/**
 * An event of a named type from a source object, e.g. type "conn_close" with the closed
 * SocketChannel as source.
 */
public class TGCSEvent {

	private final String type;

	private final Object source;

	public TGCSEvent(String type, Object source) {
		this.type = type;
		this.source = source;
	}

	public String getType() {
		return type;
	}

	public Object getSource() {
		return source;
	}

	@Override
	public String toString() {
		return "TGCSEvent [type=" + type + ", source=" + source + "]";
	}
}
