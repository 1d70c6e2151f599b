package com.torrinex.rtp.jms.beans;

/**
 * A change to one instance; op is an Operation code.
 */
public class InstanceUpdate extends Instance {

	private int op;

	public int getOp() {
		return op;
	}

	public void setOp(int op) {
		this.op = op;
	}

	@Override
	public String toString() {
		return "InstanceUpdate [op=" + op + ", " + super.toString() + "]";
	}
}
