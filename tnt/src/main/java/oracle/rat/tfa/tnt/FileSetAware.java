/*
 * A single callback through which a FileSet hands itself to a parser.
 */
package oracle.rat.tfa.tnt;

/**
 * A parser that needs the settings of the FileSet it serves (the nested parser, directory and
 * file name of a tar ball).
 */
public interface FileSetAware {

	void setFileSet(FileSet fileset);
}
