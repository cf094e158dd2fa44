/*
 * Stream counterpart of LogFileParser, for input that has no file of its own: parse reads an
 * already open stream and takes the file and entry names beside it, since the stream itself
 * carries no name.
 */
package oracle.rat.tfa.tnt.parsers;

import framework.Task;

import java.io.IOException;
import java.io.InputStream;

import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.processors.MessageProcessor;

/**
 * Parses a stream, such as a tar entry, and hands its messages to the message processor.
 */
public interface LogStreamParser {

	/**
	 * @param fileName the file the stream comes from
	 * @param entryName the entry inside that file, or null for a stand-alone file
	 */
	Renderable[] parse(InputStream inputStream, String fileName, String entryName) throws IOException, InterruptedException;

	void setMessageProcessor(MessageProcessor processor);

	void setTask(Task task);
}
