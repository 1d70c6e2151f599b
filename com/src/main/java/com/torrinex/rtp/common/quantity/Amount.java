package com.torrinex.rtp.common.quantity;

/**
 * A whole-number value in a unit of time, e.g. Amount.of(2L, Time.SECONDS).
 */
public final class Amount<T extends Number, U extends Time> {
	private final T value;
	private final U unit;

	private Amount(T value, U unit) {
		this.value = value;
		this.unit = unit;
	}

	public static <T extends Number, U extends Time> Amount<T, U> of(T value, U unit) {
		return new Amount<T, U>(value, unit);
	}

	public T getValue() {
		return value;
	}

	public U getUnit() {
		return unit;
	}

	/**
	 * The value converted to the given unit (truncated).
	 */
	public long as(U targetUnit) {
		return targetUnit.getTimeUnit().convert(value.longValue(), unit.getTimeUnit());
	}

	@Override
	public String toString() {
		return value + " " + unit;
	}
}
