/*
 * Single-method contract that yields a value in imperial units as a float.
 */
package com.garmezo.obd.commands;

public interface SystemOfUnits {

	float getImperialUnit();
}
