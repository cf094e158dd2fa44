package oracle.rat.tfa.tnt.parsers;

import framework.Task;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import oracle.rat.tfa.tnt.FatalReadMessage;
import oracle.rat.tfa.tnt.FileSet;
import oracle.rat.tfa.tnt.FileSetAware;
import oracle.rat.tfa.tnt.PlainInfoText;
import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.processors.MessageProcessor;

import org.apache.commons.io.FilenameUtils;
import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

/**
 * This is a special parser that wraps another parser, then feeds it entry by entry
 * based on the contents of a set.
 *
 */
public class TarLogParser implements LogFileParser, FileSetAware {

	private FileSet fileset;
	private MessageProcessor processor;
	private Task task;

	public void setTask(Task task) {this.task=task;}
	public Task getTask() {return task;}

	public void setFileSet(FileSet fileset) { this.fileset=fileset; }
	public FileSet getFileSet() { return fileset; }

	/**
	 * Results reach the shared message processor. The returned array holds only progress notes and
	 * read failures; nestedParser.parse's return value is not collected.
	 */
	public Renderable[] parse(File file) throws IOException, InterruptedException {

		List<Renderable> messages = new ArrayList<Renderable>(); // we need a container for our output
		TarInputStream tis=null; // the tarstream specific to this class
		TarEntry currentEntry=null;

		String absFileName=file.getAbsolutePath();

		LogStreamParser nestedParser=getFileSet().getNestedParser();
		String nestedDir=getFileSet().getNestedDir();
		String nestedFilename=getFileSet().getNestedFilename();


		// setMessageProcessor must be called on this parser before parse; otherwise the nested
		// parser receives null.
		nestedParser.setMessageProcessor(processor);

		// Create an InputStream from the Tar file
		if (file.getName().endsWith(".tar.gz")) {
			tis=new TarInputStream(new GZIPInputStream(new FileInputStream(file)));
		} else if (file.getName().endsWith(".tar")) {
			tis=new TarInputStream(new FileInputStream(file));
		}


		// the actual logic starts here; the tar stream, and the file under it, is closed however it ends
		if (tis!=null) try {

			currentEntry=tis.getNextEntry();

			while(currentEntry!=null) {
				String entryPath=currentEntry.getName();
				boolean isReadable=false;

				// Directory entries are never read. A null or empty nestedDir accepts every path;
				// otherwise it is a plain prefix test on the raw entry name.
				if (!currentEntry.isDirectory() &&
						(nestedDir==null || "".equals(nestedDir) || entryPath.startsWith(nestedDir)) )
					  isReadable=true;
				else
					  isReadable=false;

				    // match against the filename using wildcards
				    if ( isReadable && FilenameUtils.wildcardMatch(FilenameUtils.getName(entryPath), nestedFilename) == true ) {
				    	messages.add(new PlainInfoText("analyzing entry: " + entryPath));
				      try {
						 if (entryPath.endsWith(".gz")) {
							 // tis itself is handed over, so the nested parser reads only the
							 // current entry. A ".gz" entry is decompressed in place.
							 nestedParser.parse(new GZIPInputStream(tis),absFileName,entryPath);
						 } else {
							 nestedParser.parse(tis,absFileName,entryPath);
						 }
				      } catch (IOException e) { // OK if eof exception
							// A read failure ends only this entry. It is recorded and the loop
							// moves on to the next one.
							messages.add(new FatalReadMessage(file.getAbsoluteFile().getParent(),file.getName(),currentEntry.getName(),e.toString()));
						}
				    }
				    // otherwise skip to next entry
				    else {
				    	skipThisEntry(tis);
				    }

				    // Reached whether the entry was parsed, skipped or failed.
				    currentEntry=tis.getNextEntry();
			}

		} finally {
			tis.close();
		}

		// convert the list to an array
		Renderable[] renderables = new Renderable[messages.size()];
		for (int i=0; i<messages.size(); i++) {
			renderables[i]=messages.get(i);
		}
		return renderables;
	}

	private void skipThisEntry(InputStream tis) throws IOException {
		// available() may not cover the rest of the entry at once,
		// so skip that many bytes, then check again to see if there are any more
			int size = tis.available();
			while (size >0 ) {
				tis.skip(size);
				size=tis.available();
			}
	}

	@Override
	public void setMessageProcessor(MessageProcessor processor) {
		this.processor=processor;
	}
}
