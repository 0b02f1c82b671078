/*
 * Requests mode 01 PID 23 and reads bytes 2 and 3 as a 16-bit big-endian value times ten, so A =
 * 1, B = 4 gives (256 + 4) * 10 = 2600.
 */
package com.garmezo.obd.commands.pressure;

import com.garmezo.obd.enums.AvailableCommandNames;

public class FuelRailPressureCommand extends PressureCommand {
	public FuelRailPressureCommand() {
		super("01 23");
	}

	public FuelRailPressureCommand(FuelRailPressureCommand other) {
		super(other);
	}

	@Override
	protected final int preparePressureValue() {
		return (buffer.get(2) * 256 + buffer.get(3)) * 10;
	}

	@Override
	public String getName() {
		return AvailableCommandNames.FUEL_RAIL_PRESSURE.getValue();
	}
}
