/*
 * Declares an empty public class with no fields or methods.
 */
package net.drameto.nightcore.data;

public class BlockActionLogger {
}
