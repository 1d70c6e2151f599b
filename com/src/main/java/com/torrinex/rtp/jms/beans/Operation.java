package com.torrinex.rtp.jms.beans;

/**
 * 实例变更操作, by code: ADD 1, UPDATE 2, DELETE 3.
 */
public enum Operation {

	ADD(1), UPDATE(2), DELETE(3);

	private final int code;

	private Operation(int code) {
		this.code = code;
	}

	/**
	 * @return the operation with this code, null for an unknown code
	 */
	public static Operation valueOf(int code) {
		for (Operation operation : values()) {
			if (operation.code == code) {
				return operation;
			}
		}
		return null;
	}
}
