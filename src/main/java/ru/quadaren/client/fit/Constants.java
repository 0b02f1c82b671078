package ru.quadaren.client.fit;

/**
 * ECG plot settings: the plot's height in pixels and the scale of a filtered sample in it.
 */
public class Constants {

  public static final float plotHeight = 400.0F;
  public static final float plotScale = 0.25F;
}
