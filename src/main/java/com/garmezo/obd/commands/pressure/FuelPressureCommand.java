/*
 * Requests mode 01 PID 0A and takes three times response byte 2 as the pressure, so a byte of 100
 * gives 300 and 255 gives 765.
 */
package com.garmezo.obd.commands.pressure;

import com.garmezo.obd.enums.AvailableCommandNames;

public class FuelPressureCommand extends PressureCommand {

	public FuelPressureCommand() {
		super("01 0A");
	}

	public FuelPressureCommand(FuelPressureCommand other) {
		super(other);
	}

	@Override
	protected final int preparePressureValue() {
		return buffer.get(2) * 3;
	}

	@Override
	public String getName() {
		return AvailableCommandNames.FUEL_PRESSURE.getValue();
	}
}
