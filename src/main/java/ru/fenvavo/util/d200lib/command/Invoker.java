package ru.fenvavo.util.d200lib.command;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs one command at a time: the mark stays set until the result arrives or it is cleared.
 */
public class Invoker {
	private final AtomicBoolean executing = new AtomicBoolean(false);

	public void execute(Command command) {
		if (executing.compareAndSet(false, true))
			command.execute();
	}

	public boolean isExecuting() {
		return executing.get();
	}

	public void executionCompleted() {
		executing.set(false);
	}
}
