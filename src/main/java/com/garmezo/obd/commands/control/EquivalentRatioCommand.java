/*
 * Requests mode 01 PID 44 and turns response bytes 2 and 3 into a ratio kept in the inherited
 * percentage field. getRatio returns that field unchanged, so it is a plain ratio, not a percent.
 */
package com.garmezo.obd.commands.control;

import com.garmezo.obd.commands.PercentageObdCommand;
import com.garmezo.obd.enums.AvailableCommandNames;

public class EquivalentRatioCommand extends PercentageObdCommand {

	public EquivalentRatioCommand() {
		super("01 44");
	}

	public EquivalentRatioCommand(EquivalentRatioCommand other) {
		super(other);
	}

	@Override
	protected void performCalculations() {
		int A = buffer.get(2);
		int B = buffer.get(3);

		// (A * 256 + B) / 32768, e.g. A = 64, B = 0 gives 16384 / 32768 = 0.5.
		percentage = ((A * 256) + B) / 32768f;
	}

	public double getRatio() {
		return this.percentage;
	}

	@Override
	public String getName() {
		return AvailableCommandNames.EQUIV_RATIO.getValue();
	}
}
