/*
 * Contract for parsers that take a whole file: the processor and task come in through the setters,
 * and parse passes each message it finds to the processor while returning Renderable items.
 */
package oracle.rat.tfa.tnt.parsers;

import framework.Task;

import java.io.File;
import java.io.IOException;

import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.processors.MessageProcessor;

/**
 * Parses a whole file and hands its messages to the message processor.
 */
public interface LogFileParser {

	Renderable[] parse(File file) throws IOException, InterruptedException;

	void setMessageProcessor(MessageProcessor processor);

	void setTask(Task task);
}
