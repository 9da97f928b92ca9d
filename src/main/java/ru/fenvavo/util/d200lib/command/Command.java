/*
 * One terminal request; Invoker runs one at a time.
 */
package ru.fenvavo.util.d200lib.command;

public interface Command {
	void execute();
}
