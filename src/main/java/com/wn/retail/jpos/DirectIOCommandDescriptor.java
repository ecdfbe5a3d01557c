/*
 * Holds one directIO command's number, description, int array and object. The constructor stores
 * each value as given, and each accessor returns its field.
 */
package com.wn.retail.jpos;

/**
 * Describes one directIO command of a service, as listed by directIO(999).
 */
public class DirectIOCommandDescriptor {

  private final int command;
  private final String commandDescription;
  private final int[] data;
  private final Object object;

  public DirectIOCommandDescriptor(int command, String commandDescription, int[] data, Object object) {
    this.command = command;
    this.commandDescription = commandDescription;
    // The array is kept and handed out by reference, so a caller's changes to it show up here.
    this.data = data;
    this.object = object;
  }

  public int command() {
    return command;
  }

  public String commandDescription() {
    return commandDescription;
  }

  public int[] data() {
    return data;
  }

  public Object object() {
    return object;
  }
}
