/*
 * Turns a log file on disk into a stream and hands it to a subclass's stream parser. parse(File)
 * first opens the file through getInputStream. That method records the file in currentFile and
 * picks GZIP or bzip2 decompression from the name suffix. parse(File) then calls the abstract
 * three-argument parse with the absolute path and a null entry name, and closes the stream whether
 * parsing returns or throws.
 */
package oracle.rat.tfa.tnt.parsers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.processors.MessageProcessor;

import org.apache.tools.bzip2.CBZip2InputStream;

public abstract class BaseFileParser implements LogFileParser,LogStreamParser {

	public static final String  ERROR_PROCESSING_EXCEPTION = "ERROR! Unable to complete parsing of file {0}, exception: {1}";
	protected MessageProcessor processor;
	protected BufferedReader reader;
	protected File currentFile;

	public void setMessageProcessor(MessageProcessor processor){
		this.processor=processor;
	}

	protected InputStream getInputStream(File currentFile) throws IOException {
		this.currentFile=currentFile;

		// handle compressed files
		if (currentFile.getName().endsWith(".gz")) {
			return new GZIPInputStream(new FileInputStream(currentFile));
		} else if (currentFile.getName().endsWith(".bz2")) {
			FileInputStream stream=new FileInputStream(currentFile);
			// skip the two-byte bzip2 signature, CBZip2InputStream expects the stream after it
			stream.read(); stream.read();
			return new CBZip2InputStream(stream);
		}
		return new FileInputStream(currentFile);
	}

	public  Renderable[] parse(File file) throws IOException, InterruptedException {
		InputStream inputStream=getInputStream(file);
		try {
			return parse(inputStream,file.getAbsolutePath(),null); //parse by calling the abstract method in the subclasses
		} finally {
			inputStream.close();
		}
	}

	public abstract Renderable[] parse(InputStream inputStream, String fileName, String entryName) throws IOException, InterruptedException;

}
