package com.torrinex.rtp.beans;

/**
 * 客户端重连配置: count is the number of retries of a failed call, used only when enable is true.
 */
public class ClientRetry {

	private boolean enable;

	private int count;

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public String toString() {
		return "ClientRetry [enable=" + enable + ", count=" + count + "]";
	}
}
